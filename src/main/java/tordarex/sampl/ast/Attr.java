package tordarex.sampl.ast;

/** Base class for nodes representing component attributes. */
public abstract class Attr {
    /**
     * Starting line, fixed at construction. Subclasses that don't override format add no text to
     * declaration output.
     */
    private int pos;

    public Attr(int pos) {
        this.pos = pos;
    }

    /** Returns the starting line of this node. */
    public final int getPosition() {
        return pos;
    }

    /** Accepts nodes of type {@link AttrVisitor}. */
    public abstract void accept(AttrVisitor visitor);

    /** Format this attribute. */
    public void format(StringBuilder sb) { }
}
