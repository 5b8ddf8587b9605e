package tordarex.sampl.parser;

import tordarex.sampl.ast.Referable;

/**
 * A name interned in an IdentifierTable: one object per name, so identifiers may be compared with
 * ==. It holds the token kind the lexer gives the name (IDENTIFIER or a keyword's kind) and the
 * declaration the name is bound to, if any.
 */
public final class Identifier {
    private final String name;
    private final TokenKind kind;
    private Referable decl;

    Identifier(String name, TokenKind kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() { return name; }

    /** The kind the lexer returns for this name. */
    TokenKind getKind() { return kind; }

    public int length() { return name.length(); }

    public Referable getDecl() { return decl; }

    /**
     * Binds the name, replacing any earlier binding; null unbinds it.
     */
    public void setDecl(Referable decl) { this.decl = decl; }

    @Override
    public String toString() { return name; }
}
