/*
 * Holds a variable declaration of type VARIABLE with an arc flag. It answers suffixes with the
 * VARIABLE target bit.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * Variable
 */
public class VariableDecl extends Decl {

    private boolean arc;

    public VariableDecl(int start, String name, boolean arc, String alias) {
        super(start, Types.VARIABLE, name, alias);
        this.arc = arc;
    }

    public boolean isArc() {
        return arc;
    }

    public String getClassName() {
        return "VariableMap";
    }

    /**
     * Built-in suffixes whose mask includes bit 1, such as lb, dual or val, are accepted for
     * variables.
     */
    public int getSuffixTarget() {
        return Suffix.VARIABLE;
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
