package tordarex.sampl.sema;

import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Types;

import java.util.Collections;
import java.util.List;

/**
 * A table declaration. The parser passes the optional indexing and then the whole body at once;
 * the key and data columns were already resolved as they were read.
 */
final class TableDeclSema extends DeclSema {
    private TableDecl decl;

    TableDeclSema(Sema sema, int pos, String name) {
        super(sema);
        decl = new TableDecl(pos, name);
    }

    @Override
    TableDecl getDecl() {
        return decl;
    }

    @Override
    public void onIndexing(Indexing indexing) {
        if (!Sema.isValid(indexing))
            return;

        // An indexed table is a map of tables, so 'read table T[i]' can subscript it.
        decl.setIndexing(indexing);
        decl.setType(MapType.get(indexing.getDimension(), Types.TABLE));
    }

    /**
     * Stores the body. The key set and its direction are null when the key spec starts at '[';
     * the data columns are null when the key spec is followed directly by ';'.
     */
    @Override
    public void onTableBody(Token inout, List<Expr> strings, Expr keySet,
                            Direction d, int lbracketPos, List<Expr> keyCols,
                            int rbracketPos, Token keyInout, Expr inExpr,
                            List<ColGroup> dataCols) {
        decl.setStrings(strings);
        decl.setKeySpec(keySet, d, keyCols, inExpr, keySet != null);
        decl.setDataCols(dataCols != null ? dataCols : Collections.<ColGroup>emptyList());
    }
}
