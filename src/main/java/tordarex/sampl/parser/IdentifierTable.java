package tordarex.sampl.parser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The names seen by the lexer and the checker, keyed case-sensitively. Every keyword is registered
 * under its text, so the lexer finds its kind here and a keyword can be bound like any name.
 */
public final class IdentifierTable {
    private final Map<String, Identifier> map = new HashMap<>();

    /**
     * With samplKeywords false, the keywords that TokenKind.isSAMPLOnly marks (tree, stage, random,
     * ...) are left out and lex as plain names.
     */
    public IdentifierTable(boolean samplKeywords) {
        TokenKind[] kinds = TokenKind.values();
        for (int i = TokenKind.IDENTIFIER.ordinal() + 1; i < kinds.length; i++) {
            TokenKind kind = kinds[i];
            if (samplKeywords || !kind.isSAMPLOnly())
                map.put(kind.toString(), new Identifier(kind.toString(), kind));
        }
    }

    /**
     * Returns the identifier of the name, creating it as a plain name when missing.
     */
    public Identifier get(String name) {
        Identifier id = map.get(name);
        if (id == null) {
            id = new Identifier(name, TokenKind.IDENTIFIER);
            map.put(name, id);
        }
        return id;
    }

    /**
     * Unbinds every name. The identifiers and keywords stay.
     */
    public void reset() {
        for (Identifier id : map.values())
            id.setDecl(null);
    }

    /** A read-only view of all names. */
    public Map<String, Identifier> getMap() {
        return Collections.unmodifiableMap(map);
    }
}
