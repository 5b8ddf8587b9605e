package tordarex.sampl;

/**
 * An error found in a source. Lines and columns are 1-based; line 0 means the diagnostic has no
 * position.
 */
public interface Diagnostic {
    /**
     * The name of the source the diagnostic belongs to, or "" when there is none.
     */
    String getSourceName();

    int getLineNumber();

    int getColumnNumber();

    String getMessage();
}
