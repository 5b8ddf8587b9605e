/*
 * Holds a tree declaration with only a name, no type and no alias.
 */
package tordarex.sampl.ast;

/**
 * Tree
 */
public class TreeDecl extends Decl {

    public TreeDecl(int start, String name) {
        super(start, null, name, null);
    }

    public String getClassName() {
        return "TreeMap";
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
