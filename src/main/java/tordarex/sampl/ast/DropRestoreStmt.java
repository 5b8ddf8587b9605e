package tordarex.sampl.ast;

/** Nodes representing AMPL's drop, restore statements. */
public class DropRestoreStmt extends Stmt {
    private Indexing indexing;
    private Expr lhs;
    /**
     * isDrop tells apart the two statements sharing this node: true for drop, false for restore.
     */
    private boolean isDrop;

    public DropRestoreStmt(int start, int end, Indexing indexing, Expr lhs, boolean isDrop) {
        super(start, end);
        this.indexing = indexing;
        this.lhs = lhs;
        this.isDrop = isDrop;
    }

    /** Returns the indexing expression (if any, otherwise null). */
    public Indexing getIndexing() {
        return indexing;
    }

    /** Returns the left hand side expression. */
    public Expr getLHS() {
        return lhs;
    }

    /** Returns true if this is a drop statement. */
    public boolean isDrop() {
        return isDrop;
    }

    /** Accepts nodes of type {@link ASTVisitor}. */
    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
