/*
 * Holds an objective declaration: its direction (max or min), its expression and a base
 * expression. Both expressions start unset and are filled in through their setters. The toCome
 * flag can only be switched on. The objective answers suffixes with the OBJECTIVE target bit.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * Objective
 */
public class ObjectiveDecl extends Decl {

    private boolean max;
    /**
     * Set only by setToCome; nothing clears it again.
     */
    private boolean toCome;
    private Expr expr;
    /**
     * Kept apart from expr and set only through setBaseExpr.
     */
    private Expr baseExpr;

    public ObjectiveDecl(int start, String name, boolean max, String alias) {
        super(start, Types.OBJECTIVE, name, alias);
        this.max = max;
        this.expr = null;
    }

    public boolean hasToCome() {
        return toCome;
    }

    public void setToCome() {
        this.toCome = true;
    }

    public String getClassName() {
        return "ObjectiveMap";
    }

    public int getSuffixTarget() {
        return Suffix.OBJECTIVE;
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Derived from the same flag as isMaximization, so exactly one of the two is true.
     */
    public boolean isMinimization() {
      return !max;
    }

    public boolean isMaximization() {
        return max;
    }

    public Expr getExpr() {
        return expr;
    }

    public void setExpr(Expr expr) {
        this.expr = expr;
    }

    public Expr getBaseExpr() {
        return baseExpr;
    }

    public void setBaseExpr(Expr expr) {
        this.baseExpr = expr;
    }
}
