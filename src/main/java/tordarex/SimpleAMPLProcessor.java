/*
 * Wraps a SimpleParser run over AMPL documents and turns what it leaves behind into editor
 * features: diagnostics, completion, hover text, symbol lists, definition locations, semantic
 * tokens and formatted text. Parse has to run before the queries, because they all read the
 * declared-symbol map and the identifier table from the last parse. Format replaces both with a
 * formatting pass. Completion works in two steps that share lastWordLength:
 * populateWithStartString records the prefix length and collects matches, then
 * getCompletionProposal uses that length to compute the range to replace.
 */
package tordarex;

import tordarex.sampl.Diagnostic;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Function;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.parser.Identifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class for parsing the sources and generating completion proposals
 *
 */

public class SimpleAMPLProcessor {
    /**
     * Token handler for normal parses; it is cleared before each Parse and later fed the declared
     * symbols to produce token lists.
     */
    MyTokenizer th;
    MyFormatter fm;

    SimpleParser parser;
    /**
     * Length of the prefix last passed to populateWithStartString; getCompletionProposal subtracts
     * it from the cursor offset, so a prefix of length 3 at offset 20 replaces the range starting
     * at 17 with length 3.
     */
    int lastWordLength;
    /**
     * Extra plain strings, such as file names, offered in completion and hover alongside parsed
     * identifiers; in the proposal maps they are paired with a null Identifier.
     */
    Collection<String> additionalProposals;
    /**
     * Directory handed to the parser's include provider on each parse; it is null until
     * setCurrentDir is called.
     */
    String currentDir;


    /**
     * A span in a document; the Decl constructor copies the declaration's start and end offsets.
     */
    public class MyDefinitionLocation{
        public String doc;
        public int start;
        public int end;

        public MyDefinitionLocation(String doc, int start, int end){
            this.doc = doc;
            this.start = start;
            this.end = end;
        }
        public MyDefinitionLocation(String doc, Decl dec){
            this.doc = doc;
            this.start = dec.getStart();
            this.end = dec.getEnd();
        }

        public String toString(){
            if (doc == null){
                return "No document";
            }
            return String.format("%s:%d-%d", doc, start, end);
        }
    }
    /**
     * Plain data for one completion item; cursorPosition counts from the start of
     * replacementString.
     */
    public class MyCompletionProposal {
        public String replacementString ;
        public int replacementOffset;
        public int replacementLength;
        public int cursorPosition;
        public String displayString;
        public String additionalProposalInfo;
        public Referable entity;

        public MyCompletionProposal(String replacementString, int replacementOffset, int replacementLength, int cursorPosition,
                                    String displayString, String additionalProposalInfo, Referable entity){
            this.replacementString = replacementString;
            this.replacementOffset = replacementOffset;
            this.replacementLength = replacementLength;
            this.cursorPosition = cursorPosition;
            this.displayString = displayString;
            this.additionalProposalInfo = additionalProposalInfo;
            this.entity = entity;
        }
    }

    public class MyHoverProposal {
        public String text;
        public MyHoverProposal(String t){
            this.text = t;
        }
    }

    public class MySymbol{
        public String name;
        public String dec;
        public MyDefinitionLocation location;
        public Decl type;

        /**
         * Leaves dec and type null; only the Decl constructor fills them.
         */
        public MySymbol(String name, MyDefinitionLocation loc) {
            this.name = name;
            this.location = loc;
        }
        public MySymbol(Decl dec, String doc){
            name = dec.getName();
            location = new MyDefinitionLocation(doc, dec);
            type = dec;
            this.dec = dec.toString();
        }

    }



    /**
     * Each component is created once and reused across calls, while SimpleParser rebuilds its own
     * internals on every parse.
     */
    SimpleAMPLProcessor(){
        additionalProposals = new ArrayList<>();
        parser = new SimpleParser();
        th = new MyTokenizer();
        fm = new MyFormatter(this);
    }



    public List<Diagnostic> getErrors(){
        if (parser !=null)
            return parser.getErrors();
        return new ArrayList<>();
    }

    public Map<String, List<Diagnostic>> getErrorsBySource() {
        if (parser != null)
            return parser.getErrorsBySource();
        return new HashMap<>();
    }

    public void Parse(AMPLDoc current){
        this.Parse(current, null);
    }

    /**
     * Documents listed in src before current are parsed first, into the same symbol map. Clearing
     * th first keeps tokens from a previous parse out of the new list.
     */
    public void Parse(AMPLDoc current, Collection<AMPLDoc> src){
        th.clear();
        parser.parse(current, src, th, currentDir, null);
    }

    /**
     * Parses with the formatter as AST consumer and the formatter's tokenizer; th and its tokens
     * stay as they were. additionalProposals is reset, so file names must be set again after
     * formatting.
     */
    public String Format(AMPLDoc current, Collection<AMPLDoc> src) {
        additionalProposals = new ArrayList<>();
        // Sets the formatter up as AST consumer before its tokenizer and text are reset;
        // parser.parse repeats this setup because fm is passed as its consumer.
        parser.initializeComponentsForFormatting(fm);
        MyTokenizer ft = fm.tokenizer();
        ft.clear();
        fm.clearText();
        fm.setCurrentDoc(current);
        parser.parse(current, src, ft, currentDir, fm);
        return fm.getFormattedText();
    }

    public void setAdditionalProposals(Collection<String> additionalProposals){
        this.additionalProposals = additionalProposals;
    }

    /**
     * The prefix itself is excluded, so typing a full name offers only longer names that start
     * with it.
     */
    public List<MyCompletionProposal> getCompletionProposals(String beginningWith, int offset){
        Map<String, Identifier> map = populateWithStartString(beginningWith, false);
        return getProposals(offset, map);

    }

    /**
     * Looks the name up among the declarations of the last parse; returns null when no valid
     * declaration used that name.
     */
    public MySymbol getSymbol(String name){
        SimpleParser.MyDecl e = parser.getDeclaredSymbols().get(name);
            if (e == null)
                return null;
            return new MySymbol(e.decl, e.doc);
    }
    public List<MySymbol> getCurrentDocumentSymbols(String currentDocURI){
        // Normalizing lets a file URI match the stored paths, for example a percent-escaped URI
        // and its decoded path.
        currentDocURI= Util.normalizeDocPath(currentDocURI);
            ArrayList<MySymbol> l = new ArrayList<>();
            for (SimpleParser.MyDecl e : parser.getDeclaredSymbols().values()){
                if (e.doc.equals(currentDocURI))
                l.add(new MySymbol(e.decl, e.doc));
            }
            return l;
    }

    public List<MySymbol> getAllSymbols(){
        ArrayList<MySymbol> l = new ArrayList<>();
        for (SimpleParser.MyDecl e : parser.getDeclaredSymbols().values()){
            l.add(new MySymbol(e.decl, e.doc));
        }
        return l;
    }

    /**
     * Falls back to file names: a word naming an already parsed source, such as an include target,
     * resolves to the start of that file, with start and end both 0.
     */
    public MyDefinitionLocation getDefinitionLocation(String word){
            SimpleParser.MyDecl dec = parser.getDeclaredSymbols().get(word);
            if (dec == null) {
                if (parser.getParsedSourceWithName(word) != null)
                    return new MyDefinitionLocation(parser.getParsedSourceWithName(word), 0, 0);
                return null;
            }
            return new MyDefinitionLocation(dec.doc, dec.decl.getStart(), dec.decl.getEnd());
    }

    public List<MyHoverProposal> getHoverProposals(String word){
        Map<String, Identifier> map = new HashMap<>();
        // get identifier
        Identifier id = parser.idTable.getMap().get(word);
        if (id != null)
            map.put(id.toString(), id);
        // get additional proposals
        for (String name : additionalProposals){
            if (name.equals(word))
                map.put(name, null);
        }
        ArrayList<MyHoverProposal> hovers = new ArrayList<>(map.size());
        for(Map.Entry<String, Identifier> e : map.entrySet()){
            // Declarations other than functions show their formatted declaration. Functions and
            // bare names show HelpProvider lines, one hover per line, or just the name when there
            // is no help.
            if(e.getValue() != null && (e.getValue().getDecl() != null)) {
                if(!(e.getValue().getDecl() instanceof Function)) {
                    hovers.add(new MyHoverProposal(getDisplayString(e.getValue())));
                } else {
                    List<String> s = HelpProvider.getHelp(e.getKey());
                    if (s != null)
                        s.forEach(hoverText -> hovers.add(new MyHoverProposal(hoverText)));
                    else
                        hovers.add(new MyHoverProposal(e.getKey()));
                }
            } else {
                List<String> s = HelpProvider.getHelp(e.getKey());
                if (s != null)
                    s.forEach(hoverText -> hovers.add(new MyHoverProposal(hoverText)));
                else
                    hovers.add(new MyHoverProposal(e.getKey()));
            }
        }
        return hovers;
    }


    /**
     * Makes one proposal per map entry; the list follows HashMap iteration order.
     */
    private List<MyCompletionProposal> getProposals(int offset, Map<String, Identifier> map) {
        ArrayList<MyCompletionProposal> completions = new ArrayList<>(map.size());
        for(Map.Entry<String, Identifier> e : map.entrySet()) {
            completions.add(getCompletionProposal(e.getKey(), e.getValue(), offset));
        }
        return completions;
    }

    /**
     * A null or empty prefix returns an empty map and leaves lastWordLength at its previous value.
     * Entries are keyed by text, so an additional string added after the identifiers overwrites an
     * identifier with the same text with null, and that entry then completes as a file.
     */
    private Map<String, Identifier> populateWithStartString(String beginningWith, boolean includeCurrentWord) {
        Map<String, Identifier> map = new HashMap<>();
        if(beginningWith == null || beginningWith.isEmpty())
            return map;
        lastWordLength = beginningWith.length();

        // populate the map with identifiers
        for(Identifier id : parser.idTable.getMap().values()) {
            if(id.toString().startsWith(beginningWith)
                    && (includeCurrentWord || !id.toString().equals(beginningWith))) {
                map.put(id.toString(), id);
            }
        }
        // Now we'll populate it with the predefined strings that may be e.g. filenames
        for (String name : additionalProposals){
            if (name.startsWith(beginningWith) && (includeCurrentWord || !name.equals(beginningWith)) ) {
                map.put(name, null);
            }
        }
        return map;
    }

    private MyCompletionProposal getCompletionProposal(String name, Identifier id, int offset) {
        if(id != null) {
            StringBuilder s = new StringBuilder(id.toString());
            int length = s.length();
            // An indexed declaration gets a bracket with one comma per extra index part, and the
            // cursor goes just after the opening bracket: a name x with two parts becomes x[,]
            // with the cursor at 2.
            if ((id.getDecl() != null) && (id.getDecl().getIndexing() != null)) {
                s.append("[");
                for (int i = 1; i < id.getDecl().getIndexing().getNumParts(); i++)
                    s.append(",");
                s.append("]");
                length = length + 1;
            }
            return new MyCompletionProposal(s.toString(),
                    offset - lastWordLength,
                    lastWordLength,
                    length,
                    getDisplayString(id), null, id.getDecl());
        } else {
            // Entries without an Identifier are additional strings and are inserted quoted, so
            // data.dat becomes 'data.dat', with the cursor after the closing quote.
            String nameWithQuotes = String.format("'%s'", name);
            int length = nameWithQuotes.length();
            return new MyCompletionProposal(
                    nameWithQuotes,
                    offset - lastWordLength,
                    lastWordLength,
                    length,
                    "(file) " + name, null, null);
        }
    }
    private String getDisplayString(Identifier id) {
        String description = null;
        // A declaration renders as a markdown code block of its formatted text, followed by its
        // alias as a paragraph when it has one.
        if (id.getDecl() != null) {
            StringBuilder sb = new StringBuilder();
            Referable declr = id.getDecl();
            declr.format(sb);
            description = sb.toString();
            MarkdownBuilder mb = new MarkdownBuilder().addCodeTitle(sb.toString(), "ampl");
            if (declr instanceof Decl && ((Decl)declr).getAlias() != null)  {
                mb.addParagraph(((Decl)declr).getAlias());
            }
            return mb.build();
        }
        // Keywords with no declaration get a fixed description; any other name comes back as plain
        // text.
        if(id.toString().equals("var"))
            description = "Declare an AMPL variable";
        if(id.toString().equals("param"))
            description = "Declare an AMPL parameter";
        if(id.toString().equals("set"))
            description = "Declare an AMPL set";
        if(id.toString().equals("maximize"))
            description = "Maximization objective";
        if(id.toString().equals("minimize"))
            description = "Minimization objective";
        if(id.toString().equals("sum"))
            description = "Sum block";
        if(description !=null)
            return new MarkdownBuilder().addCodeTitle(id.toString(), "ampl").addCode(description).build();
        return id.toString();
    }

    public List<Integer> getAllVSTokens(AMPLDoc doc){
        // Parses only when no symbols are recorded yet, then refreshes th's tokens with the
        // declared symbols before converting them.
        if (parser.getDeclaredSymbols().isEmpty())
            Parse(doc);
        th.updateAllTokens(parser.getDeclaredSymbols());
        return th.generateVscodeTokens(doc);
    }

    public List<MyTokenizer.Token> getAllTokens(AMPLDoc doc){
        // Refreshes th's tokens from the current symbol map and returns them.
        return th.updateAllTokens(parser.getDeclaredSymbols());
    }

    public void setCurrentDir(String dir){
        this.currentDir = dir;
    }


}
