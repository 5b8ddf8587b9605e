package tordarex.sampl;

/**
 * Interface for formatter used by AST nodes.
 */
public interface Formatter {
    /**
     * Appends a string to the formatter output.
     *
     * @param s the string to append
     */
    void append(String s);
}
