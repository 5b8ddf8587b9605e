/*
 * Holds a table declaration: string arguments, a key spec and groups of data columns. The key spec
 * is set as one unit through setKeySpec. Strings and data columns each have their own setter. The
 * lists start empty and the other key fields start null or false.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

import java.util.Collections;
import java.util.List;

/**
 * Table
 */
public class TableDecl extends Decl {

    /**
     * All list fields default to the immutable empty list, so callers never see null before a
     * setter runs.
     */
    private List<Expr> strings = Collections.emptyList();
    private Expr keySet;
    private Direction dir;
    private List<Expr> keyCols = Collections.emptyList();
    private Expr inExpr;
    private boolean hasSetNames;
    private List<ColGroup> dataCols = Collections.emptyList();

    public TableDecl(int start, String name) {
        super(start, Types.TABLE, name, null);
    }

    public List<Expr> getStrings() {
        return strings;
    }
    public void setStrings(List<Expr> strings) {
        this.strings = strings;
    }

    public Expr getKeySet() {
        return keySet;
    }

    public Direction getDirection() {
        return dir;
    }

    public List<Expr> getKeyCols() {
        return keyCols;
    }

    public Expr getInExpr() {
        return inExpr;
    }

    public boolean hasSetNames() {
        return hasSetNames;
    }

    /**
     * All five fields are replaced together. Before this call, keySet, dir and inExpr are null,
     * keyCols is empty and hasSetNames is false.
     */
    public void setKeySpec(Expr keySet, Direction dir, List<Expr> keyCols,
                           Expr inExpr, boolean hasSetNames)
    {
        this.keySet = keySet;
        this.dir = dir;
        this.keyCols = keyCols;
        this.inExpr = inExpr;
        this.hasSetNames = hasSetNames;
    }

    public List<ColGroup> getDataCols() {
        return dataCols;
    }
    public void setDataCols(List<ColGroup> cols) {
        this.dataCols = cols;
    }

    public String getClassName() {
        return "TableMap";
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
