package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

/** Expression nodes representing conditional expressions. */
public class ConditionalExpr extends Expr {
    private Expr condition, thenExpr, elseExpr;

    /**
     * Only condition can be passed while instantiating, then by parsing other expressions should be added, otherwise the
     * end-line will be incorrectly calculated
     */

    public ConditionalExpr(int start, Type type, Expr condition) {
        // The span ends at the condition, and then and else stay null until filled in.
        super(start, condition.getEnd(), type);
        this.condition = condition;
    }

    public ConditionalExpr(int start, Type type, Expr condition, Expr then, Expr elseExpr) {
        // The span ends at else if present, otherwise at then, so then must be non-null when else
        // is null.
        super(start, (elseExpr != null ? elseExpr : then).getEnd(), type);
        this.condition = condition;
        this.thenExpr = then;
        this.elseExpr = elseExpr;
    }

    /** Returns the condition expression. */
    public Expr getCondition() {
        return condition;
    }

    /** Returns the then expression. */
    public Expr getThen() {
        return thenExpr;
    }

    /** Returns the else expression. */
    public Expr getElse() {
        return elseExpr;
    }

    /** Format this expression. */
    @Override
    public void format(StringBuilder sb) {
        sb.append("if ");
        condition.format(sb);
        // Each branch prints only when present, for example "if x > 0 then 1".
        if (thenExpr != null) {
            sb.append(" then ");
            thenExpr.format(sb);
        }
        if (elseExpr != null) {
            sb.append(" else ");
            elseExpr.format(sb);
        }
    }

    /** Accepts nodes of type {@link ExprVisitor}. */
    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
}
