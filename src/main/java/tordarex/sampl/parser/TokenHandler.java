package tordarex.sampl.parser;

/**
 * Receives each token as a kind with start and end positions. Comment text arrives separately
 * through getComment.
 */
public interface TokenHandler {
    void token(TokenKind kind, int startPos, int endPos);
    void getComment(String comment);
}
