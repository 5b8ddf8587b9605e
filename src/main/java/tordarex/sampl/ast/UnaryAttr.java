/*
 * Holds an attribute as a kind plus one argument expression. format writes a keyword or operator
 * and then the argument.
 */
package tordarex.sampl.ast;

/**
 * Attribute with kind and argument expression
 */
public class UnaryAttr extends Attr {

    /**
     * TWOSTAGE, NWAY, MULTIBRANCH, TLIST and BUNDLES have no case in format.
     */
    public enum Kind {
        LT, LE, EQ, GT, GE, NE, IN, WITHIN, ASSIGN,
        DEFAULT, DIMEN, TWOSTAGE, NWAY, MULTIBRANCH, TLIST, BUNDLES, BY
    }

    private Kind kind;
    private Expr arg;

    public UnaryAttr(int pos, Kind kind, Expr arg) {
        super(pos);
        this.kind = kind;
        this.arg = arg;
    }

    public void accept(AttrVisitor visitor) {
        visitor.visit(this);
    }

    public boolean is(Kind k) {
        return kind == k;
    }

    public Kind getKind() {
        return kind;
    }
    public Expr getArg() {
        return arg;
    }

    /**
     * Output begins with a space, for example " >= 0" for GE, and " := 1" for ASSIGN.
     * TWOSTAGE, NWAY, MULTIBRANCH, TLIST and BUNDLES print nothing at all.
     */
    public void format(StringBuilder sb) {
        switch (kind) {
            case LT: sb.append(" <"); break;
            case LE: sb.append(" <="); break;
            case EQ: sb.append(" ="); break;
            case GT: sb.append(" >"); break;
            case GE: sb.append(" >="); break;
            case NE: sb.append(" !="); break;
            case IN: sb.append(" in"); break;
            case WITHIN: sb.append(" within"); break;
            case ASSIGN: sb.append(" :="); break;
            case DEFAULT: sb.append(" default"); break;
            case DIMEN: sb.append(" dimen"); break;
            case BY: sb.append(" by"); break;
            // Returning here skips the argument too, so arg is never formatted for those kinds.
            default: return;
        }
        sb.append(" ");
        arg.format(sb);
    }
}
