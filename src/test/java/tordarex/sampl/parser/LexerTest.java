/*
 * Runs the Lexer directly on string sources, mode by mode, as the parser does. A TokenHandler
 * records each token callback as "KIND start/length" and each comment callback as its text in
 * calls, which source clears for every new text. lex collects "KIND data" strings up to EOF. The
 * tests check longest-match operators, number and string shapes, comments and aliases, interned
 * identifiers, and the DATA, FILENAME and OPTION modes.
 */
package tordarex.sampl.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tordarex.sampl.DiagnosticException;
import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.ast.Suffix;
import tordarex.sampl.parser.Lexer.Mode;

/** The lexer driven directly, as the parser drives it, with the TokenHandler calls recorded. */
class LexerTest {
    final IdentifierTable ids = new IdentifierTable(true);
    final Lexer lexer = new Lexer(ids);
    /** token(kind, start, length) as "KIND start/length" (EOF left out), comment(text) as the text. */
    final List<String> calls = new ArrayList<>();

    LexerTest() {
        lexer.setTokenHandler(new TokenHandler() {
            public void token(TokenKind kind, int start, int length) {
                // EOF is left out so the recorded lists end with the last real token.
                if (kind != TokenKind.EOF)
                    calls.add(kind.name() + " " + start + "/" + length);
            }

            public void comment(String comment) {
                calls.add(comment);
            }
        });
    }

    void source(String text) {
        lexer.setSource(Source.newStringSource("t", text));
        calls.clear();
    }

    /** The next token in the mode as "KIND data". */
    String next(Mode mode) throws SAMPLException {
        return lexer.lex(mode).name() + " " + lexer.getTokenData();
    }

    /** All tokens of the text in one mode (at most 40, in case a lex makes no progress). */
    List<String> lex(Mode mode, String text) throws SAMPLException {
        source(text);
        List<String> out = new ArrayList<>();
        // Stops at 40 tokens so a lex that never reaches EOF ends the loop.
        for (String t = next(mode); !t.startsWith("EOF") && out.size() < 40; t = next(mode))
            out.add(t);
        return out;
    }

    @Test
    void operatorsTakeTheLongestMatch() throws Exception {
        // `<-` is LESS then MINUS, and only the exact `s.t.` is one token; `s.x` and `c.t.` split
        // into names and dots.
        assertEquals(List.of("IDENTIFIER a", "IMPLICATIONBOTH <==>", "IDENTIFIER b", "IMPLICATION ==>",
                "IMPLICATIONREV <==", "LESS_EQUAL <=", "LESS <", "MINUS -", "DOT_DOT ..", "COLON_EQUAL :=",
                "COLON :", "STAR_STAR **", "STAR *", "S_DOT_T_DOT s.t.", "IDENTIFIER s", "DOT .",
                "IDENTIFIER x", "IDENTIFIER c", "DOT .", "IDENTIFIER t", "DOT .", "LESS_LESS <<",
                "GREATER_GREATER >>", "EXCL_EQUAL !="),
                lex(Mode.DEFAULT, "a<==>b ==> <== <= <- .. := : ** * s.t. s.x c.t. << >> !="));
        // Start offsets are 0-based character offsets; `<==>` starts at 1 and spans 4.
        assertEquals(List.of("IDENTIFIER 0/1", "IMPLICATIONBOTH 1/4", "IDENTIFIER 5/1", "IMPLICATION 7/3",
                "IMPLICATIONREV 11/3", "LESS_EQUAL 15/2", "LESS 18/1", "MINUS 19/1"), calls.subList(0, 8));
    }

    @Test
    void numbersHaveTheAmplShape() throws Exception {
        // `1..10` gives 1 then `..`; an exponent letter with no digits after it (`2e`, `1d`,
        // `4E+`) ends the number; a DEFAULT-mode minus is never part of the number.
        assertEquals(List.of("NUMBER 1", "DOT_DOT ..", "NUMBER 10", "NUMBER 2.5e-3", "NUMBER .5", "NUMBER 1d3",
                "NUMBER 3.", "NUMBER 2", "IDENTIFIER e", "NUMBER 1", "IDENTIFIER d", "NUMBER 4", "IDENTIFIER E",
                "PLUS +", "IDENTIFIER a", "MINUS -", "NUMBER 1"),
                lex(Mode.DEFAULT, "1..10 2.5e-3 .5 1d3 3. 2e 1d 4E+ a-1"));
        // `2.5e-3` starts at offset 6 and spans 6 characters.
        assertEquals(List.of("NUMBER 0/1", "DOT_DOT 1/2", "NUMBER 3/2", "NUMBER 6/6"), calls.subList(0, 4));
    }

    @Test
    void stringsAndTheirErrors() throws Exception {
        // A doubled quote stands for one quote, the other quote character is literal, and `''` is
        // an empty string.
        assertEquals(List.of("STRING it's", "STRING say \"hi\"", "STRING a\"b", "STRING "),
                lex(Mode.DEFAULT, "'it''s' \"say \"\"hi\"\"\" 'a\"b' ''"));
        // The length covers both quotes and the doubled quote: 'it''s' is 7 characters.
        assertEquals("STRING 0/7", calls.get(0));
        // Four tokens (x ; y =) come before the unterminated string.
        source("x;\r\ny = 'abc\r\nz");
        for (int i = 0; i < 4; i++)
            next(Mode.DEFAULT);
        DiagnosticException e = assertThrows(DiagnosticException.class, () -> lexer.lex(Mode.DEFAULT));
        assertEquals(List.of("t", 2, 5), List.of(e.getSourceName(), e.getLineNumber(), e.getColumnNumber()));
        assertEquals("IDENTIFIER z", next(Mode.DEFAULT));
        // Offsets count the `\r` too: z is character 14.
        assertEquals(14, lexer.getTokenPosition());
    }

    @Test
    void commentsAreReportedWithTheirText() throws Exception {
        assertEquals(List.of("IDENTIFIER x", "IDENTIFIER y"), lex(Mode.DEFAULT, "x # one\n/* two\n */ y"));
        // A comment produces a COMMENT token call followed by a call with its text; the block
        // comment's length 10 includes its newline.
        assertEquals(List.of("IDENTIFIER 0/1", "COMMENT 2/5", "# one", "COMMENT 8/10", "/* two\n */",
                "IDENTIFIER 19/1"), calls);
        // An alias only in COMMENT mode, and only on the line of the ';'.
        source("p; # alias\n# later\nu;\n# next line\nr; # plain\ns");
        next(Mode.DEFAULT);
        next(Mode.DEFAULT);
        // In COMMENT mode a comment on the same line as the `;` becomes an alias token carrying
        // its text.
        assertEquals("COMMENTALIAS # alias", next(Mode.COMMENT));
        // `# later` is on a new line, so it is skipped as a plain comment and u comes next.
        assertEquals("IDENTIFIER u", next(Mode.COMMENT));
        next(Mode.DEFAULT);
        assertEquals("IDENTIFIER r", next(Mode.COMMENT));
        next(Mode.DEFAULT);
        assertEquals("IDENTIFIER s", next(Mode.DEFAULT));
        // Only the three plain comments reach comment(); the alias does not.
        assertEquals(List.of("# later", "# next line", "# plain"),
                calls.stream().filter(c -> c.startsWith("#")).toList());
    }

    @Test
    void namesAndKeywordsAreInterned() throws Exception {
        // Keywords match case-sensitively, so `Display` is a name.
        assertEquals(List.of("KW_display display", "IDENTIFIER Display", "IDENTIFIER Buy", "KW_tree tree",
                "KW_param param", "IDENTIFIER Buy"), lex(Mode.DEFAULT, "display Display Buy tree param Buy"));
        source("display Buy Buy");
        next(Mode.DEFAULT);
        assertSame(ids.getMap().get("display"), lexer.getIdentifier());
        next(Mode.DEFAULT);
        Identifier buy = lexer.getIdentifier();
        assertSame(ids.get("Buy"), buy);
        next(Mode.DEFAULT);
        // The created token carries the same interned identifier object.
        assertSame(buy, lexer.createToken().getIdentifier());
        buy.setDecl(Suffix.lb);
        // reset clears declarations but keeps the identifier objects, so the next source maps Buy
        // to the same one.
        ids.reset();
        assertNull(buy.getDecl());
        source("param Buy");
        assertEquals("KW_param param", next(Mode.DEFAULT));
        next(Mode.DEFAULT);
        assertSame(buy, lexer.getIdentifier());
    }

    @Test
    void dataModeWords() throws Exception {
        // DATA mode reads signs as part of numbers and turns most other words into strings.
        List<String> tokens = lex(Mode.DATA, "-1 +2.5 1.5d3 . - (tr) (a) default x-y 3a [a,*]:= b;");
        assertEquals(List.of("NUMBER -1", "NUMBER +2.5"), tokens.subList(0, 2));
        // `1.5d3` is checked through its value, 1500.
        assertEquals(1500.0, Double.parseDouble(tokens.get(2).substring("NUMBER ".length())));
        // A lone `.` or `-`, `default`, `x-y` and `3a` are strings; `(tr)` is one keyword token,
        // while `(a)` splits into three tokens.
        assertEquals(List.of("STRING .", "STRING -", "KW_tr (tr)", "LPAREN (", "STRING a", "RPAREN )",
                "STRING default", "STRING x-y", "STRING 3a", "LBRACKET [", "STRING a", "COMMA ,", "STAR *",
                "RBRACKET ]", "COLON_EQUAL :=", "STRING b", "SEMI ;"), tokens.subList(3, tokens.size()));
        // The sixth call is `(tr)` at offset 18, spanning 4.
        assertEquals("KW_tr 18/4", calls.get(5));
    }

    @Test
    void filenameAndOptionModes() throws Exception {
        // FILENAME mode keeps `/` and `-` inside one name, keeps the space of a quoted name, and
        // reads `table` as a string.
        assertEquals(List.of("STRING diet.run", "SEMI ;", "STRING out/x-1.txt", "STRING a b.txt", "SEMI ;",
                "STRING table", "STRING t", "SEMI ;"),
                lex(Mode.FILENAME, "diet.run; out/x-1.txt 'a b.txt'; table t;"));
        // OPTION mode keeps `1e-3` and `-5` as strings, splits a leading dot off `abc`, and reads
        // adjacent quoted strings as two tokens.
        assertEquals(List.of("STRING minos", "COMMA ,", "STRING 1e-3", "STRING -5", "DOT .", "STRING abc",
                "STRING q", "STRING r", "SEMI ;"),
                lex(Mode.OPTION, "minos, 1e-3 -5 .abc 'q'\"r\";"));
    }
}
