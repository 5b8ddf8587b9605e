package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

/**
 * Operation being iterated over a set (count, max, min, exists...)
 */
public class IteratedExpr extends Expr {

    public enum Kind {
        SUM, PROD, MIN, MAX, UNION, EXISTS, FORALL, SETOF, ALLDIFF,
        COUNTING, EXPECTATION, PROBABILITY, DIFF, INTERSECT, SYMDIFF
    };

    private Kind kind;
    private Indexing indexing;
    private Expr arg;

    public IteratedExpr(int start, Type type,
            Kind kind, Indexing indexing, Expr arg)
    {
        // With no argument, the expression ends where its indexing ends.
        super(start, arg != null ? arg.getEnd() : indexing.getEnd(), type);
        this.kind = kind;
        this.indexing = indexing;
        this.arg = arg;
    }

    public Kind getKind() {
        return kind;
    }
    public Indexing getIndexing() {
        return indexing;
    }
    public Expr getArg() {
        return arg;
    }

    /**
     * Prints the lowercased kind name directly before the braces, for example "sum{...} x";
     * COUNTING is written as its keyword, count.
     */
    public void format(StringBuilder sb) {
        sb.append(kind == Kind.COUNTING ? "count" : kind.toString().toLowerCase());
        indexing.format(sb);

        if (arg != null) {
            sb.append(' ');
            arg.format(sb);
        }
    }

    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
}
