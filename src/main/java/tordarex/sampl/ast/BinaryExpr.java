package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

/** Expression nodes representing binary expressions. */
public class BinaryExpr extends Expr {
    private Kind kind;
    private Expr lhs, rhs;

    /**
     * Each kind carries its AMPL operator text, which toString returns and format prints; for
     * example NOTIN prints as "not in".
     */
    public static enum Kind {
        EXP("^"), MUL("*"), DIV("/"),  IDIV("div"), MOD("mod"), ADD("+"), SUB("-"),
        LESS("less"), UNION("union"), DIFF("diff"), SYMDIFF("symdiff"), INTERSECT("intersect"),
        CROSS("cross"), CONCAT("&"), IN("in"), NOTIN("not in"),
        LT("<"), GT(">"), LE("<="), GE(">="), EQ("=="), NE("!="),
        OR("||"), AND("&&"), IMPLICATION("==>"), REVIMPLICATION("<=="), BOTHIMPLICATION("<==>"),
        COMPLEMENTS("complements"), TILDE("~");

        private String op;

        Kind(String op) { this.op = op; }

        @Override
        public String toString() { return op; }
    }

    /**
     * The span runs from the lhs start to the rhs end, so both operands must be non-null.
     */
    public BinaryExpr(Type type, Kind kind, Expr lhs, Expr rhs) {
        super(lhs.getStart(), rhs.getEnd(), type);
        this.kind = kind;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    /** Returns the expression operator kind. */
    public Kind getKind() { return kind; }

    /** Returns the left hand side expression. */
    public Expr getLHS() { return lhs; }

    /** Returns the right hand side expression. */
    public Expr getRHS() { return rhs; }

    /** Format this expression. */
    @Override
    public void format(StringBuilder sb) {
        // Always prints lhs, space, operator, space, rhs, as in "x + 1"; no parentheses are added
        // around operands.
        lhs.format(sb);
        sb.append(' ');
        sb.append(kind.toString());
        sb.append(' ');
        rhs.format(sb);
    }

    /** Accepts nodes of type {@link ExprVisitor}. */
    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Returns the referenced component for tilde expressions, i.e. {@link #getTarget()} for the
     * right hand side of the tilde expression, or null otherwise.
     *
     * @see Expr#getTarget()
     */
    public Referable getTarget() {
        // Only tilde expressions refer to a component, and they do so through their right side.
        return kind == Kind.TILDE ? rhs.getTarget() : null;
    }
}
