/*
 * Checks the semantic checker's verdicts on small models: the messages helper turns a model text
 * into its list of message strings, and each case compares that list with the expected messages,
 * in order. The cases cover set dimension and type rules, tuple shapes in indexing and `in` tests,
 * table and suffix declarations, and scenario-set constraints. The last case parses a main
 * document that includes a file from a temporary folder and checks how errors are grouped by
 * source.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tordarex.ParserFaultsTest.messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checker's rules that rest on the types, the table and suffix declarations and file sources. */
class SemaRulesTest {
    @Test
    void setsMatchByDimension() {
        // Undeclared dimension is accepted for a set of scalars, an empty set literal fits either
        // shape, and a `dimen 2` set takes pairs, so no message is expected.
        assertEquals(List.of(), messages("set S; let S := {1, 2}; let S := {};\n"
                + "set P dimen 2; let P := {(1, 2), (3, 4)};"));
        // S has no `dimen`, so it holds scalars and a literal of pairs does not fit it.
        assertEquals(List.of("Dimension mismatch"), messages("set S; let S := {(1, 2)};"));
        assertEquals(List.of("Type mismatch"), messages("set FOOD; param q := FOOD + 1;"));
    }

    @Test
    void tuplesMatchTheSetDimension() {
        String sets = "set A dimen 2; set B; param a symbolic; param b symbolic;\n";
        assertEquals(List.of(),
                messages(sets + "param p {(i,j) in A}; param t := if (a,b) in A then 1 else 0;"));
        // B has one dimension, so destructuring it into (i,j) gives the checker's expression
        // message, not a dimension message.
        assertEquals(List.of("Expected arithmetic or string expression"),
                messages(sets + "param q {(i,j) in B};"));
        assertEquals(List.of("Dimension mismatch"), messages(sets + "param r {(i,j,k) in A};"));
        // A plain scalar tested against the two-dimensional A is rejected because a pair is
        // required.
        assertEquals(List.of("Expected tuple"), messages(sets + "param t := if a in A then 1 else 0;"));
    }

    @Test
    void tableAndSuffixDeclarations() {
        // Valid forms: a table with a key set taken from a bracketed column, columns renamed with
        // `~`, and suffixes with IN, OUT and INOUT directions plus bounds or `symbolic`.
        assertEquals(List.of(), messages("set FOOD; param cost {FOOD}; param f_min {FOOD};\n"
                + "table Foods IN \"ODBC\" \"diet.xlsx\": FOOD <- [FOOD], cost, f_min ~ fmin;\n"
                + "suffix stage IN integer >= 0; suffix s OUT symbolic; suffix u INOUT <= 4;"));
        assertEquals(List.of("Suffix can't have indexing"), messages("set FOOD; suffix s {FOOD} IN;"));
        // One message for each invalid attribute, in source order, one per suffix.
        assertEquals(List.of("The attribute 'ordered' is invalid in this declaration",
                "The attribute 'default' is invalid in this declaration",
                "The attribute '=' is invalid in this declaration"),
                messages("suffix r IN ordered; suffix s OUT, default 3; suffix t IN, = 3;"));
    }

    @Test
    void scenarioRulesReportOnce() {
        String sets = "scenarioset SC; set I;\n";
        assertEquals(List.of("Stochastic constraint is not indexed over scenario set"),
                messages(sets + "var x; s.t. c: (x >= card(SC));"));
        assertEquals(List.of("x needs 2 subscripts, not 1"),
                messages(sets + "var x {I, SC}; s.t. c {s in SC}: x[1] >= 0;"));
    }

    @TempDir
    Path dir;

    @Test
    void includedFileErrorsGoToItsUri() throws Exception {
        Path inc = Files.writeString(dir.resolve("inc.mod"), "param x;\r\nvar y >= zz;\n");
        SimpleParser p = new SimpleParser();
        // `x` in the main text is declared only in the included file, so the main document should
        // get no entry.
        AMPLDoc main = new AMPLDoc("include \"inc.mod\";\nvar w >= x;\n", dir.resolve("m.mod").toUri());
        p.parse(main, List.of(main), null, dir.toString(), null);
        // Flattens each source's diagnostics into "line:column message" strings so the whole map
        // compares in one assertion.
        Map<String, List<String>> bySource = p.getErrorsBySource().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream()
                        .map(d -> d.getLineNumber() + ":" + d.getColumnNumber() + " " + d.getMessage())
                        .collect(Collectors.toList())));
        // Only the included file's URI appears, carrying the error raised inside it.
        assertEquals(Map.of(inc.toUri().toString(), List.of("2:10 'zz' is not declared")), bySource);
    }
}
