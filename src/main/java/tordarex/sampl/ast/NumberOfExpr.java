package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * Number of expression (e.g. number of 1 in x)
 */
public class NumberOfExpr extends Expr {

    private Expr expr;

    /**
     * Only count is stored. The id and indexing arguments are ignored, and the span ends where
     * count ends.
     */
    public NumberOfExpr(int start, Expr id, Expr indexing, Expr count) {
        super(start, count.getEnd(), Types.NUMERIC);
        expr = count;
    }

    public Expr getExpr() {
        return expr;
    }

    public void format(StringBuilder sb) {
        sb.append(expr.toString().toLowerCase());
        if (expr == null) return;

        sb.append(" + ");
        expr.format(sb);
    }

    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
}
