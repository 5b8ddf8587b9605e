package tordarex.sampl.ast;

import tordarex.sampl.parser.Parser;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.List;

/** Base class for classes representing AMPL expressions. */
public abstract class Expr extends Node {
    /**
     * The type may be null; getDimension then reports 1.
     */
    private Type type;

    public Expr(int start, int end, Type t) {
        super(start, end);
        this.type = t;
    }

    /**
     * Prints items separated by commas, so [a, b] gives "a, b"; a null or empty list prints
     * nothing.
     */
    static void formatList(StringBuilder sb, List<Expr> exprs) {
        if (exprs == null || exprs.isEmpty()) return;
        exprs.get(0).format(sb);
        for (int i = 1; i < exprs.size(); i++) {
            sb.append(", ");
            exprs.get(i).format(sb);
        }
    }

    /**
     * A single shared instance with start and end NOPOS and no parts, so it can be recognized by
     * reference.
     */
    public static final Indexing INVALID = new Indexing(Parser.NOPOS, Parser.NOPOS, null, null, null);

    /** Returns the type of this expression. */
    public final Type getType() {
        return type;
    }

    /** Sets the type of this expression. */
    public final void setType(Type type) {
        this.type = type;
    }

    /** Returns true if this expression's type is numeric. */
    public final boolean hasNumericType() {
        // These checks compare by identity with the Types constants; a null type answers false to
        // all of them.
        return type == Types.NUMERIC;
    }

    /** Returns true if this expression's type is numeric or symbolic. */
    public final boolean hasNumericOrSymbolicType() {
        return type == Types.NUMERIC || type == Types.SYMBOLIC;
    }

    /** Returns true if this expression's type is logical. */
    public final boolean hasLogicalType() {
        return type == Types.LOGICAL;
    }

    /** Returns true if this expression's type is a map. */
    public final boolean hasMapType() {
        return type instanceof MapType;
    }

    /** Returns the dimension of this expression. */
    public final int getDimension() {
        return type != null ? type.getDimension() : 1;
    }

    /**
     * If this represents a reference to a component, returns the target, which may of course be a
     * parameter, but also a set or a variable. Otherwise returns null.
     */
    public Referable getTarget() {
        return null;
    }

    /**
     * Returns the same field as getType, but unlike the final getType it can be overridden.
     */
    public Type getOriginalType(){
        return type;
    }

    public boolean isAssignable() {
        return false;
    }

    /** Format this expression. */
    public abstract void format(StringBuilder sb);

    /** Accepts nodes of type {@link ExprVisitor}. */
    public abstract void accept(ExprVisitor visitor);

    /** Accepts nodes of type {@link ASTVisitor}. */
    public final void accept(ASTVisitor visitor) {
        // The cast selects the ExprVisitor overload, so the subclass's visit with its concrete
        // type runs.
        accept((ExprVisitor) visitor);
    }

}
