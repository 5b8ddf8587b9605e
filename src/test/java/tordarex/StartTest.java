/*
 * Checks the start sequence end to end: initialize reports the server name and hover support, then
 * shutdown and exit make the process end with status 0 within the timeout.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.junit.jupiter.api.Test;

/** The start job: the main class answers initialize and shutdown over stdio and exits on exit. */
class StartTest {
    @Test
    void initializeShutdownExit() throws Exception {
        try (ServerProcess sp = new ServerProcess()) {
            InitializeResult r = ServerProcess.get(sp.server.initialize(new InitializeParams()));
            assertEquals("AMPL LSP", r.getServerInfo().getName());
            assertTrue(r.getCapabilities().getHoverProvider().getLeft());
            ServerProcess.get(sp.server.shutdown());
            sp.server.exit();
            // waitFor returns false if the process is still running after 20 seconds.
            assertTrue(sp.process.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, sp.process.exitValue());
        }
    }
}
