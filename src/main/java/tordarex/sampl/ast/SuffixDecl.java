/*
 * Holds a user-defined suffix declaration of type SUFFIX, with no alias and an arc flag. It
 * answers suffixes with the VARIABLE target bit.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * User-defined suffix
 */
public class SuffixDecl extends Decl {

    private boolean arc;

    public SuffixDecl(int start, String name, boolean arc) {
        super(start, Types.SUFFIX, name, null);
        this.arc = arc;
    }

    public boolean isArc() {
        return arc;
    }

    public String getClassName() {
        return "Suffix";
    }

    /**
     * Reports VARIABLE, so built-in suffixes with that bit, such as init or val, pass supports for
     * it.
     */
    public int getSuffixTarget() {
        return Suffix.VARIABLE;
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
