package tordarex.sampl.ast;

/** Arc attribute nodes. */
public class ArcAttr extends Attr {
    /**
     * True for a "to" arc and false for "from"; the two kinds are mutually exclusive.
     */
    private boolean to;
    private Expr ref;
    private Expr expr;
    private Expr index;

    /**
     * index and expr may be null, but ref may not, since format dereferences it unconditionally.
     */
    public ArcAttr(int start, boolean to, Expr ref, Expr expr, Expr index) {
        super(start);
        this.to = to;
        this.ref = ref;
        this.expr = expr;
        this.index = index;
    }

    /** Returns true if the attribute is of kind "from". */
    public boolean isFrom() {
        return !to;
    }

    /** Returns true if the attribute is of kind "to". */
    public boolean isTo() {
        return to;
    }

    /** Returns the attribute expression's indexing. */
    public Expr getIndexing() {
        return index;
    }

    /** Returns the attribute expression's referenced value. */
    public Expr getReference() {
        return ref;
    }

    /** Returns the attribute expression. */
    public Expr getExpr() {
        return expr;
    }

    /** Accepts nodes of type {@link AttrVisitor}. */
    public void accept(AttrVisitor visitor) {
        visitor.visit(this);
    }

    /** Format this arc attribute. */
    @Override
    public void format(StringBuilder sb) {
        // Output order is keyword, optional indexing, reference, then the optional expression after
        // a space.
        sb.append(to ? " to " : " from ");
        if (index != null) {
            index.format(sb);
            sb.append(' ');
        }
        ref.format(sb);
        if (expr != null) {
            sb.append(' ');
            expr.format(sb);
        }
    }
}
