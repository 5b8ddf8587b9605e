/*
 * Holds a parameter declaration. Its kind splits it into deterministic, random or probability.
 * Symbolic, numeric-type and distribution-attribute flags are filled in later through setters. No
 * type is given to the base constructor.
 */
package tordarex.sampl.ast;

import tordarex.sampl.Integrality;

/**
 * Parameter
 */
public final class ParameterDecl extends Decl {

    public enum Kind {
        DETERMINISTIC, RANDOM, PROBABILITY
    }

    /**
     * Null until setNumericType is called.
     */
    private Integrality numericType;
    private Kind kind;
    private boolean hasDistAttr;
    private boolean isSymbolic = false;

    public ParameterDecl(int start, String name, Kind kind, String alias) {
        // The type is passed as null here.
        super(start, null, name, alias);
        this.kind = kind;
    }

    public boolean isSymbolic() {
        return isSymbolic;
    }

    public void setSymbolic(boolean symbolic) {
        isSymbolic = symbolic;
    }

    public Integrality getNumericType() {
        return numericType;
    }

    public void setNumericType(Integrality t) {
        numericType = t;
    }

    /**
     * True for both RANDOM and PROBABILITY parameters.
     */
    public boolean isStochastic() {
        return kind != Kind.DETERMINISTIC;
    }
    public boolean isProbability() {
        return kind == Kind.PROBABILITY;
    }
    public boolean isRandom() {
        return kind == Kind.RANDOM;
    }

    public boolean hasDistAttr() {
        return hasDistAttr;
    }
    /**
     * The flag can only be turned on.
     */
    public void setDistAttr() {
        hasDistAttr = true;
    }

    public String getClassName() {
        return "Parameter";
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
