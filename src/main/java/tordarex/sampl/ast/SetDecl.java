/*
 * Holds a set declaration with flags for ordered, reversed and circular ordering, which setters
 * can only switch on. The scenario-set flag is fixed at construction. No type is given to the base
 * constructor.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;

/**
 * Set
 */
public class SetDecl extends Decl {

    private boolean ordered;
    private boolean reversed;
    private boolean circular;
    private boolean scenarioset;

    public SetDecl(int start, String name, boolean scenarioset, String alias) {
        super(start, null, name, alias);
        this.scenarioset = scenarioset;
    }

    /**
     * For a MapType the dimension comes from its value type, not from the map itself. Any other
     * type reports its own dimension. The type must be set by then, or the call throws.
     */
    public int getDimension() {
        Type type = getType();
        return type instanceof MapType ?
            ((MapType)type).getValueType().getDimension() :
            type.getDimension();
    }

    public boolean isOrdered() {
        return ordered;
    }
    public void setOrdered() {
        ordered = true;
    }

    public void setCircular() {
        circular = true;
    }
    public boolean isCircular() {
        return circular;
    }
    public void setReversed() {
        reversed = true;
    }
    public boolean isReversed() {
        return reversed;
    }

    public boolean isScenarioSet() {
        return scenarioset;
    }

    public String getClassName() {
        return "SetMap";
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
