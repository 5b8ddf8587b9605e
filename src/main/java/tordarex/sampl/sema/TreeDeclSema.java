package tordarex.sampl.sema;

import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.TreeDecl;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.parser.Token;

/**
 * A scenario tree declaration. It takes only the tree attributes that follow ':=' (nway,
 * twostage, multibranch, bundles, tlist), which the parser passes as unary attributes with the
 * keyword as the operator. Its type stays null.
 */
final class TreeDeclSema extends DeclSema {
    private TreeDecl decl;

    TreeDeclSema(Sema sema, int pos, String name) {
        super(sema);
        decl = new TreeDecl(pos, name);
    }

    @Override
    TreeDecl getDecl() {
        return decl;
    }

    @Override
    public void onIndexing(Indexing indexing) {
        // A tree has no type to wrap in a map, so it can't be indexed.
        sema.report(indexing, "Tree can't have indexing");
    }

    @Override
    public void onUnaryAttr(Token op, Expr arg) {
        UnaryAttr.Kind kind;

        switch (op.getKind()) {
        case KW_nway:
            kind = UnaryAttr.Kind.NWAY;
            break;
        // The argument of twostage is optional and may be null.
        case KW_twostage:
            kind = UnaryAttr.Kind.TWOSTAGE;
            break;
        case KW_multibranch:
            kind = UnaryAttr.Kind.MULTIBRANCH;
            break;
        case KW_bundles:
            kind = UnaryAttr.Kind.BUNDLES;
            break;
        case KW_tlist:
            kind = UnaryAttr.Kind.TLIST;
            break;
        default:
            reportInvalidAttr(op);
            return;
        }

        decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
    }
}
