package tordarex.sampl.parser;

import tordarex.sampl.DiagnosticException;
import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;

import static tordarex.sampl.parser.TokenKind.*;

/**
 * Reads the tokens of a Source one at a time, in the mode the parser asks for. After lex the
 * getters describe the token just read. Positions are 0-based char offsets into the source text.
 *
 * Every token lex returns is reported to the TokenHandler as token(kind, start, length), and every
 * skipped comment as token(COMMENT, start, length) followed at once by comment(text). A lexical
 * error is thrown as a DiagnosticException once the bad text has been consumed, so the next lex
 * goes on after it.
 */
public final class Lexer {
    /** How the next token is read; a mode applies to that one token only. */
    public enum Mode {
        /** Model and command syntax. */
        DEFAULT,
        /** As DEFAULT, but a `#` comment on the same line becomes a COMMENTALIAS token. */
        COMMENT,
        /**
         * Data statements: a bare word is a NUMBER (with its sign) or a STRING, never a keyword,
         * and `(tr)` is KW_tr.
         */
        DATA,
        /** A file name: a bare run of non-blank chars up to `;` is a STRING. */
        FILENAME,
        /** An option value: a bare word up to a blank, `;`, `,` or quote is a STRING. */
        OPTION
    }

    /** DEFAULT operators and punctuation, each before the shorter ones that are its prefixes. */
    private static final TokenKind[] OPERATORS = {
        IMPLICATIONBOTH, IMPLICATION, IMPLICATIONREV,
        STAR_STAR, EXCL_EQUAL, LESS_GREATER, AMP_AMP, PIPE_PIPE, EQUAL_EQUAL, COLON_EQUAL,
        LESS_EQUAL, GREATER_EQUAL, LESS_LESS, GREATER_GREATER, DOT_DOT,
        PLUS, MINUS, STAR, SLASH, CARET, TILDE, EXCL, AMP, PIPE, EQUAL, LESS, GREATER,
        LBRACKET, RBRACKET, LPAREN, RPAREN, LBRACE, RBRACE, DOT, COMMA, COLON, SEMI
    };

    /** The punctuation of DATA mode; any of it also ends a data word. */
    private static final TokenKind[] DATA_PUNCTUATION = {
        COLON_EQUAL, SEMI, COMMA, COLON, EQUAL, LBRACKET, RBRACKET, LPAREN, RPAREN, STAR
    };

    private final IdentifierTable identifiers;
    private TokenHandler tokenHandler;
    private Source source;
    private String text = "";
    /** Offset of the next char to read. */
    private int pos;

    private TokenKind kind;
    private int tokenPos;
    private Object tokenData;

    public Lexer(IdentifierTable identifiers) {
        this.identifiers = identifiers;
    }

    /**
     * Starts reading the source from its beginning, with no current token.
     */
    public void setSource(Source source) {
        this.source = source;
        text = source.getText();
        pos = 0;
        kind = null;
        tokenPos = 0;
        tokenData = null;
    }

    public void setTokenHandler(TokenHandler th) {
        tokenHandler = th;
    }

    public Source getSource() { return source; }

    /** The start offset of the current token. */
    public int getTokenPosition() { return tokenPos; }

    /** The data of the current token, as Token.getData describes it. */
    public Object getTokenData() { return tokenData; }

    /** The identifier of the current keyword or name token, null for any other token. */
    public Identifier getIdentifier() {
        return tokenData instanceof Identifier ? (Identifier) tokenData : null;
    }

    /** A snapshot of the current token. It is not reported again. */
    public Token createToken() {
        return new Token(kind, tokenPos, tokenData);
    }

    /**
     * Reads the next token in the given mode and returns its kind. At the end of the text it
     * returns EOF, positioned at the text length, however often it is called.
     */
    public TokenKind lex(Mode mode) throws SAMPLException {
        if (skipBlanksAndComments(mode))
            return kind;
        if (pos >= text.length())
            return setToken(EOF, pos, EOF.toString());
        switch (mode) {
        case DATA:
            return lexData();
        case FILENAME:
            return lexFilename();
        case OPTION:
            return lexOption();
        default:
            return lexDefault();
        }
    }

    /**
     * Skips blanks and comments, reporting each comment. In COMMENT mode a `#` comment with only
     * blanks before it on the line becomes the current COMMENTALIAS token instead, and true is
     * returned; its data is the comment text with the `#`.
     */
    private boolean skipBlanksAndComments(Mode mode) throws DiagnosticException {
        boolean aliasAllowed = mode == Mode.COMMENT;
        int len = text.length();
        while (pos < len) {
            char c = text.charAt(pos);
            if (c == '\n' || c == '\r') {
                aliasAllowed = false;
                pos++;
            } else if (Character.isWhitespace(c)) {
                pos++;
            } else if (c == '#') {
                // The comment runs to the end of the line, without the line terminator.
                int start = pos;
                while (pos < len && text.charAt(pos) != '\n' && text.charAt(pos) != '\r')
                    pos++;
                String comment = text.substring(start, pos);
                if (aliasAllowed) {
                    setToken(COMMENTALIAS, start, comment);
                    return true;
                }
                reportComment(start, comment);
            } else if (c == '/' && text.startsWith("/*", pos)) {
                int start = pos;
                int end = text.indexOf("*/", pos + 2);
                if (end < 0) {
                    pos = len;
                    throw error("Unterminated comment", start);
                }
                pos = end + 2;
                aliasAllowed = false;
                reportComment(start, text.substring(start, pos));
            } else
                return false;
        }
        return false;
    }

    private TokenKind lexDefault() throws DiagnosticException {
        int start = pos;
        char c = text.charAt(pos);
        if (isNameStart(c)) {
            pos++;
            while (pos < text.length() && isNamePart(text.charAt(pos)))
                pos++;
            String name = text.substring(start, pos);
            if (name.equals("s") && text.startsWith(".t.", pos)) {
                pos += 3;
                return setToken(S_DOT_T_DOT, start, S_DOT_T_DOT.toString());
            }
            // Keywords are in the table with their own kind.
            Identifier id = identifiers.get(name);
            return setToken(id.getKind(), start, id);
        }
        int end = scanNumber(start);
        if (end > start) {
            pos = end;
            return setToken(NUMBER, start, text.substring(start, end));
        }
        if (c == '\'' || c == '"')
            return lexString();
        for (TokenKind op : OPERATORS) {
            if (text.startsWith(op.toString(), pos)) {
                pos += op.toString().length();
                return setToken(op, start, op.toString());
            }
        }
        pos += Character.charCount(text.codePointAt(start));
        throw error("Unexpected character '" + text.substring(start, pos) + "'", start);
    }

    private TokenKind lexData() throws DiagnosticException {
        int start = pos;
        char c = text.charAt(pos);
        if (c == '\'' || c == '"')
            return lexString();
        if (text.startsWith(KW_tr.toString(), pos)) {
            pos += KW_tr.toString().length();
            return setToken(KW_tr, start, identifiers.get(KW_tr.toString()));
        }
        for (TokenKind p : DATA_PUNCTUATION) {
            if (text.startsWith(p.toString(), pos)) {
                pos += p.toString().length();
                return setToken(p, start, p.toString());
            }
        }
        while (pos < text.length() && !endsDataWord(text.charAt(pos)))
            pos++;
        String word = text.substring(start, pos);
        // A whole word of number shape, with an optional sign, is a number. A d or D exponent is
        // handed over as e, since data values are parsed without rewriting it.
        int digits = (c == '+' || c == '-') ? start + 1 : start;
        int end = scanNumber(digits);
        if (end > digits && end == pos)
            return setToken(NUMBER, start, word.replace('d', 'e').replace('D', 'e'));
        return setToken(STRING, start, word);
    }

    private TokenKind lexFilename() throws DiagnosticException {
        int start = pos;
        char c = text.charAt(pos);
        if (c == ';' || c == '(') {
            pos++;
            TokenKind k = c == ';' ? SEMI : LPAREN;
            return setToken(k, start, k.toString());
        }
        if (c == '\'' || c == '"')
            return lexString();
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
                && text.charAt(pos) != ';')
            pos++;
        return setToken(STRING, start, text.substring(start, pos));
    }

    private TokenKind lexOption() throws DiagnosticException {
        int start = pos;
        char c = text.charAt(pos);
        if (c == ';' || c == ',' || c == '(') {
            pos++;
            TokenKind k = c == ';' ? SEMI : c == ',' ? COMMA : LPAREN;
            return setToken(k, start, k.toString());
        }
        if (c == '\'' || c == '"')
            return lexString();
        // `option p.x v`: the dot before a name separates a prefix from the option name.
        if (c == '.' && pos + 1 < text.length() && isNameStart(text.charAt(pos + 1))) {
            pos++;
            return setToken(DOT, start, DOT.toString());
        }
        while (pos < text.length()) {
            char d = text.charAt(pos);
            if (Character.isWhitespace(d) || d == ';' || d == ',' || d == '\'' || d == '"')
                break;
            pos++;
        }
        return setToken(STRING, start, text.substring(start, pos));
    }

    /**
     * Reads a string in either kind of quote. Its data is the content without the quotes, a
     * doubled quote of the same kind standing for one. A string that does not end on its line is
     * an error at the opening quote, and reading goes on at the end of that line.
     */
    private TokenKind lexString() throws DiagnosticException {
        int start = pos;
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length() || text.charAt(pos) == '\n' || text.charAt(pos) == '\r')
                throw error("Unterminated string", start);
            char c = text.charAt(pos++);
            if (c != quote)
                sb.append(c);
            else if (pos < text.length() && text.charAt(pos) == quote) {
                sb.append(quote);
                pos++;
            } else
                break;
        }
        return setToken(STRING, start, sb.toString());
    }

    /**
     * Returns the end of the number that starts at p, or p if none does. The forms are digits,
     * digits., digits.digits and .digits, each with an optional exponent [eEdD][+-]digits, which
     * is taken only when digits follow. A `.` followed by another `.` is left out, so `1..10`
     * starts with the number 1.
     */
    private int scanNumber(int p) {
        int len = text.length();
        int q = skipDigits(p);
        boolean hasDigits = q > p;
        if (q < len && text.charAt(q) == '.' && !text.startsWith("..", q)) {
            int r = skipDigits(q + 1);
            if (hasDigits || r > q + 1) {
                q = r;
                hasDigits = true;
            }
        }
        if (!hasDigits)
            return p;
        if (q < len && "eEdD".indexOf(text.charAt(q)) >= 0) {
            int r = q + 1;
            if (r < len && (text.charAt(r) == '+' || text.charAt(r) == '-'))
                r++;
            int e = skipDigits(r);
            if (e > r)
                q = e;
        }
        return q;
    }

    private int skipDigits(int p) {
        while (p < text.length() && text.charAt(p) >= '0' && text.charAt(p) <= '9')
            p++;
        return p;
    }

    private static boolean isNameStart(char c) {
        return Character.isAlphabetic(c) || c == '_';
    }

    private static boolean isNamePart(char c) {
        return Character.isAlphabetic(c) || Character.isDigit(c) || c == '_';
    }

    private static boolean endsDataWord(char c) {
        return Character.isWhitespace(c) || ";,:=[]()*'\"#".indexOf(c) >= 0;
    }

    /**
     * Makes the text from start to the read position the current token and reports it.
     */
    private TokenKind setToken(TokenKind k, int start, Object data) {
        kind = k;
        tokenPos = start;
        tokenData = data;
        if (tokenHandler != null)
            tokenHandler.token(k, start, pos - start);
        return k;
    }

    private void reportComment(int start, String comment) {
        if (tokenHandler == null)
            return;
        tokenHandler.token(COMMENT, start, comment.length());
        tokenHandler.comment(comment);
    }

    private DiagnosticException error(String message, int offset) {
        return new DiagnosticException(message, source, offset);
    }
}
