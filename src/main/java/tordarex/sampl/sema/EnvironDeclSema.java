/*
 * Checks an environment declaration: indexing makes the declaration a map of ENVIRONMENT over the
 * indexing's dimension, and a ':=' attribute is stored as an ASSIGN attribute. Every other
 * attribute falls through to the invalid-attribute reports of DeclSema.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.EnvironDecl;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Types;

final class EnvironDeclSema extends DeclSema {

  // ==== Accessors and mutators ===============================================

  @Override
  EnvironDecl getDecl() {
    return decl;
  }

  // ==== Actions ==============================================================

  @Override
  public void onIndexing(Indexing indexing) {
    // Unlike constraints and objectives, the indexing is stored without a validity check or
    // scenario lookup.
    decl.setIndexing(indexing);
    decl.setType(MapType.get(indexing.getDimension(), Types.ENVIRONMENT));
  }

  @Override
  public void onUnaryAttr(Token op, Expr arg) {
    switch (op.getKind()) {
    case COLON_EQUAL:
      decl.addAttr(new UnaryAttr(op.getStartPosition(), UnaryAttr.Kind.ASSIGN, arg));
      break;
    default:
      // Any operator other than ':=' is reported as an invalid attribute.
      reportInvalidAttr(op);
    }
  }

  // ==== Private interface ====================================================

  EnvironDeclSema(Sema sema, int pos, String name) {
    super(sema);
    decl = new EnvironDecl(pos, name);
  }

  // ==== Private variables ====================================================

  private EnvironDecl decl;
}
