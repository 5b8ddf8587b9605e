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
    public static final int QUANTIFIER = 2;        // forall, exists, if, etc.
    public static final int LOGICAL_AND = 3;            // &&, &
    public static final int RELATIONAL = 4;        // <, >, <=, >=, ==, !=, !<, !>
    public static final int MEMBERSHIP = 5;        // in, not in
    public static final int CONDITIONAL = 6;
    public static final int CONCATENATION = 7;     // concatenation, combination
    public static final int UNION = 8;             // union, diff, symdiff
    public static final int CROSS = 9;            // cross
    public static final int RANGE = 10;
    public static final int ADDITIVE = 11;        // +, -
    public static final int ITERATED = 12;       // min, max, sum etc.,
    public static final int MULTIPLICATIVE = 13; // *, /, div, mod
    public static final int EXPONENTIATION = 14; // ^
}
