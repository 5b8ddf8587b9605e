package tordarex;

import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.VariableDecl;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Callbacks stay null until the server assigns them, and every use checks for null first.
 */
public class Util {

    // The callback that is used by the server to append new diagnostic messages to existing ones
    public static BiConsumer<String, List<Diagnostic>> append;
    public static BiConsumer<LogLevel, String> logMessage;

    public static Consumer<String> doLog;

    // What logging level do we use? (for client-side logging)
    public enum LogLevel {
        INFO(MessageType.Info),
        WARNING(MessageType.Warning),
        ERROR(MessageType.Error);

        private final MessageType messageType;

        LogLevel(MessageType messageType) {
            this.messageType = messageType;
        }

        public MessageType getMessageType() {
            return messageType;
        }
    }

    // Global settings that may be set by the client.
    public static boolean diagnosticsEnabled = true;
    public static DiagnosticSeverity diagnosticSeverity = DiagnosticSeverity.Warning;

    public static String getType(Referable decl) {
        if (decl instanceof VariableDecl)
            return "variable";
        if (decl instanceof ConstraintDecl)
            return "constraint";
        if (decl instanceof TableDecl)
            return "table";
        if (decl instanceof ObjectiveDecl) {
            if (((ObjectiveDecl) decl).isMaximization())
                return "maximize";
            return "minimize";
        }
        if (decl instanceof ParameterDecl)
            return "parameter";
        if (decl instanceof SetDecl)
            return "set";
        if (decl instanceof SuffixDecl)
            return "suffix";
        // Any other kind of declaration, including null, gives an empty string.
        return "";
    }

    /**
     * One diagnostic per message, in list order.
     */
    private static ArrayList<Diagnostic> ToDiagList(List<String> list) {
        ArrayList<Diagnostic> diagnostics = new ArrayList<>();
        int line = 1;
        for (String message : list) {
            Range range = new Range(new Position(line++, 0), new Position(line, 0));
            diagnostics.add(new Diagnostic(range, message));
        }
        return diagnostics;
    }

    /**
     * Copy-on-write lets appendToLog run from other threads while showLog iterates, without
     * ConcurrentModificationException.
     */
    private static final List<String> toLog = new CopyOnWriteArrayList<>();

    // Append message to the list of logged messages
    public static void appendToLog(String message) {
        toLog.add(message);
    }

    // Append all messages from the list of logged messages to the diagnostic lines, print logged messages on cmd
    // and remove them from the list of logs; a message appended meanwhile stays for the next call
    public static void showLog() {
        List<String> shown = new ArrayList<>(toLog);
        if(append != null) {
            // Logged messages are appended under a null source name.
            append.accept(null, ToDiagList(shown));
        }
        if (doLog != null) {
            shown.forEach(doLog);
        }
        shown.forEach(toLog::remove);
    }

    // Send an info message to the client-side log callback, if set
    public static void log(String message) {
        if(logMessage != null)
            logMessage.accept(LogLevel.INFO, message);
    }

    // Remove a leading file scheme and its percent escapes and return the absolute path; the
    // root '/' stays, except before a Windows drive letter
    public static String normalizeDocPath(String docPath) {
        if (docPath.startsWith("file://"))
            docPath = URI.create(docPath).getPath();
        if (docPath.matches("^/[A-Za-z]:.*"))
            docPath = docPath.substring(1);
        return Paths.get(docPath).toAbsolutePath().toString();
    }

}
