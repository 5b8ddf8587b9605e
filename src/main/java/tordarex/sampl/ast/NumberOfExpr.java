package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * Number of expression (e.g. number of 1 in x)
 */
public class NumberOfExpr extends Expr {

    private Expr id;
    private Expr indexing;
    private Expr expr;

    /**
     * The span ends where count ends.
     */
    public NumberOfExpr(int start, Expr id, Expr indexing, Expr count) {
        super(start, count.getEnd(), Types.NUMERIC);
        this.id = id;
        this.indexing = indexing;
        expr = count;
    }

    public Expr getExpr() {
        return expr;
    }

    /**
     * Writes numberof id in (indexing expr).
     */
    public void format(StringBuilder sb) {
        sb.append("numberof ");
        id.format(sb);
        sb.append(" in (");
        indexing.format(sb);
        sb.append(' ');
        expr.format(sb);
        sb.append(')');
    }

    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
}
