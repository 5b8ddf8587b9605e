/*
 * Holds a problem declaration with a list of member declarations, which starts empty and is
 * swapped whole by setItems. The problem answers suffixes with the PROBLEM target bit.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

import java.util.Collections;
import java.util.List;

/**
 * Problem
 */
public class ProblemDecl extends Decl {

    /**
     * Collections.emptyList is immutable, so items must be added through setItems with a new list,
     * not by mutating this one.
     */
    private List<Decl> items = Collections.emptyList();

    public ProblemDecl(int start, String name, String alias) {
        super(start, Types.PROBLEM, name, alias);
    }

    public List<Decl> getItems() {
        return items;
    }

    public void setItems(List<Decl> items) {
        this.items = items;
    }

    public String getClassName() {
        return "ProblemMap";
    }

    public int getSuffixTarget() {
        return Suffix.PROBLEM;
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
