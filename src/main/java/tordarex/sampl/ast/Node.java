package tordarex.sampl.ast;

/** Base class for all AST nodes: expressions, declarations and statements. */
public abstract class Node {
    /**
     * Positions are 0-based char offsets into the source text; end is inclusive (the offset of
     * the last char), and -1 means no position.
     */
    private int start;
    private int end;

    protected Node(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /** Returns the starting offset of this node. */
    public int getStart() {
        return start;
    }

    /** Returns the ending offset of this node. */
    public int getEnd() {
        return end;
    }

    /** Sets the ending offset of this node. */
    protected void doSetEnd(int end) {
        this.end = end;
    }
}
