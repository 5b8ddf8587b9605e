package tordarex.sampl.types;

/**
 * The shared one-dimensional types. Suffix and Function read these constants while they are
 * initialised, so nothing here refers back to them.
 */
public enum Types implements Type {
    NUMERIC,
    SYMBOLIC,
    STRING,
    LOGICAL,
    /** Logical result that involves variables. */
    LOGICAL_EXPR,
    VARIABLE,
    /** Arithmetic result that involves variables. */
    EXPR,
    RANDOM,
    SCENARIO,
    OBJECTIVE,
    CONSTRAINT,
    PROBLEM,
    ENVIRONMENT,
    FUNCTION,
    TABLE,
    SUFFIX,
    /** An error was already reported for the expression. */
    UNKNOWN;

    @Override
    public String getDescriptor() {
        return "Lsampl/lang/" + name() + ";";
    }

    @Override
    public int getDimension() {
        return 1;
    }
}
