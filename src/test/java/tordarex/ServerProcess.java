/*
 * Starts the server's main class in a child JVM and connects an lsp4j client to its stdin and
 * stdout, so tests exercise the real startup and transport. The client keeps every
 * publishDiagnostics call in a queue, ignores the other notifications, and answers message
 * requests with null. Tests call server methods through the remote proxy, wait on answers with
 * get, and read pushed diagnostics with nextDiagnostics. close kills the process with no shutdown
 * handshake.
 */
package tordarex;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;

/** Test helper: starts the server's main class as a process and talks LSP to it over its stdio. */
class ServerProcess implements AutoCloseable {
    final Process process;
    final LanguageServer server;
    /**
     * Filled by the launcher's listener thread and read by the test thread, hence a thread-safe
     * blocking queue.
     */
    final BlockingQueue<PublishDiagnosticsParams> diagnostics = new LinkedBlockingQueue<>();

    ServerProcess() throws IOException {
        // Uses the running JVM's own executable, and falls back to "java" on the PATH when that is
        // unknown.
        String java = ProcessHandle.current().info().command().orElse("java");
        // Runs with the test classpath; stderr is discarded so server logging needs no reader.
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "tordarex.Main")
                .redirectError(Redirect.DISCARD).start();
        LanguageClient client = new LanguageClient() {
            public void telemetryEvent(Object object) { }
            public void publishDiagnostics(PublishDiagnosticsParams d) { diagnostics.add(d); }
            public void showMessage(MessageParams m) { }
            public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams r) {
                return CompletableFuture.completedFuture(null);
            }
            public void logMessage(MessageParams m) { }
        };
        Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(client,
                process.getInputStream(), process.getOutputStream());
        // Reads the server's messages on a background thread from here on.
        launcher.startListening();
        server = launcher.getRemoteProxy();
    }

    /** Starts the server and sends initialize. */
    static ServerProcess initialized() throws Exception {
        ServerProcess sp = new ServerProcess();
        get(sp.server.initialize(new InitializeParams()));
        return sp;
    }

    static <T> T get(CompletableFuture<T> f) throws Exception {
        // Fails with a TimeoutException after 20 seconds rather than hanging the test.
        return f.get(20, TimeUnit.SECONDS);
    }

    /** The next published diagnostics for uri, skipping those of other files and clearing lists. */
    PublishDiagnosticsParams nextDiagnostics(String uri, boolean allowEmpty) throws InterruptedException {
        while (true) {
            // Null after 20 seconds with nothing queued, so callers get null rather than blocking.
            PublishDiagnosticsParams p = diagnostics.poll(20, TimeUnit.SECONDS);
            if (p == null)
                return null;
            if (p.getUri().equals(uri) && (allowEmpty || !p.getDiagnostics().isEmpty()))
                return p;
        }
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
