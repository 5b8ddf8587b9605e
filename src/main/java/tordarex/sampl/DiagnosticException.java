package tordarex.sampl;

/**
 * A diagnostic at a character offset of a source, thrown where the error is found and handed to
 * the DiagnosticHandler once caught. Without a source or with a negative offset it has no position
 * (line and column 0).
 */
public class DiagnosticException extends SAMPLException implements Diagnostic {
    private final String sourceName;
    private final int lineNumber;
    private final int columnNumber;

    public DiagnosticException(String message, Source source, int offset) {
        super(message);
        sourceName = source != null ? source.getName() : "";
        if (source != null && offset >= 0) {
            lineNumber = source.getLineNumber(offset);
            columnNumber = source.getColumnNumber(offset);
        } else {
            lineNumber = 0;
            columnNumber = 0;
        }
    }

    @Override
    public String getSourceName() { return sourceName; }

    @Override
    public int getLineNumber() { return lineNumber; }

    @Override
    public int getColumnNumber() { return columnNumber; }
}
