package tordarex.sampl.parser;

/**
 * An immutable snapshot of a lexed token: its kind, start offset and data. The data is the
 * Identifier for keywords and names, the text for numbers, the unquoted content for strings, and
 * the operator text for operators and punctuation.
 */
public final class Token {
    private final TokenKind kind;
    private final int startPosition;
    private final Object data;

    public Token(TokenKind kind, int startPosition, Object data) {
        this.kind = kind;
        this.startPosition = startPosition;
        this.data = data;
    }

    public TokenKind getKind() { return kind; }

    public int getStartPosition() { return startPosition; }

    public Object getData() { return data; }

    /**
     * The identifier of a keyword or name token, null for any other token.
     */
    public Identifier getIdentifier() {
        return data instanceof Identifier ? (Identifier) data : null;
    }

    public boolean is(TokenKind kind) { return this.kind == kind; }

    public boolean isKeywordOrIdentifier() { return kind.isKeywordOrIdentifier(); }
}
