package tordarex.sampl.ast;

/** Attribute nodes representing basic keywords. */
public class BasicAttr extends Attr {
    /**
     * Keyword attributes without an argument. Each kind prints its keyword with a leading space,
     * so it can follow a name or another attribute directly.
     */
    public static enum Kind {
        BINARY, LOGICAL, INTEGER, SYMBOLIC, ORDERED,  // variable types etc.
        IN, OUT, INOUT,                               // parameter directions
        REVERSED, CIRCULAR                            // set order
    }

    private BasicAttr.Kind kind;

    public BasicAttr(int start, BasicAttr.Kind kind) {
        super(start);
        this.kind = kind;
    }

    /** Returns true of the attribute is of specified kind. */
    public boolean is(BasicAttr.Kind k) {
        return kind == k;
    }

    /** Returns the attribute's kind. */
    public BasicAttr.Kind getKind() {
        return kind;
    }

    /** Accepts nodes of type {@link AttrVisitor}. */
    @Override
    public void accept(AttrVisitor visitor) {
        visitor.visit(this);
    }

    /** Format this basic attribute. */
    @Override
    public void format(StringBuilder sb) {
        // Every kind has a case; a kind added to the enum without one would print nothing.
        switch(kind) {
        case BINARY: sb.append(" binary"); break;
        case LOGICAL: sb.append(" logical"); break;
        case INTEGER: sb.append(" integer"); break;
        case SYMBOLIC: sb.append(" symbolic"); break;
        case ORDERED: sb.append(" ordered"); break;
        case IN: sb.append(" in"); break;
        case OUT: sb.append(" out"); break;
        case INOUT: sb.append(" inout"); break;
        case REVERSED: sb.append(" reversed"); break;
        case CIRCULAR: sb.append(" circular"); break;
        }
    }
}
