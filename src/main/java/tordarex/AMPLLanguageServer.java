/*
 * Serves as the AMPL language server entry point. The constructor builds the text document and
 * workspace services around this instance and points Util's logging and diagnostic hooks at the
 * connected client. initialize reads an optional boolean diagnosticsEnabled option and then
 * advertises the features the server offers. The file list to parse is held here and pushed to the
 * text document service on every update. Logging and diagnostics do nothing until connect supplies
 * a client. shutdown followed by exit ends the process with status 0.
 */
package tordarex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticRegistrationOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.SemanticTokensLegend;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.lsp4j.SignatureHelpOptions;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.WorkspaceFoldersOptions;
import org.eclipse.lsp4j.WorkspaceServerCapabilities;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.WorkspaceService;

public class AMPLLanguageServer implements LanguageServer, LanguageClientAware {

    private AMPLTextDocumentService textDocumentService;
    private WorkspaceService workspaceService;
    private LanguageClient client;
    /**
     * Starts at 1, so an exit that arrives without a prior shutdown ends the process with status
     * 1.
     */
    private int exitCode = 1;

    /**
     * updateFilesToParse replaces this reference with the caller's list object, and
     * getFilesToParse returns it as is, so later edits to that list by either side are shared.
     */
    private List<String> filesToParse = new ArrayList<>();

    /**
     * Updates the list of files to parse and informs the text document service
     * about the change
     * 
     * @param newFiles The new list of files to parse
     */
    public void updateFilesToParse(List<String> newFiles) {
        // Replace the current list
        filesToParse = newFiles;

        // Inform the text document service about the change
        textDocumentService.didChangeFileList(newFiles);
    }

    /**
     * Returns the current list of files to parse
     * 
     * @return List of file paths
     */
    public List<String> getFilesToParse() {
        return filesToParse;
    }

    public AMPLLanguageServer() {
        this.textDocumentService = new AMPLTextDocumentService(this);
        this.workspaceService = new AMPLWorkspaceService(this);

        // Redirect util logging + diagnostics to this
        Util.logMessage = this::logMessage;
        // Diagnostics that Util emits, as a URI string plus a list, end up in PublishDiagnostics,
        // which applies the severity and enable settings before sending.
        Util.append = this::PublishDiagnostics;
        // Plain Util log calls reach the client at INFO level.
        Util.doLog = msg -> logMessage(Util.LogLevel.INFO, msg);
        Util.showLog();
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams initializeParams) {
        final ServerCapabilities capabilities = new ServerCapabilities();
        final InitializeResult initializeResult = new InitializeResult(capabilities);

        // Extract the diagnosticsEnabled parameter from initialization options
        Object initOptions = initializeParams.getInitializationOptions();

        // Only a Gson JsonObject is inspected; any other form of options leaves
        // Util.diagnosticsEnabled unchanged.
        if (initOptions instanceof JsonObject options) {
            // Process diagnosticsEnabled parameter
            if (options.has("diagnosticsEnabled")) {
                JsonElement val = options.get("diagnosticsEnabled");
                // A non-boolean value is ignored; for example, the string "false" keeps the
                // current setting.
                if (val.isJsonPrimitive() && val.getAsJsonPrimitive().isBoolean()) {
                    Util.diagnosticsEnabled = val.getAsBoolean();
                }
            }
        }

        if (initOptions != null) {
            logMessage(Util.LogLevel.INFO, "Initialization options: " + initOptions.toString());
        }

        // Set server capabilities
        capabilities.setDocumentFormattingProvider(true);

        // Set up full document text synchronization
        capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);

        // Set up completion capabilities
        CompletionOptions completionOptions = new CompletionOptions();
        capabilities.setCompletionProvider(completionOptions);
        capabilities.setHoverProvider(Boolean.TRUE);
        capabilities.setDefinitionProvider(Boolean.TRUE);
        capabilities.setDocumentSymbolProvider(Boolean.TRUE);
        capabilities.setWorkspaceSymbolProvider(true);
        // Semantic token data refers to these types and modifiers by index, so reordering the list
        // changes meaning; for example, index 4 is "keyword". The final true turns on
        // full-document token requests.
        capabilities.setSemanticTokensProvider(new SemanticTokensWithRegistrationOptions(
                new SemanticTokensLegend(Arrays.asList(
                        "variable", "function", "label", "string", "keyword", "method"),
                        Arrays.asList("declaration", "readonly")),
                true));
        capabilities.setDiagnosticProvider(new DiagnosticRegistrationOptions());

        // Add signature help capabilities
        SignatureHelpOptions signatureHelpOptions = new SignatureHelpOptions(Arrays.asList("["));
        // Typing '[' triggers signature help, which matches AMPLDoc.getWordBefore counting commas
        // after the last '['.
        capabilities.setSignatureHelpProvider(signatureHelpOptions);

        // Set up workspace capabilities to support multiple folders
        WorkspaceServerCapabilities workspaceCapabilities = new WorkspaceServerCapabilities();
        WorkspaceFoldersOptions workspaceFoldersOptions = new WorkspaceFoldersOptions();
        workspaceFoldersOptions.setSupported(true);
        workspaceCapabilities.setWorkspaceFolders(workspaceFoldersOptions);
        capabilities.setWorkspace(workspaceCapabilities);

        // Declare the server information
        initializeResult.setServerInfo(new ServerInfo("AMPL LSP", "1.0"));
        logMessage(Util.LogLevel.INFO, "Language server initialization completed.");
        return CompletableFuture.completedFuture(initializeResult);
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        // Only records the status; the process stays alive until exit is called.
        this.exitCode = 0;
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        System.exit(this.exitCode);
    }

    @Override
    public AMPLTextDocumentService getTextDocumentService() {
        return this.textDocumentService;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return this.workspaceService;
    }

    @Override
    public void connect(LanguageClient languageClient) {
        this.client = languageClient;
        logMessage(Util.LogLevel.INFO, "AMPL Language Server started successfully.");
    }

    public void logMessage(Util.LogLevel level, String message) {
        // Messages logged before connect, including any sent during construction, are dropped.
        if (this.client != null) {
            this.client.logMessage(new MessageParams(level.getMessageType(), message));
        }
    }

    public void ClearDiagnostics(String uri) {
        if (this.client != null) {
            this.client.publishDiagnostics(new PublishDiagnosticsParams(AMPLDoc.toVSCodeURI(uri),new ArrayList<Diagnostic>()));
        }
    }

    public void PublishDiagnostics(String uri, List<Diagnostic> diagnostics) {
        // The second conversion at publish time leaves an already converted URI unchanged, because
        // "%3A" no longer matches the drive-letter pattern.
        if (uri != null)
            uri = AMPLDoc.toVSCodeURI(uri);
        if (this.client != null) {
            // Every diagnostic gets the single configured severity, regardless of what its
            // producer set.
            if (Util.diagnosticsEnabled) { // Fixup the diagnostic severities
                diagnostics.forEach(d -> d.setSeverity(Util.diagnosticSeverity));
            } else {
                // The caller's list is emptied in place, so an empty set is still published and
                // clears any earlier diagnostics for that URI.
                diagnostics.clear();
            }
            this.client.publishDiagnostics(new PublishDiagnosticsParams(AMPLDoc.toVSCodeURI(uri), diagnostics));
        }
    }
}
