package tordarex;

import tordarex.sampl.Source;
import tordarex.sampl.ast.ASTVisitor;
import tordarex.sampl.ast.BasicStmt;
import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.CallExpr;
import tordarex.sampl.ast.CheckDecl;
import tordarex.sampl.ast.CheckStmt;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.CompoundStmt;
import tordarex.sampl.ast.ConditionalExpr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.DoubleInequalityExpr;
import tordarex.sampl.ast.DropRestoreStmt;
import tordarex.sampl.ast.EmptyStmt;
import tordarex.sampl.ast.EnvironDecl;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.FixStmt;
import tordarex.sampl.ast.ForStmt;
import tordarex.sampl.ast.IfStmt;
import tordarex.sampl.ast.ImplicationExpr;
import tordarex.sampl.ast.IndexDef;
import tordarex.sampl.ast.IndexedExpr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IteratedExpr;
import tordarex.sampl.ast.JumpStmt;
import tordarex.sampl.ast.LetStmt;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.Node;
import tordarex.sampl.ast.NumberOfExpr;
import tordarex.sampl.ast.NumericLiteral;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.OptionStmt;
import tordarex.sampl.ast.OutputStmt;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.ParenExpr;
import tordarex.sampl.ast.PiecewiseLinearExpr;
import tordarex.sampl.ast.ProblemDecl;
import tordarex.sampl.ast.RangeExpr;
import tordarex.sampl.ast.ReadStmt;
import tordarex.sampl.ast.Reference;
import tordarex.sampl.ast.RepeatStmt;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SetLiteral;
import tordarex.sampl.ast.Stmt;
import tordarex.sampl.ast.StringLiteral;
import tordarex.sampl.ast.SubscriptExpr;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.SuffixExpr;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.TableIOStmt;
import tordarex.sampl.ast.TreeDecl;
import tordarex.sampl.ast.UnaryExpr;
import tordarex.sampl.ast.VariableDecl;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.sema.ASTConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

/**
 * Formats one document by rebuilding its text from the declarations and top-level statements
 * reported to this consumer; text that none of them holds is copied as it stands. Comments
 * collected by the tokenizer are written back at the node boundaries where they fall.
 */
public class MyFormatter implements ASTConsumer {
    private final SimpleAMPLProcessor sap;
    private final MyVisitor visitor;
    private AMPLDoc currentDoc;

    boolean trimFinalNewlines;
    boolean addFinalNewline;

    /**
     * Default indentation unit; formatting replaces it with the unit from the request's options.
     */
    String tab = "    ";

    MyTokenizerFormatter tokenizer = new MyTokenizerFormatter();

    public MyTokenizerFormatter tokenizer() {
        return tokenizer;
    }

    public void setCurrentDoc(AMPLDoc doc) {
        Util.log("Current doc = " + doc.uri().toString());
        currentDoc = doc;
        written = -1;
    }

    public MyFormatter(SimpleAMPLProcessor sap) {
        this.sap = sap;
        // Field initializers run before the constructor body, so out already exists here and the
        // visitor writes into the same builder as this formatter.
        this.visitor = new MyVisitor(out);
    }

    /**
     * Copies the text after the last node that no node holds, then flushes comments still queued
     * so trailing comments are kept. A second call finds nothing left and returns the same text.
     */
    public String getFormattedText() {
        WriteUnreported(currentDoc.contents.length());
        WriteRemainingComments();
        return out.toString();
    }
    
    private final StringBuilder out = new StringBuilder();
    private int indentLevel = 0;
    /**
     * The document's offset up to which its text is written: the end of the last node, which is
     * its last character, as in WriteUnformatted.
     */
    private int written = -1;

    private void indent() {
        indentLevel++;
    }
    
    private void dedent() {
        indentLevel--;
    }
        
    private void appendns(String text) {
        out.append(text);
    }

    /**
     * Puts a space before the text so consecutive pieces on one line stay separated.
     */
    private void append(String text) {
        out.append(" ");
        out.append(text);
    }
    
    /**
     * Indents without ending the line; a later call must supply the line break.
     */
    private void appendNL(String text) {
        out.append(tab.repeat(indentLevel)).append(text);
    }

    /**
     * Writes one complete indented line; every call ends with a newline.
     */
    private void write(String line) {
        out.append(tab.repeat(indentLevel)).append(line).append("\n");
    }

    public void clearText() {
        out.setLength(0);
    }


    /**
     * Rebuilds the whole text and returns it as a single edit that replaces the entire document.
     */
    public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params, AMPLDoc doc, Collection<AMPLDoc> docslist) {
        FormattingOptions opt = params.getOptions();
        int tabsize = opt.getTabSize();
        // With spaces, one indent level is tabSize spaces (tabSize 2 gives two spaces); otherwise
        // it is one tab character.
        if (opt.isInsertSpaces()) {
            tab = " ".repeat(tabsize);
        } else {
            tab = "\t";
        }
        trimFinalNewlines = opt.isTrimFinalNewlines();
        addFinalNewline = opt.isInsertFinalNewline();

        // out accumulates across requests, so it must be emptied before this document is produced.
        clearText();
        setCurrentDoc(doc);

        sap.Format(currentDoc, docslist);

        // Adds a newline only to non-empty output that lacks one, so empty output stays empty.
        if (addFinalNewline && out.length() > 0) {
            if (!out.toString().endsWith("\n")) {
                out.append("\n");
            }
        }
        Position start = new Position(0, 0);
        // The end line is as large as an int allows, so the range reaches past the last line of
        // any document.
        Position end = new Position(Integer.MAX_VALUE, 0);
        Range range = new Range(start, end);

        // getFormattedText writes the still-queued comments after the final-newline check above;
        // each is written as a full line ending in a newline.
        TextEdit edit = new TextEdit(range, getFormattedText());

        List<TextEdit> edits = new ArrayList<>();
        edits.add(edit);

        return CompletableFuture.completedFuture(edits);
    }

    /**
     * True while the source being processed is the document being formatted, or when no document
     * is set.
     */
    Boolean thisFile = true;

    /**
     * How many diagnostics the parse had reported when the last node or source switch arrived.
     */
    private int errorsSeen = 0;

    @Override
    public void onSourceSwitch(Source s) {
        errorsSeen = sap.getErrors().size();
        if (currentDoc == null) {
            thisFile = true;
            return;
        }
        // Both sides are normalized URIs, matching how formatting builds currentDoc.
        if (currentDoc.uri().equals(AMPLDoc.createNormalizedURI(s.getName()))) {
            thisFile = true;
        } else {
            thisFile = false;
        }
        Util.log("onSourceSwitch (" + thisFile.toString() + "): " + currentDoc.uri().toString());
    }

    @Override
    public void onSourcesEnd() {
    }

    /**
     * Drains the queue in order, one indented line per comment.
     */
    private void WriteRemainingComments() {
        while (!tokenizer.comments.isEmpty()) {
            MyTokenizerFormatter.MyComment comment = tokenizer.comments.poll();
            write(comment.msg);
        }
    }

    /**
     * Writes every queued comment that ends strictly before the node starts. For example, a
     * comment at 10 with length 5 ends at 15, so it is written for a node starting at 16 but not
     * for one starting at 15.
     */
    private void WriteEarlierComments(Node n) {
        while (
            !tokenizer.comments.isEmpty() && n.getStart() > (tokenizer.comments.peek().position + tokenizer.comments.peek().length)
            ) {
            MyTokenizerFormatter.MyComment comment = tokenizer.comments.poll();
            write(comment.msg);
        }
    }

    private void WriteBeforeEndOfLineComments(Node n) {
        if (tokenizer.comments.size() == 0) {
            return;
        }
        MyTokenizerFormatter.MyComment c = tokenizer.comments.peek();
        int cbeg = c.position;
        int decend = n.getEnd();
        // check if new line exists between end and beginning of next comment
        for (int i = decend; i < cbeg; i++) {
            if (currentDoc.contents.charAt(i) == '\n') {
                append(c.msg);
                tokenizer().comments.poll();
            }
        }
    }

    /**
     * If any queued comment starts strictly inside the node, the node's original source span is
     * copied verbatim with ";" appended instead of being reformatted, so the comment text stays in
     * place. Returns whether that copy was made.
     */
    private boolean WriteIfInterleaved(Node d) {
        boolean wroteUnformatted = false;
        for (MyTokenizerFormatter.MyComment c : tokenizer.comments) {
            if (c.position > d.getStart() && c.position < d.getEnd()) {
                appendns(currentDoc.contents.substring(d.getStart(), d.getEnd()) + ";");
                wroteUnformatted = true;
                break;
            }
        }
        // Drops queued comments lying within the node's span (ends inclusive) so they are not
        // written again later. Only the head of the queue is examined, so this relies on earlier
        // comments having been written already.
        while (!tokenizer.comments.isEmpty() && (d.getStart() <= tokenizer.comments.peek().position && d.getEnd() >= tokenizer.comments.peek().position)) {
            tokenizer.comments.poll();
        }
        return wroteUnformatted;
    }

    /**
     * Copies the document's text from the first token after written up to end, as it stands,
     * where no reported node holds it: data statements, close, a bare model, exit and what follows
     * it. Comments before that token are written first; those in the copy are dropped.
     */
    private void WriteUnreported(int end) {
        // The starts are in source order, so the first one after written is found by search.
        int i = Collections.binarySearch(tokenizer.starts, written + 1);
        i = i < 0 ? -i - 1 : i;
        if (i < tokenizer.starts.size() && tokenizer.starts.get(i) < end) {
            int start = tokenizer.starts.get(i);
            while (!tokenizer.comments.isEmpty() && tokenizer.comments.peek().position < start)
                write(tokenizer.comments.poll().msg);
            write(currentDoc.contents.substring(start, end).stripTrailing());
            while (!tokenizer.comments.isEmpty() && tokenizer.comments.peek().position < end)
                tokenizer.comments.poll();
        }
        written = end;
    }

    private static final Pattern WORD = Pattern.compile("\\w*");

    /**
     * The word that starts at this offset of the document, matched in place rather than on a copy
     * of the text after it.
     */
    private String keywordAt(int start) {
        Matcher word = WORD.matcher(currentDoc.contents).region(start, currentDoc.contents.length());
        word.lookingAt();
        return word.group();
    }

    /**
     * Writes the statement's source text as it stands and drops the queued comments inside it,
     * which that text already holds.
     */
    private void WriteUnformatted(Stmt s) {
        write(currentDoc.contents.substring(s.getStart(), s.getEnd() + 1));
        while (!tokenizer.comments.isEmpty() && tokenizer.comments.peek().position <= s.getEnd()) {
            tokenizer.comments.poll();
        }
    }

    @Override
    public void onDecl(Decl d) {
        if (!thisFile)
            return;
        WriteUnreported(d.getStart());
        // A declaration with no ';' has no end; the token after it is the last one read.
        written = d.getEnd() >= 0 ? d.getEnd() : tokenizer.starts.get(tokenizer.starts.size() - 1) - 1;
        // Earlier comments must go out first; WriteIfInterleaved then consumes the comments inside
        // the declaration.
        WriteEarlierComments(d);
        boolean wroteUnformatted = WriteIfInterleaved(d);
        // A mistake reported since the last node may have dropped part of the declaration.
        boolean mistake = sap.getErrors().size() > errorsSeen;
        errorsSeen = sap.getErrors().size();
        StringBuilder sb = new StringBuilder();
        // Decl.format prints a table or a suffix by its name alone, a check as ";" and a problem
        // without its list, so their text is copied; so is a declaration with a mistake. The copy
        // runs up to the ';' or, where there is none, up to the token after the declaration.
        if (!wroteUnformatted && (d instanceof TableDecl || d instanceof SuffixDecl || d instanceof CheckDecl
                || d instanceof ProblemDecl || mistake))
            sb.append(currentDoc.contents.substring(d.getStart(), written + 1).stripTrailing());
        else if (!wroteUnformatted)
            d.format(sb);
        // The alias is appended after " # " whether the declaration was reformatted or copied
        // verbatim.
        if (d.getAlias() != null) {
            sb.append(" # ");
            sb.append(d.getAlias());
        }
        write(sb.toString());
    }

    @Override
    public void onTopLevelStmt(Stmt s) {
        // Stmt.INVALID, which Sema passes on, and an empty statement write no text of their own.
        errorsSeen = sap.getErrors().size();
        if (!thisFile || s == Stmt.INVALID || s instanceof EmptyStmt)
            return;
        WriteUnreported(s.getStart());
        written = s.getEnd();
        WriteEarlierComments(s);
        s.accept(visitor);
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

    /**
     * Keeps only COMMENT tokens. Position and length come from token(), and the text from the
     * comment() call that follows, so comment() must arrive after the COMMENT token it belongs
     * to.
     */
    public class MyTokenizerFormatter extends MyTokenizer {
        MyComment current;

        public class MyComment {
            public String msg;
            public int position;
            public int length;
        }

        /**
         * Comments are queued in arrival order; the formatter only peeks at and polls the head, so
         * it relies on that order being source order.
         */
        Queue<MyComment> comments = new java.util.LinkedList<>();

        /**
         * Where each token that is neither a comment nor a ';' starts, in source order. A
         * declaration's alias comment is left out too: onDecl writes it.
         */
        List<Integer> starts = new ArrayList<>();

        @Override
        public void clear() {
            super.clear();
            starts.clear();
        }
        
        @Override
        public void token(TokenKind kind,int position,int length) {
            if (kind != TokenKind.COMMENT) {
                if (kind != TokenKind.SEMI && kind != TokenKind.COMMENTALIAS)
                    starts.add(position);
                return;
            }
            current = new MyComment();
            current.position = position;
            current.length = length;
        }
        @Override
        public void comment(String msg) {
            current.msg = msg;
            comments.add(current);
        }
    }

    /**
     * Writes into the formatter's shared builder; node kinds with empty bodies produce no output.
     */
    public class MyVisitor implements ASTVisitor {
        StringBuilder out;
        MyVisitor(StringBuilder out) {
            this.out = out;
        }

        @Override
        public void visit(NumericLiteral node){
            append(String.valueOf( node.getValue()));
        }
        @Override
        public void visit(StringLiteral node){
            append("\"" +  node.getValue() + "\"");
        }
        @Override
        public void visit(SetLiteral node){

        }
        @Override
        public void visit(Reference node){

        }
        @Override
        public void visit(IndexDef node){

        }
        @Override
        public void visit(SubscriptExpr node){

        }
        @Override
        public void visit(SuffixExpr node){

        }
        @Override
        public void visit(CallExpr node){

        }
        @Override
        public void visit(ParenExpr node){

        }
        @Override
        public void visit(UnaryExpr node){

        }
        @Override
        public void visit(BinaryExpr node){

        }
        @Override
        public void visit(RangeExpr node){

        }
        @Override
        public void visit(IteratedExpr node){

        }
        @Override
        public void visit(IndexedExpr node){

        }
        @Override
        public void visit(Indexing node){

        }
        @Override
        public void visit(ConditionalExpr node){

        }
        @Override
        public void visit(DoubleInequalityExpr node){

        }
        @Override
        public void visit(PiecewiseLinearExpr node){

        }
        @Override
        public void visit(NetExpr node){

        }
        @Override
        public void visit(NumberOfExpr node){

        }
        @Override
        public void visit(ImplicationExpr node){

        }
        @Override
        public void visit(SetDecl node){

        }
        @Override
        public void visit(ParameterDecl node){

        }
        @Override
        public void visit(VariableDecl node){

        }
        @Override
        public void visit(ObjectiveDecl node){

        }
        @Override
        public void visit(ConstraintDecl node){

        }
        @Override
        public void visit(ProblemDecl node){

        }
        @Override
        public void visit(CheckDecl node) {
        
        }
        @Override
        public void visit(TableDecl node) {
        
        }
        @Override
        public void visit(TreeDecl node) {
        
        }
        @Override
        public void visit(SuffixDecl suffixDecl) {
        
        }
        @Override
        public void visit(EnvironDecl node) {
        
        }
        @Override
        public void visit(ColGroup node) {
        
        }
        @Override
        public void visit(EmptyStmt node) {
        
        }
        @Override
        public void visit(BasicStmt node) {
            WriteEarlierComments(node);

            // The keyword is copied from the document, since one kind stands for several keywords
            // (INCLUDE for include, model, data, ...), followed by the argument and a line break.
            appendNL(keywordAt(node.getStart()));
            if (node.getArg() != null) {
                appendns(" ");
                node.getArg().format(out);
            }
            appendns(";\n");
        }
        @Override
        public void visit(OptionStmt node) {
            // Each option is added through append, so it is preceded by a space.
            appendNL("option");
            for (Option option : node.getOptions()) {
                if (option != node.getOptions().get(0))
                    appendns(",");
                option.accept(this);
            }
            appendns(";\n");
        }
        @Override
        public void visit(CheckStmt node) {
            WriteUnformatted(node);
        }
        @Override
        public void visit(LetStmt node) {
            // The statement is built fully before write, so indentation and the newline are
            // applied once for the whole line.
            StringBuilder sb = new StringBuilder();
            sb.append("let ");
            if (node.getIndexing() != null) {
                node.getIndexing().format(sb);
            }
            node.getLHS().format(sb);
            sb.append(" := ");
            node.getRHS().format(sb);
            sb.append(";");

            write(sb.toString());
        }
        @Override
        public void visit(FixStmt node) {
            WriteUnformatted(node);
        }
        @Override
        public void visit(IfStmt node) {
            WriteUnformatted(node);
        }
        @Override
        public void visit(ForStmt node) {
            WriteEarlierComments(node);
            StringBuilder sb = new StringBuilder();
            sb.append("for");
            // The header goes out as one line, then the body is indented one level; dedent must
            // match indent so later lines return to the outer level.
            node.getIndexing().format(sb);
            sb.append(" {");

            write(sb.toString());
            indent();
            node.getBody().accept(this);
            dedent();
            write("}");
        }
        @Override
        public void visit(RepeatStmt node) {
            WriteUnformatted(node);
        }
        @Override
        public void visit(JumpStmt node) {
            write(node.isBreak() ? "break;" : "continue;");
        }
        @Override
        public void visit(CompoundStmt node) {
            // Comments preceding each inner statement are written before that statement.
            for (Stmt st : node.getStmts()) {
                WriteEarlierComments(st);
                st.accept(visitor);
            }
        }
        @Override
        public void visit(OutputStmt node) {
            // The keyword starts an indented line; the statement ends it.
            switch (node.getKind()) {
            case DISPLAY:
                // purge and delete are DISPLAY too, so the keyword is copied from the document.
                appendNL(keywordAt(node.getStart()) + " ");
                break;
            case EXPAND:
                appendNL("expand ");
                break;
            case PRINT:
                appendNL("print ");
                break;
            case PRINTF:
                appendNL("printf ");
                break;
            case XREF:
                appendNL("xref ");
                break;
            default:
                break;
            }
            if (node.getIndexing() != null) {
                node.getIndexing().format(out);
            }

            for (Expr expr : node.getArgs()) {
                if (expr != node.getArgs().get(0))
                    appendns(", ");
                expr.format(out);
            }

            // The filename follows the redirection marker, > or >>.
            if (node.getFilename() != null) {
                append(node.isAppend() ? ">>" : ">");
                node.getFilename().accept(this);
            }
            appendns(";\n");
        }
        @Override
        public void visit(ReadStmt node) {
            WriteUnformatted(node);
        }
        @Override
        public void visit(TableIOStmt node) {
            WriteUnformatted(node);
        }
        @Override
        public void visit(Option node) {
            append(node.getName().toString());
            if (node.getValue() != null)
                node.getValue().accept(this);
        }

        @Override
        public void visit(DropRestoreStmt dropRestoreStmt) {
            StringBuilder sb = new StringBuilder();
            // When an indexing is present it is separated from the target by a space.
            sb.append(dropRestoreStmt.isDrop() ? "drop " : "restore ");
            if (dropRestoreStmt.getIndexing() != null) {
                dropRestoreStmt.getIndexing().format(sb);
                sb.append(" ");
            }
            dropRestoreStmt.getLHS().format(sb);
            sb.append(";");
            write(sb.toString());
        }
    }
}
