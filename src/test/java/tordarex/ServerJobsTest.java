package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentDiagnosticParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceSymbolParams;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

/** The language-server jobs, each through the started server as an editor drives it. */
class ServerJobsTest {
    /**
     * Four lines (0 to 3) that declare FOOD, cost and Buy; tests append to it and refer to names
     * it declares.
     */
    static final String MODEL = "set FOOD;\n"
            + "param cost {FOOD} > 0;\n"
            + "var Buy {j in FOOD} >= 0;\n"
            + "minimize Total: sum {j in FOOD} cost[j] * Buy[j];\n";

    @TempDir
    Path dir;
    ServerProcess sp;
    TextDocumentService docs;

    @BeforeEach
    void start() throws Exception {
        sp = ServerProcess.initialized();
        docs = sp.server.getTextDocumentService();
    }

    @AfterEach
    void stop() {
        sp.close();
    }

    /**
     * Returns the file URI string, which is the key the server uses for the document; the text on
     * disk can differ from the text later opened in the editor.
     */
    String write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toUri().toString();
    }

    void open(String uri, String text) {
        // Always version 1 and language id "ampl"; later edits in tests use versions 2 and 3.
        docs.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "ampl", 1, text)));
    }

    void configure(String json) {
        // The JSON is parsed into a tree because the settings are sent as untyped JSON.
        sp.server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(
                com.google.gson.JsonParser.parseString(json)));
    }

    static TextDocumentIdentifier id(String uri) {
        return new TextDocumentIdentifier(uri);
    }

    @Test
    void publishesDiagnosticsOnTheLineAndClearsThemWhenFixed() throws Exception {
        String uri = write("m.mod", MODEL);
        String bad = MODEL + "param p >= ;\n";
        open(uri, bad);
        // Skips empty lists, so this waits for the first non-empty report for uri.
        PublishDiagnosticsParams p = sp.nextDiagnostics(uri, false);
        assertNotNull(p);
        assertEquals(1, p.getDiagnostics().size());
        var range = p.getDiagnostics().get(0).getRange();
        // The bad `param p >= ;` is the fifth line, index 4, and both ends of the range stay on
        // it.
        assertEquals(4, range.getStart().getLine());
        assertEquals(4, range.getEnd().getLine());

        // One change event with no range replaces the whole text, here with the error-free model.
        docs.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2),
                List.of(new TextDocumentContentChangeEvent(MODEL))));
        docs.didSave(new DidSaveTextDocumentParams(id(uri)));
        // Waits for a request's answer before draining the queue, relying on the server to have
        // published for the earlier change and save by then.
        ServerProcess.get(docs.documentSymbol(new DocumentSymbolParams(id(uri))));
        PublishDiagnosticsParams last = null;
        // Drains everything queued and keeps only the latest report for this file.
        for (PublishDiagnosticsParams q; (q = sp.diagnostics.poll()) != null; )
            if (q.getUri().equals(uri))
                last = q;
        // The fix must be followed by an empty report, which clears the editor's marker.
        assertTrue(last != null && last.getDiagnostics().isEmpty());
    }

    @Test
    void pullDiagnostics() throws Exception {
        String uri = write("m.mod", "param p >= ;\n");
        open(uri, "param p >= ;\n");
        // Pull model: the client asks for diagnostics; the left side of the answer is the full
        // report.
        var report = ServerProcess.get(docs.diagnostic(new DocumentDiagnosticParams(id(uri))));
        assertEquals(1, report.getLeft().getItems().size());
    }

    @Test
    void disabledDiagnosticsByInitializationOption() throws Exception {
        // Its own process, not initialized(), so initialize can carry the option.
        try (ServerProcess off = new ServerProcess()) {
            InitializeParams init = new InitializeParams();
            JsonObject options = new JsonObject();
            options.addProperty("diagnosticsEnabled", false);
            init.setInitializationOptions(options);
            ServerProcess.get(off.server.initialize(init));
            String uri = write("m.mod", "param p >= ;\n");
            off.server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                    new TextDocumentItem(uri, "ampl", 1, "param p >= ;\n")));
            var report = ServerProcess.get(off.server.getTextDocumentService().diagnostic(
                    new DocumentDiagnosticParams(id(uri))));
            assertTrue(report.getLeft().getItems().isEmpty());
            // allMatch is also true when nothing was published at all.
            assertTrue(off.diagnostics.stream().allMatch(d -> d.getDiagnostics().isEmpty()));
        }
    }

    @Test
    void configurationChangeSetsSeverityAndSkipsMissingFiles() throws Exception {
        String model = write("m.mod", MODEL);
        configure("{\"ampl\":{\"filesToParse\":[\"" + dir.resolve("missing.mod") + "\",\""
                + dir.resolve("m.mod") + "\"],\"diagnosticSeverity\":\"Error\"}}");
        String data = "set FOOD := bread milk;\nparam cost := bread 2 milk 3;\nparam nope := 1;\n";
        String uri = write("d.dat", data);
        open(uri, data);
        PublishDiagnosticsParams p = sp.nextDiagnostics(uri, false);
        assertEquals(1, p.getDiagnostics().size());
        assertEquals(2, p.getDiagnostics().get(0).getRange().getStart().getLine());
        assertEquals(DiagnosticSeverity.Error, p.getDiagnostics().get(0).getSeverity());
        assertFalse(model.isEmpty());
    }

    @Test
    void completionInTheRequestedDocumentAndOnTheLastLine() throws Exception {
        String text = MODEL + "s.t. c: Bu\n";
        String uri = write("m.mod", text);
        open(uri, text);
        open(write("other.mod", "var Buy;\n"), "var Buy;\n");
        assertEquals(List.of("Buy"), completion(uri, 4, 10));
        assertTrue(completion(uri, 5, 0).isEmpty());
    }

    @Test
    void anEditMakesItsDocumentTheActiveOne() throws Exception {
        String model = "set ORIG;\nset DEST;\nparam supply {ORIG};\nparam cost {ORIG, DEST};\n"
                + "var Trans {ORIG, DEST} >= 0;\ns.t. S {i in ORIG}: sum {j in DEST} Trans[i,j] = supply[i];\n";
        String mod = write("trans.mod", model);
        String run = write("trans.run", "model trans.mod;\ndisplay Trans;\n");
        open(mod, model);
        open(run, "model trans.mod;\ndisplay Trans;\n");
        var help = ServerProcess.get(docs.signatureHelp(new SignatureHelpParams(id(mod), new Position(5, 42))));
        assertEquals("{ORIG, DEST}", help.getSignatures().get(0).getLabel());
        docs.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(mod, 2),
                List.of(new TextDocumentContentChangeEvent(model + "s.t. Extra: Tr"))));
        assertEquals(List.of("Trans[,]"), completion(mod, 6, 14));
        assertTrue(completion(run, 1, 3).contains("display"));
        // Formatting the run file puts quotes around the model file name.
        String text = ServerProcess.get(docs.formatting(new DocumentFormattingParams(id(run),
                new FormattingOptions(4, true)))).get(0).getNewText();
        assertEquals("model \"trans.mod\";\ndisplay Trans;\n", text);
        // Misspells `supply` so that saving the model publishes an undeclared-name error.
        docs.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(mod, 3),
                List.of(new TextDocumentContentChangeEvent(model.replace("= supply", "= suply")))));
        docs.didSave(new DidSaveTextDocumentParams(id(mod)));
        assertEquals("'suply' is not declared", sp.nextDiagnostics(mod, false).getDiagnostics().get(0).getMessage());
    }

    List<String> completion(String uri, int line, int character) throws Exception {
        // The left side of the answer is a plain item list; insert texts are compared, not labels.
        return ServerProcess.get(docs.completion(new CompletionParams(id(uri), new Position(line, character))))
                .getLeft().stream().map(CompletionItem::getInsertText).collect(Collectors.toList());
    }

    @Test
    void hoverShowsDeclarationsAndHelp() throws Exception {
        String text = MODEL + "display Buy;\n";
        String uri = write("m.run", text);
        open(uri, text);
        var decl = ServerProcess.get(docs.hover(new HoverParams(id(uri), new Position(2, 5))));
        assertTrue(decl.getContents().getLeft().get(0).getLeft().contains("var Buy{j in FOOD} >= 0;"));
        var help = ServerProcess.get(docs.hover(new HoverParams(id(uri), new Position(4, 2))));
        assertTrue(help.getContents().getLeft().get(0).getLeft().contains("display <entity>"));
    }

    @Test
    void signatureHelpShowsTheIndexing() throws Exception {
        String text = MODEL + "s.t. c: Buy[\ns.t. d: Nope[\n\n";
        String uri = write("m.mod", text);
        open(uri, text);
        var help = ServerProcess.get(docs.signatureHelp(new SignatureHelpParams(id(uri), new Position(4, 12))));
        assertEquals("{j in FOOD}", help.getSignatures().get(0).getLabel());
        assertNull(ServerProcess.get(docs.signatureHelp(new SignatureHelpParams(id(uri), new Position(0, 3)))));
        assertNull(ServerProcess.get(docs.signatureHelp(new SignatureHelpParams(id(uri), new Position(5, 13)))));
        // No name before the cursor: a blank line.
        assertNull(ServerProcess.get(docs.signatureHelp(new SignatureHelpParams(id(uri), new Position(6, 0)))));
    }

    @Test
    void definitionInOpenDocumentFilesToParseAndIncludes() throws Exception {
        write("inc.mod", "param n;\n");
        write("base.mod", "set FOOD;\n");
        // Two files of one name in other folders come first.
        Files.createDirectories(dir.resolve("a"));
        Files.createDirectories(dir.resolve("b"));
        write("a/x.mod", "param xa;\n");
        write("b/x.mod", "param xb;\n");
        // A top-level filesToParse list, with no "ampl" wrapper.
        configure("{\"filesToParse\":[\"" + dir.resolve("a/x.mod") + "\",\"" + dir.resolve("b/x.mod") + "\",\""
                + dir.resolve("base.mod") + "\"]}");
        // Only open in the editor, not on disk
        String uri = dir.resolve("unsaved.mod").toUri().toString();
        String text = "include inc.mod;\nparam cost {FOOD};\nparam c2 := cost[1] + n;\n";
        open(uri, text);
        Location own = definition(uri, 2, 13);
        assertEquals(uri, own.getUri());
        assertEquals(1, own.getRange().getStart().getLine());
        assertEquals(dir.resolve("base.mod").toUri().toString(), definition(uri, 1, 14).getUri());
        assertEquals(dir.resolve("inc.mod").toUri().toString(), definition(uri, 0, 10).getUri());
        assertNull(ServerProcess.get(docs.definition(new DefinitionParams(id(uri), new Position(0, 2)))));
        assertNull(ServerProcess.get(docs.definition(new DefinitionParams(id(uri), new Position(0, 7)))));
    }

    @Test
    void definitionAndWorkspaceSymbolsInAFolderWithASpace() throws Exception {
        Files.createDirectory(dir.resolve("run dir"));
        String model = "set I; param a{I}; var x{I}; s.t. c{i in I}: x[i] <= a[i];\n";
        // The space is percent-encoded in the URI, and both sides of each comparison go through
        // toUri.
        String uri = write("run dir/m.mod", model);
        String run = write("run dir/r.run", "model m.mod; display x;\n");
        open(uri, model);
        // Character 53 is the `a` in `a[i]`; the returned range starts at `param` (character 7),
        // the start of the declaration, not at the name (character 13).
        Location a = definition(uri, 0, 53);
        assertEquals(uri, a.getUri());
        assertEquals(7, a.getRange().getStart().getCharacter());
        // An empty query lists every symbol; the right side holds WorkspaceSymbol entries.
        var ws = ServerProcess.get(sp.server.getWorkspaceService().symbol(new WorkspaceSymbolParams("")));
        assertEquals(List.of("I", "a", "c", "x"), ws.getRight().stream().map(s -> s.getName()).sorted()
                .collect(Collectors.toList()));
        open(run, "model m.mod; display x;\n");
        // Character 21 is `x` in the run file; `model m.mod` resolves in the spaced folder, and
        // the range starts at `var` (character 19).
        Location x = definition(run, 0, 21);
        assertEquals(uri, x.getUri());
        assertEquals(19, x.getRange().getStart().getCharacter());
    }

    Location definition(String uri, int line, int character) throws Exception {
        return ServerProcess.get(docs.definition(new DefinitionParams(id(uri), new Position(line, character))))
                .getLeft().get(0);
    }

    @Test
    void documentAndWorkspaceSymbols() throws Exception {
        String base = write("base.mod", "set FOOD;\nparam cost {FOOD};\n");
        configure("{\"filesToParse\":[\"" + dir.resolve("base.mod") + "\"]}");
        // A check has no name and is not a symbol.
        String text = "var Buy {FOOD};\ncheck: card(FOOD) > 0;\n";
        String uri = write("m.mod", text);
        open(uri, text);
        assertEquals(List.of("Buy"), symbols(uri));
        assertEquals(List.of("FOOD", "cost"), symbols(base));
        var ws = ServerProcess.get(sp.server.getWorkspaceService().symbol(new WorkspaceSymbolParams("")));
        // toMap throws on a repeated name, so each symbol must be listed exactly once.
        Map<String, String> where = ws.getRight().stream().collect(Collectors.toMap(
                s -> s.getName(), s -> s.getLocation().getLeft().getUri()));
        // Symbols come both from the configured file and from the open document, each with its own
        // file's URI.
        assertEquals(Map.of("FOOD", base, "cost", base, "Buy", uri), where);
    }

    List<String> symbols(String uri) throws Exception {
        // Each entry is read as a DocumentSymbol (right side), and names are sorted so the order
        // of the answer does not matter.
        return ServerProcess.get(docs.documentSymbol(new DocumentSymbolParams(id(uri)))).stream()
                .map(e -> e.getRight().getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void semanticTokensMarkVariables() throws Exception {
        String text = "var x;\nparam p;\n";
        String uri = write("m.mod", text);
        open(uri, text);
        // LSP encodes each token as five integers: line delta, start delta (absolute when the line
        // changes), length, type index, modifier bits.
        List<Integer> data = ServerProcess.get(docs.semanticTokensFull(new SemanticTokensParams(id(uri)))).getData();
        // x at (0,4), length 1, legend index 0 ("variable"); p unstyled
        assertEquals(List.of(0, 4, 1, 0, 0, 1, 6, 1, -1, 0), data);
    }
}
