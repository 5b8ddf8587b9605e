package tordarex;

import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.VariableDecl;
import tordarex.sampl.parser.TokenHandler;
import tordarex.sampl.parser.TokenKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.Position;

/**
 * Collects identifier tokens, later classifies them against declared symbols and encodes them as
 * integer semantic tokens.
 */
public class MyTokenizer implements TokenHandler {
    private final Map<String, Integer> symbolMap = new HashMap<>();
    private final Map<String, Integer> modifierMap = new HashMap<>();
    private final List<Token> tokens = new ArrayList<>();
    private String src;

    /**
     * Comments are ignored here; subclasses that need them override this.
     */
    @Override
    public void comment(String comment) {
    }

    /**
     * Constructs a new MyTokenizer and initializes the symbol and modifier maps.
     */
    public MyTokenizer() {
        initializeSymbolMap();
        initializeModifierMap();
    }

    /**
     * Sets up the content on which tokenization is performed.
     * @param src The AMPLDoc source containing content for tokenization
     */
    public void setSource(AMPLDoc src) {
        this.src = src.contents;
    }

    /**
     * Resets the tokenizer, clearing any previous tokens.
     */
    public void clear() {
        tokens.clear();
    }

    /**
     * Handles tokens produced by the tokenizer.
     * @param kind The kind of the token
     * @param position The start position of the token in the source
     * @param length The length of the token
     */
    @Override
    public void token(TokenKind kind, int position, int length) {
        if (!kind.isIdentifier()) return; // Skip tokens that aren't identifiers
        tokens.add(new Token(kind, position, length));
    }

    /**
     * Updates token information with data from declared symbols.
     * @param declaredSymbols A map containing declared symbols and their declarations
     * @return The list of updated tokens
     */
    public List<Token> updateAllTokens(Map<String, SimpleParser.MyDecl> declaredSymbols) {
        for (Token t : tokens) {
            if (!t.kind.isIdentifier()) continue;
            
            // Positions index the text given to setSource, so that must be the document these
            // tokens were produced from.
            String data = src.substring(t.position, t.position + t.length);
            SimpleParser.MyDecl decl = declaredSymbols.get(data);
            
            // Neither "other" nor "set" is a key in symbolMap, so both lookups yield -1.
            if (decl == null) {
                t.symbol = symbolMap.getOrDefault("other", -1);
                continue;
            }

            if (decl.decl == null) {
                Util.log("Warning: Declaration is null for identifier: " + data);
                t.symbol = symbolMap.getOrDefault("other", -1);
                continue;
            }

            if (decl.decl instanceof VariableDecl) {
                t.symbol = symbolMap.getOrDefault("variable", -1);
            } else if (decl.decl instanceof SetDecl) {
                t.symbol = symbolMap.getOrDefault("set", -1);
            } else {
                t.symbol = symbolMap.getOrDefault("other", -1);
            }
        }
        return tokens;
    }

    /**
     * Generates a list of VSCode tokens from the tokenized input.
    * @param doc The AMPLDoc source containing content for token generation
    * @return The list of VSCode tokens
    */
    public List<Integer> generateVscodeTokens(AMPLDoc doc) {

        // Each token takes five integers: line delta, character delta, length, symbol, modifier.
        // For example, tokens at (2,4) and (2,10) give 0,6 for the second, and a following one at
        // (3,1) gives 1,1. The character delta is absolute once the line changes. Tokens must be
        // in document order for the deltas to be non-negative.
        List<Integer> vscodeTokens = new ArrayList<>(tokens.size() * 5);
        int lastLine = 0;
        int lastChar = 0;

        for (Token t : tokens) {
            Position position = doc.toPosition(t.getPosition());
            int line = position.getLine();
            int charPos = position.getCharacter();
            
            int deltaLine = line - lastLine;
            int deltaChar = (deltaLine == 0) ? (charPos - lastChar) : charPos;

            vscodeTokens.add(deltaLine);
            vscodeTokens.add(deltaChar);
            vscodeTokens.add(t.getLength());
            vscodeTokens.add(t.getSymbol());
            vscodeTokens.add(t.getModifier());

            lastLine = line;
            lastChar = charPos;
        }
        return vscodeTokens;
    }

    /**
     * Initializes the mapping of token kinds to their symbol values.
     */
    private void initializeSymbolMap() {
        // Values are the indexes of the semantic token legend sent in initialize.
        symbolMap.put("variable", 0);
        symbolMap.put("function", 1);
        symbolMap.put("label", 2);
        symbolMap.put("string", 3);
        symbolMap.put("keyword", 4);
        symbolMap.put("method", 5);
    }

    /**
     * Initializes the mapping of token modifiers to their integer values.
     */
    private void initializeModifierMap() {
        modifierMap.put("declaration", 0);  
        modifierMap.put("readonly", 1);
    }
    
    /**
     * Represents a token with its type, position, length, symbol and modifier.
     */
    public class Token {
        private final int position;
        private final TokenKind kind;
        private final int length;
        /**
         * Stays -1 until updateAllTokens assigns a value.
         */
        private int symbol = -1;
        /**
         * 0 sets no modifier bits in the encoded stream.
         */
        private int modifier = 0;

        /**
         * Constructs a new token with the given properties.
         * @param kind The kind of the token
         * @param position The start position of the token
         * @param length The length of the token
         */
        public Token(TokenKind kind, int position, int length) {
            this.kind = kind;
            this.position = position;
            this.length = length;
        }

        /**
         * Retrieves the kind of the token.
         * @return The token kind
         */
        public TokenKind getKind() {
            return kind;
        }

        /**
         * Retrieves the position of the token.
         * @return The token position
         */
        public int getPosition() {
            return position;
        }

        /**
         * Retrieves the length of the token.
         * @return The token length
         */
        public int getLength() {
            return length;
        }

        /**
         * Retrieves the semantic symbol of the token.
         * @return The token symbol
         */
        public int getSymbol() {
            return symbol;
        }

        /**
         * Retrieves the semantic modifier of the token.
         * @return The token modifier
         */
        public int getModifier() {
            return modifier;
        }
    }
}
