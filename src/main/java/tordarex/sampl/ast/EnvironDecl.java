package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/** Environment declaration nodes. */
public class EnvironDecl extends Decl {
    public EnvironDecl(int start, String name) {
        // Environments take no alias and use the ENVIRONMENT type, which Decl.format prints with
        // the "environ" keyword.
        super(start, Types.ENVIRONMENT, name, null);
    }

    /**
     * Returns the value corresponding to this class name at runtime (if any, otherwise null).
     */
    @Override
    public String getClassName() {
        return "EnvironMap";
    }

    /** Accepts nodes of type {@link DeclVisitor}. */
    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
