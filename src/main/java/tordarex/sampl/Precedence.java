package tordarex.sampl;

/**
 * Operator precedences to be used for formatting expressions and binary and unary operators in particular.
 * The higher, the tighter
 */
public class Precedence
{
    /**
     * Values are compared as plain ints, so only their order matters; UNKNOWN at 0 ranks below
     * every operator, and ITERATED sits between additive and multiplicative.
     */
    public static final int UNKNOWN = 0;
    public static final int IMPLICATION = 1;
    public static final int LOGICAL_OR = 2;        // ||
    public static final int QUANTIFIER = 3;        // forall, exists, if, etc.
    public static final int LOGICAL_AND = 4;            // &&, &
    public static final int RELATIONAL = 5;        // <, >, <=, >=, ==, !=, !<, !>
    public static final int MEMBERSHIP = 6;        // in, not in
    public static final int CONDITIONAL = 7;
    public static final int CONCATENATION = 8;     // concatenation, combination
    public static final int UNION = 9;             // union, diff, symdiff
    public static final int CROSS = 10;            // cross
    public static final int RANGE = 11;
    public static final int ADDITIVE = 12;        // +, -
    public static final int ITERATED = 13;       // min, max, sum etc.,
    public static final int MULTIPLICATIVE = 14; // *, /, div, mod
    public static final int EXPONENTIATION = 15; // ^
}
