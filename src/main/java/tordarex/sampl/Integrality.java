package tordarex.sampl;

/** Integrality of a numeric parameter. */
public enum Integrality {
    CONTINUOUS, INTEGER, BINARY
}
