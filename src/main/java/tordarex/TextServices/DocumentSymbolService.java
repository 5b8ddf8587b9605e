/*
 * Answers language-server document-symbol requests by turning the parser's symbol list for one
 * document into DocumentSymbol entries. documentSymbol resolves the document from the request URI
 * and fetches its current symbols. For each symbol it builds an entry whose kind comes from
 * getKindType and whose detail text comes from getDescription. The result is a flat list with no
 * children set.
 */
package tordarex.TextServices;

import tordarex.AMPLDoc;
import tordarex.AMPLTextDocumentService;
import tordarex.SimpleAMPLProcessor;
import tordarex.Util;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.VariableDecl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class DocumentSymbolService extends TextService {

    public DocumentSymbolService(AMPLTextDocumentService service) {
        super(service);
    }

    /**
     * A null or unrecognised referable falls through to String, because instanceof is false for
     * null. Parameters are split by isSymbolic: a symbolic param shows as String, any other as
     * Number.
     */
    public static SymbolKind getKindType(Referable d) {
        if (d instanceof VariableDecl) {
            return SymbolKind.Variable;
        } else if (d instanceof ConstraintDecl) {
            return SymbolKind.Method;
        } else if (d instanceof ObjectiveDecl) {
            return SymbolKind.Function;
        } else if (d instanceof TableDecl) {
            return SymbolKind.Class;
        } else if (d instanceof ParameterDecl) {
            if(((ParameterDecl)d).isSymbolic())
                return SymbolKind.String;
            else
                return SymbolKind.Number;
        } else if (d instanceof SetDecl) {
            return SymbolKind.Package;
        } else if (d instanceof SuffixDecl) {
            return SymbolKind.Property;
        } else {
            return SymbolKind.String;
            // Icon unknown
        }
    }

    /**
     * Joins the type name, then a space and the formatted indexing if there is one, then a space
     * and the alias if there is one. With neither, the result is just the type name.
     */
    public static String getDescription(Decl d) {
        StringBuilder sb = new StringBuilder();
        sb.append(Util.getType(d));
        Indexing i = d.getIndexing();
        if (i != null) {
            sb.append(" ");
            i.format(sb);
        }
        if (d.getAlias() != null) {
            sb.append(" " + d.getAlias());
        }
        return sb.toString();
    }

    public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
            DocumentSymbolParams params) {
        try {
            Util.log("Call getAllsymobls");
            // Symbols are looked up for the document named in the params.
            AMPLDoc doc = parent().getDocFromPath(params.getTextDocument().getUri());
            List<SimpleAMPLProcessor.MySymbol> ls = parent().parser().getCurrentDocumentSymbols(
                    doc.uri().toString());
             List<Either<SymbolInformation, DocumentSymbol>> ds = new ArrayList<>(ls.size());
            for(SimpleAMPLProcessor.MySymbol s : ls) {
               // The full range spans the symbol's start to its end, while the selection range
               // covers only the name: a 4-character name at start 100 gives 100 to 104.
               DocumentSymbol d = new DocumentSymbol(s.name,
                    getKindType(s.type),
                    doc.toRange(s.location.start, s.location.end),
                    doc.toRange(s.location.start, s.location.start+s.name.length()),
                    getDescription(s.type));
                ds.add(Either.forRight(d));
            }
            return  CompletableFuture.completedFuture(ds);
        } catch (Exception e) {
             Util.logMessage.accept(Util.LogLevel.INFO, "Error retrieving symbols: " + e.getMessage());
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
    }
}
