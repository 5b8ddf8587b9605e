package tordarex.sampl;

/**
 * Checked exception of the AMPL front end. Lexing and parsing errors are thrown as its subclass
 * DiagnosticException.
 */
public class SAMPLException extends Exception {
    public SAMPLException(String message) {
        super(message);
    }
}
