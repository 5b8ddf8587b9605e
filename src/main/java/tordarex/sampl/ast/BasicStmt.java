package tordarex.sampl.ast;

/** Nodes representing AMPL's basic statements. */
public class BasicStmt extends Stmt {
    /**
     * One node class serves all these keyword statements, told apart by kind.
     */
    public static enum Kind { MODEL, DATA, SHELL, SOLUTION, SOLVE, WRITE, PROBLEM,
        RESET, ENVIRON, INCLUDE }

    private Kind kind;
    private Expr arg;
    private Expr filename;

    /**
     * arg and filename are stored as given, with no null checks.
     */
    public BasicStmt(int start, int end, Kind kind, Expr arg, Expr filename) {
        super(start, end);
        this.kind = kind;
        this.arg = arg;
        this.filename = filename;
    }

    /** Returns the statement kind. */
    public Kind getKind() {
        return kind;
    }

    /** Returns the statement argument. */
    public Expr getArg() {
        return arg;
    }

    /** Returns the statement filename expression. */
    public Expr getFilename() {
        return filename;
    }

    /** Accepts nodes of type {@link ASTVisitor}. */
    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
