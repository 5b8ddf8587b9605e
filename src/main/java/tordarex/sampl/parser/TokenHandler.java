package tordarex.sampl.parser;

/**
 * Receives each token as a kind with its start position and length. Comment text arrives
 * separately through comment().
 */
public interface TokenHandler {
    void token(TokenKind kind, int startPos, int length);
    void comment(String comment);
}
