package tordarex.sampl.sema;

import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.parser.Token;

/**
 * A user suffix declaration, e.g. 'suffix stage IN integer >= 0;'. It accepts a direction
 * (IN, OUT, INOUT or LOCAL), a value kind (binary, integer or symbolic) and constant bounds.
 */
final class SuffixDeclSema extends DeclSema {
    private SuffixDecl decl;

    SuffixDeclSema(Sema sema, int pos, String name, boolean arc) {
        super(sema);
        decl = new SuffixDecl(pos, name, arc);
    }

    @Override
    SuffixDecl getDecl() {
        return decl;
    }

    @Override
    public void onIndexing(Indexing indexing) {
        // A suffix applies to every component it is set on, so it is never indexed.
        sema.report(indexing, "Suffix can't have indexing");
    }

    @Override
    public void onBasicAttr(Token keyword) {
        BasicAttr.Kind kind;

        switch (keyword.getKind()) {
        case KW_IN:
            kind = BasicAttr.Kind.IN;
            break;
        case KW_OUT:
            kind = BasicAttr.Kind.OUT;
            break;
        case KW_INOUT:
            kind = BasicAttr.Kind.INOUT;
            break;
        case KW_LOCAL:
            // LOCAL is accepted but BasicAttr has no kind for it, so nothing is recorded.
            return;
        case KW_binary:
            kind = BasicAttr.Kind.BINARY;
            break;
        case KW_integer:
            kind = BasicAttr.Kind.INTEGER;
            break;
        case KW_symbolic:
            kind = BasicAttr.Kind.SYMBOLIC;
            break;
        default:
            reportInvalidAttr(keyword);
            return;
        }

        decl.addAttr(new BasicAttr(keyword.getStartPosition(), kind));
    }

    @Override
    public void onUnaryAttr(Token op, Expr arg) {
        UnaryAttr.Kind kind;

        switch (op.getKind()) {
        case GREATER_EQUAL:
            kind = UnaryAttr.Kind.GE;
            break;
        case LESS_EQUAL:
            kind = UnaryAttr.Kind.LE;
            break;
        default:
            reportInvalidAttr(op);
            return;
        }

        // Bounds must be constant, as for variables.
        if (!sema.expectConstArithmeticExpr(arg))
            return;

        decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
    }
}
