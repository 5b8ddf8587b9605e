/*
 * Holds an indexing expression: a list of set parts and an optional condition. It can also mark
 * one part as the scenario set. setScenarioIndices records which part (and sub-index) that is.
 * copyWithoutScenarioSet then builds a smaller indexing with that part dropped. format writes the
 * braces form.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.SetType;
import tordarex.sampl.types.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Iterating expression, over a set expression. Can also be a set expression
 */
public class Indexing extends Expr {

    /**
     * Both indices stay -1 until setScenarioIndices is called; hasScenarioIndex looks only at the
     * part index.
     */
    private int scenarioPartIndex;
    private int scenarioSubIndex;

    private List<Expr> parts;
    private Expr condition;

    public Indexing(int start, int end, Type type, List<Expr> parts,
            Expr condition)
    {
        super(start, end, type);
        this.parts = parts;
        this.condition = condition;

        scenarioPartIndex = scenarioSubIndex = -1;
    }

    public int getNumParts() {
        return parts.size();
    }
    public List<Expr> getParts() {
        return parts;
    }
    public Expr getPart(int i) {
        return parts.get(i);
    }

    public Expr getCondition() {
        return condition;
    }

    public boolean hasScenarioIndex() {
        return scenarioPartIndex >= 0;
    }
    public int getScenarioPartIndex() {
        return scenarioPartIndex;
    }
    public int getScenarioSubIndex() {
        return scenarioSubIndex;
    }

    public void setScenarioIndices(int partIndex, int subIndex) {
        scenarioPartIndex = partIndex;
        scenarioSubIndex = subIndex;
    }

    /**
     * Returns null when the scenario part is the only part. Otherwise it needs a valid
     * scenarioPartIndex, since ArrayList.remove(-1) throws. The new type has one dimension less,
     * so a dimension of 3 gives SetType.get(2). The copy keeps the span and the condition but
     * resets the scenario indices to -1.
     */
    public Indexing copyWithoutScenarioSet() {
        if (parts.size() == 1)
            return null;
        // The list is copied so the removal does not change this node's own parts.
        List<Expr> parts = new ArrayList<>(this.parts);
        parts.remove(scenarioPartIndex);
        Type type = SetType.get(getDimension() - 1);
        return new Indexing(getStart(), getEnd(), type, parts, condition);
    }

    public void format(StringBuilder sb) {
        // A null parts list writes nothing, not even braces.
        if (parts == null) return;
        // The parts go through formatList. A condition, if present, follows after ": ".
        sb.append('{');
        if (parts != null) {
            formatList(sb, parts);
            if (condition != null) {
                sb.append(": ");
                condition.format(sb);
            }
        } else
            try {
                condition.format(sb);
            }
            catch (Exception ex) { }
        sb.append('}');
    }

    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
}
