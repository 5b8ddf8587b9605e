package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/** Constraint declaration nodes. */
public class ConstraintDecl extends Decl {
    /**
     * node selects "node" over "subject to" when formatting; netOut and toCome can only be set,
     * never cleared.
     */
    private boolean node;
    private boolean netOut;
    private boolean toCome;
    private Expr expr;

    public ConstraintDecl(int start, String name, boolean node, String alias) {
        super(start, Types.CONSTRAINT, name, alias);
        this.node = node;
        // The expression starts out null and is supplied later through setExpr; until then format
        // prints nothing after the colon.
        this.expr = null;
    }

    /** Returns true if this is a node declaration. */
    public boolean isNode() {
        return node;
    }

    /** Returns true it this constraint has the net_out attribute set. */
    public boolean hasNetOut() {
        return netOut;
    }

    /** Sets the net_out attribute of this constraint. */
    public void setNetOut() {
        netOut = true;
    }

    /** Returns true if this a node with conservation to arrive. */
    public boolean hasToCome() {
        return toCome;
    }

    /** Flags this node as having conservation to arrive. */
    public void setToCome() {
        toCome = true;
    }

    /** Returns the expression of the constraint declaration. */
    public Expr getExpr() {
        return expr;
    }

    /** Sets the expression of the constraint declaration. */
    public void setExpr(Expr e) {
        this.expr = e;
    }

    /**
     * Returns the value corresponding to this class name at runtime (if any, otherwise null).
     */
    @Override
    public String getClassName() {
        return "ConstraintMap";
    }

    /** Returns the suffix target number for constraints. */
    @Override
    public int getSuffixTarget() {
        // Constraints use suffix target 4, where Decl's default of 0 means none.
        return Suffix.CONSTRAINT;
    }

    /** Accepts nodes of type {@link DeclVisitor}. */
    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
