package tordarex.sampl.ast;

/** Check declaration nodes. */
public class CheckDecl extends Decl {
    private Expr expr;

    public CheckDecl(int start, int end, Indexing indexing, Expr expr) {
        // Checks have no type, name or alias, so the end and indexing are set after the super
        // call.
        super(start, null, null, null);
        setEnd(end);
        setIndexing(indexing);
        this.expr = expr;
    }

    /** Returns the expression of the check declaration. */
    public Expr getExpr() {
        return expr;
    }

    @Override
    public String getClassName() { return null; }

    /** Accepts nodes of type {@link DeclVisitor}. */
    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
