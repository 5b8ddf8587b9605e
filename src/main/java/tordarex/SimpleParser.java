/*
 * Runs the AMPL parser over a set of documents and keeps what the editor features read back:
 * declarations by name with the normalized path of their source, diagnostics, the identifier table
 * and the file names of sources seen. Each parse clears symbols and errors, rebuilds the
 * identifier table, semantic analyzer and parser, and sets the include directory. It then parses
 * the documents listed before the current one, then the current one. On the normal path a nested
 * consumer records source switches and declarations. A formatting run plugs in another consumer
 * instead and leaves the previous consumer's source lists in place.
 */
package tordarex;

import tordarex.sampl.Diagnostic;
import tordarex.sampl.DiagnosticHandler;
import tordarex.sampl.Source;
import tordarex.sampl.ast.BasicStmt;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.Stmt;
import tordarex.sampl.ast.StringLiteral;
import tordarex.sampl.parser.IdentifierTable;
import tordarex.sampl.parser.Parser;
import tordarex.sampl.parser.TokenHandler;
import tordarex.sampl.sema.ASTConsumer;
import tordarex.sampl.sema.IncludeDirProvider;
import tordarex.sampl.sema.Sema;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SimpleParser  {
    /**
     * Replaced on every parse, so read it after the parse has finished.
     */
    IdentifierTable idTable;
    public String getParsedSourceWithName(String name) {
        return consumer.getParsedSourceWithName(name); // may return null
    }

    public class MyASTConsumer implements ASTConsumer {
        Source current = null;
        String currentSourceStringRep;

        /**
         * Bare file names of the sources switched to, kept parallel to sourcesFullPath. Lookups go
         * by file name, so the first source recorded with that name is the one found.
         */
        List<String> sources = new ArrayList<>();
        List<String> sourcesFullPath = new ArrayList<>();

        public String extractFileName(String input) {
            if (input == null) // no word under the cursor
                return null;
            try {
                if(input.startsWith("file:/")) {
                    URI uri = URI.create(input);
                    return Paths.get(uri).getFileName().toString();
                } else {
                    return Paths.get(input).getFileName().toString();
                }
            } catch(Exception e) {
                int lastSlash = input.lastIndexOf('/');
                return lastSlash >= 0 ? input.substring(lastSlash + 1) : input;
            }
        }


        public boolean alreadyParsed(String input) {
            return sources.contains(extractFileName(input));
        }

        /**
         * Maps a file name, or any path ending in one, to the full source name recorded first
         * under that name; returns null when nothing matches.
         */
        public String getParsedSourceWithName(String name) {
            int i = sources.indexOf(extractFileName(name));
            if (i >= 0)
                return sourcesFullPath.get(i);
            return null;
        }


        @Override
        public void onSourceSwitch(Source s) {
            // Later declarations are tagged with the normalized path, the same form
            // getCurrentDocumentSymbols compares against.
            // The two lists grow together, so a name and its full path keep the same index.
            String sn = extractFileName(s.getName());
            if (!sourcesFullPath.contains(s.getName())) {
                sourcesFullPath.add(s.getName());
                sources.add(sn);
            }
            this.current = s;
            currentSourceStringRep = Util.normalizeDocPath(s.getName());

            Util.log("Changed source to " + s.getName());
        }

        /**
         * Invalid declarations, and those with no name (check), are dropped; a later declaration
         * with the same name replaces the earlier one, across files too.
         */
        @Override
        public void onDecl(Decl d) {
            MyDecl md = new MyDecl();
            md.doc = currentSourceStringRep;
            md.decl = d;
            if(md.decl.isValid() && d.getName() != null)
                declaredSymbols.put(d.getName(), md);
        }



        @Override
        public void onTopLevelStmt(Stmt s) {
            if (!(s instanceof BasicStmt))
                return;
            BasicStmt bs = (BasicStmt) s;
            if (bs.getKind() != BasicStmt.Kind.INCLUDE)
                return;
            if (!(bs.getFilename() instanceof StringLiteral))
                return;
            String name = ((StringLiteral) bs.getFilename()).getValue();
            int start = bs.getStart();
            int end = bs.getEnd();
        }

        /**
         * The data-section callbacks keep nothing; only source switches and declarations are
         * recorded.
         */
        @Override
        public void onSourcesEnd() {

        }

        @Override
        public void onDataStart(SetDecl decl, Object key) {

        }

        @Override
        public void onDataStart(ParameterDecl[] decls) {

        }

        @Override
        public void onKey(Object key) {

        }

        @Override
        public void onData(Object value) {

        }

        @Override
        public void onDefaultData(Object value) {

        }

        @Override
        public void onData(Object key, Object value, int index) {

        }

        SimpleParser p;

        public MyASTConsumer(SimpleParser p){
            this.p = p;
        }

    }

    /**
     * Pairs a declaration with the normalized path of the source it came from.
     */
    class MyDecl {
        public Decl decl;
        public String doc;

        public String toString(){
            if (decl == null)
                return "No declaration";
            return decl.toString();
        }

    }

    /**
     * Returns the consumer's live list, so it changes with later source switches.
     */
    public List<String> knownFiles(){
        return consumer.sources;
    }

    public IdentifierTable getIdTable() {
        return idTable;
    }


    public Map<String, MyDecl> getDeclaredSymbols() {
        return declaredSymbols;
    }

    public List<Diagnostic> getErrors(){
        return errors;
    }

    /**
     * Groups diagnostics by their source name and keeps their order within each group; a null
     * source name gets its own null key.
     */
    public Map<String, List<Diagnostic>> getErrorsBySource() {
        Map<String, List<Diagnostic>> res = new HashMap<>();
        for (Diagnostic d : errors) {
            String src = d.getSourceName();
            if (res.containsKey(src)) {
                res.get(src).add(d);
            } else {
                List<Diagnostic> newList = new ArrayList<>();
                newList.add(d);
                res.put(src, newList);
            }
        }
        return res;
    }

    public void parse(AMPLDoc current, Collection<AMPLDoc> docs, TokenHandler tokenHandler, String currentDir, ASTConsumer astConsumer) {
        // Clearing first makes each result reflect only this run. The include directory is set
        // after the components are built because the provider is created anew with them.
        clearState();
        if (astConsumer == null)
            initializeComponents();
        else
            initializeComponentsForFormatting(astConsumer);
        setCurrentDir(currentDir);
        // Documents before current are parsed first, into the same identifier table and symbol map
        // the current file's run then uses.
        parsePreFiles(current, docs);
        if (current != null)
            parseCurrentFile(current, tokenHandler, astConsumer);
    }

    private void clearState() {
        declaredSymbols.clear();
        errors.clear();
    }

    class MyDiag implements DiagnosticHandler {
        public void diagnostic(Diagnostic d) {
            // Collects into the shared errors list, which is cleared at the start of each parse.
            errors.add(d);
        }
    }

    class MyIncludeDirProvider implements IncludeDirProvider {
        String dir_;

        public void SetCurrentDir(String dir) {
            dir_ = dir;
        }

        @Override
        public String getIncludes() {
            // Null until setCurrentDir has been given a directory.
            return dir_;
        }
    }

    public void setCurrentDir(String dir) {
        mip.SetCurrentDir(dir);
    }

    private void initializeComponents() {
        mip = new MyIncludeDirProvider();
        consumer = new MyASTConsumer(this);
        MyDiag diagHandler = new MyDiag();
        idTable = new IdentifierTable(true);
        sema = new Sema(diagHandler, consumer, idTable, mip);
        parser = new Parser(sema, idTable, diagHandler);
    }

    /**
     * Builds the same chain as initializeComponents but with the caller's consumer; the consumer
     * field keeps its old value, so file-name lookups still reflect the last normal parse.
     */
    void initializeComponentsForFormatting(ASTConsumer c) {
        mip = new MyIncludeDirProvider();
        MyDiag diagHandler = new MyDiag();
        idTable = new IdentifierTable(true);
        sema = new Sema(diagHandler, c, idTable, mip);
        parser = new Parser(sema, idTable, diagHandler);
    }

    private void parsePreFiles(AMPLDoc current, Collection<AMPLDoc> docs) {
        for (AMPLDoc doc : getPreFiles(current, docs)) {
            try {
                // A pre-file that throws is skipped without a message, and the remaining ones are
                // still parsed.
                parser.parse(Source.newStringSource(doc.uri().toString(), doc.contents), isDatFile(doc));
            } catch (Exception e) {
            }
        }
    }


    private void parseCurrentFile(AMPLDoc current, TokenHandler tokenHandler, ASTConsumer alternativeASTConsumer) {
        try {
            // The token handler is attached only here, after the pre-files are parsed; a
            // MyTokenizer is also told which document it reads.
            if (tokenHandler != null) {
                if (tokenHandler instanceof MyTokenizer)
                    ((MyTokenizer) tokenHandler).setSource(current);
                parser.setTokenHandler(tokenHandler);
            }
            if ((alternativeASTConsumer == null) && consumer != null) {
                // If a pre-file's run already switched to a source with this file name, the
                // current file is not parsed again and its declarations come from that earlier
                // run.
                if (!consumer.alreadyParsed(current.uri().toString())) {
                    parser.parse(Source.newStringSource(current.uri().toString(), current.contents), isDatFile(current));
                }
            } else {
                parser.parse(Source.newStringSource(current.uri().toString(), current.contents), isDatFile(current));
            }
        } catch (Exception e) {
            Util.log("Exception in parseCurrrentFile\n" + e.getMessage());
        }
    }

    public List<AMPLDoc> getPreFiles(AMPLDoc current, Collection<AMPLDoc> docs) {
        List<AMPLDoc> preFiles = new ArrayList<>();
        // With docs a, b, c and current b the result is [a]. If current is not among docs, all of
        // them are returned; null or empty input gives an empty list.
        if (docs == null || docs.isEmpty() || current == null) {
            return preFiles;
        }

        for(AMPLDoc doc : docs) {
            if(current.uri().equals(doc.uri()))
                break;
            preFiles.add(doc);
        }

        return preFiles;
    }

    private boolean isDatFile(AMPLDoc doc) {
        // The check ignores case, so data.DAT counts; the result is the flag passed to the parser
        // with each source.
        return doc.uri().toString().toLowerCase().endsWith(".dat");
    }



    /**
     * Keyed by declaration name; cleared at each parse and filled by the consumer's onDecl.
     */
    HashMap<String, MyDecl> declaredSymbols = new HashMap<>();
    ArrayList<Diagnostic> errors = new ArrayList<>();
    Sema sema;
    MyIncludeDirProvider mip;
    MyASTConsumer consumer;
    Parser parser;

}
