package tordarex.sampl.ast;

/** The while or until clause of a repeat statement. */
public class Condition {
    /**
     * isUntil tells apart the two clauses: true for until, false for while.
     */
    public final boolean isUntil;
    public final Expr expr;

    public Condition(boolean isUntil, Expr expr) {
        this.isUntil = isUntil;
        this.expr = expr;
    }
}
