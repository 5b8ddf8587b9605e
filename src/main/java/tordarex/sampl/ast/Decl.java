package tordarex.sampl.ast;

import tordarex.sampl.parser.Parser;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Base class for nodes representing component declarations. */
public abstract class Decl extends Node implements Referable {
    private Type type;
    private String name;
    private String alias;
    private Indexing indexing;
    private List<Attr> attrs;
    private List<Decl> references;
    private boolean invalid;

    protected Decl(int start, Type type, String name, String alias) {
        // The end is NOPOS until setEnd is called.
        super(start, Parser.NOPOS);
        this.type = type;
        this.name = name;
        this.attrs = new ArrayList<Attr>();
        // This empty list is immutable, so setReferences must replace it before anything can be
        // added.
        this.references = Collections.emptyList();
        this.alias = alias;
    }

    /** Sets the ending line number of this node. */
    public void setEnd(int end) {
        doSetEnd(end);
    }

    /** Sets the type of this declaration. */
    public final void setType(Type type) {
        this.type = type;
    }

    /** Returns true if not flagged as invalid for other reasons. */
    public final boolean isValid() {
        return !invalid;
    }

    /** Flags this declaration as invalid. */
    public final void setInvalid() {
        invalid = true;
    }

    /** Sets the indexing for this declaration. */
    public final void setIndexing(Indexing indexing) {
        this.indexing = indexing;
    }

    /** Returns the component attributes. */
    public final List<Attr> getAttrs() {
        return attrs;
    }

    /**
     * Attributes keep insertion order, which format follows within each group.
     */
    public final void addAttr(Attr a) {
        this.attrs.add(a);
    }

    /** Returns the references to this component. */
    public final List<Decl> getReferences() {
        return references;
    }

    /** Sets the references to this component. */
    public final void setReferences(List<Decl> refs) {
        references = refs;
    }

    /** Accepts nodes of type {@link DeclVisitor}. */
    public abstract void accept(DeclVisitor visitor);

    /** Accepts nodes of type {@link ASTVisitor}. */
    public final void accept(ASTVisitor visitor) {
        // The cast selects the DeclVisitor overload, so the subclass's visit with its concrete
        // type runs.
        accept((DeclVisitor) visitor);
    }

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    public final String getAlias() {
        return alias;
    }

    /** Returns the name of this declaration. */
    public final String getName() {
        return name;
    }

    /** Returns the type of this declaration. */
    public final Type getType() {
        return type;
    }

    /** Returns the indexing expression for this declaration (or null). */
    public final Indexing getIndexing() {
        return indexing;
    }

    /**
     * Returns the numbered suffix target for this component (0 if none).
     */
    public int getSuffixTarget() {
        return 0;
    }

    /**
     * The indexing is appended directly after the name, with no separator.
     */
    private void appendNameAndIndexing(StringBuilder sb) {
        sb.append(getName());
        if (getIndexing() != null) {
            this.getIndexing().format(sb);
        }
    }

    @Override
    public void format(StringBuilder sb) {
        // Branches are tried in order and the first match wins; a CheckDecl, whose type is null,
        // matches none and prints as ";" alone.
        if (this instanceof VariableDecl || this instanceof ParameterDecl) {
            // A stochastic parameter keeps its random or probability keyword.
            if (this instanceof ParameterDecl && ((ParameterDecl) this).isStochastic())
                sb.append(((ParameterDecl) this).isRandom() ? "random " : "probability ");
            sb.append(this instanceof ParameterDecl ? "param " : ((VariableDecl) this).isArc() ? "arc " : "var ");
            appendNameAndIndexing(sb);
            // basic attributes first, the others after them
            StringBuilder sbunary = new StringBuilder();
            // Two builders keep basic keywords ahead of the other attributes whatever the input
            // order, so [other, integer] prints " integer" first.
            for (Attr attr : getAttrs()) {
                if (attr instanceof BasicAttr) {
                    attr.format(sb);
                } else {
                    attr.format(sbunary);
                }
            }
            sb.append(sbunary);
        } else if (this instanceof ConstraintDecl) {
            ConstraintDecl cd = (ConstraintDecl) this;
            sb.append(cd.isNode() ? "node " : "subject to ");
            appendNameAndIndexing(sb);
            sb.append(": ");
            if (cd.getExpr() != null)
                cd.getExpr().format(sb);
        } else if (type == Types.PROBLEM) {
            sb.append("problem ");
            appendNameAndIndexing(sb);
        } else if (type == Types.ENVIRONMENT) {
            sb.append("environ ");
            appendNameAndIndexing(sb);
        } else if (type == Types.FUNCTION) {
            sb.append("function ");
            sb.append(getName());
        } else if (type == Types.TABLE) {
            sb.append("table ");
            sb.append(getName());
        } else if (type == Types.SUFFIX) {
            sb.append("suffix ");
            sb.append(getName());
        } else if (this instanceof ObjectiveDecl) {
            ObjectiveDecl obj = (ObjectiveDecl) this;
            sb.append(obj.isMaximization() ? "maximize " : "minimize ");
            appendNameAndIndexing(sb);
            // An objective that arcs fill has no expression and no ':'.
            if (obj.getExpr() != null) {
                sb.append(": ");
                obj.getExpr().format(sb);
            }
        } else if (this instanceof SetDecl) {
            sb.append(((SetDecl) this).isScenarioSet() ? "scenarioset " : "set ");
            appendNameAndIndexing(sb);
            SetDecl thisset = ((SetDecl) this);
            // ordering attributes come right after the indexing
            StringBuilder postfix = new StringBuilder();
            // "by" clauses are emitted only for ordered or circular sets, with "reversed "
            // inserted when the set is reversed.
            if (thisset.isOrdered() || thisset.isCircular()) {
                for (Attr attr : getAttrs()) {
                    if (attr instanceof UnaryAttr && ((UnaryAttr) attr).is(UnaryAttr.Kind.BY)) {
                        postfix.append(" by ");
                        if (thisset.isReversed())
                            postfix.append("reversed ");
                        ((UnaryAttr) attr).getArg().format(postfix);
                    }
                }
            }
            sb.append(postfix);
            // This pass prints the remaining attributes, skipping "by" and "reversed"; if several
            // "=" attributes exist, only the last is kept, and it always prints at the end.
            UnaryAttr eqAttr = null;
            for (Attr attr : getAttrs()) {
                if (attr instanceof UnaryAttr && ((UnaryAttr) attr).is(UnaryAttr.Kind.EQ))
                    eqAttr = (UnaryAttr) attr;
                else if (attr instanceof UnaryAttr && ((UnaryAttr) attr).is(UnaryAttr.Kind.BY))
                    continue;
                else if (attr instanceof BasicAttr && (((BasicAttr) attr).is(BasicAttr.Kind.REVERSED)))
                    continue;
                else
                    attr.format(sb);
            }
            if (eqAttr != null)
                eqAttr.format(sb);
        }
        // Every branch ends with ';', including declarations that match none.
        sb.append(";");
    }
}
