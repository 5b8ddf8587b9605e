/*
 * Base semantic handler for one declaration, receiving the parser's callbacks. By default every
 * attribute callback reports the attribute as invalid, so a subclass overrides exactly the
 * callbacks its declaration accepts. Shared helpers validate suffix attributes, locate the
 * scenario set inside an indexing and report errors. onEndAttrs, onDeclExpr and onTableBody do
 * nothing unless overridden, and onProblemItems asserts it is never called. Subclasses supply the
 * declaration through getDecl, which onAliasComment writes the alias into.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.Suffix;
import tordarex.sampl.ast.SuffixAttr;
import tordarex.sampl.parser.DeclAction;
import tordarex.sampl.parser.Identifier;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.SetType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.List;

abstract class DeclSema implements DeclAction {

  /**
   * Returns null without a report when the value's type is UNKNOWN; otherwise the suffix must
   * exist, be assignable and get a constant arithmetic value, each failure being reported before
   * null is returned.
   */
  final SuffixAttr handleSuffixAttr(int suffixKWPos,
                                    Token name,
                                    Expr expr) {
    if (expr.getType() == Types.UNKNOWN) {
      return null;
    }

    Identifier id = name.getIdentifier();
    Suffix suffix = sema.findSuffix(id.toString());
    if (suffix == null) {
      report(name, "Unknown suffix '%s'", id);
      return null;
    } else if (!suffix.isAssignable()) {
      report(name, "Suffix '%s' is not assignable", id);
      return null;
    }
    if (!sema.expectConstArithmeticExpr(expr)) {
      return null;
    }
    return new SuffixAttr(suffixKWPos, id, suffix, expr);
  }

  // ==== Error handling =======================================================

  final void report(Token token, String message, Object ... args) {
    // Only report and reportInvalidAttr set hasErrors; helpers that call sema.report directly,
    // such as expectSingleDimenSet and checkScenarioIndex, leave it unchanged.
    hasErrors = true;
    sema.report(token.getStartPosition(),
                message, args);
  }

  final void reportInvalidAttr(int pos, TokenKind kind) {
    hasErrors = true;
    sema.report(pos, "The attribute '%s' is invalid in this declaration", kind);
  }

  final void reportInvalidAttr(Token op) {
    reportInvalidAttr(op.getStartPosition(), op.getKind());
  }

  /**
   * The expression must have a SetType of dimension exactly 1; each failure is reported and yields
   * false.
   */
  final boolean expectSingleDimenSet(Expr e) {
    Type type = e.getType();
    if (!(type instanceof SetType)) {
      sema.report(e, "Type mismatch");
      return false;
    }
    if (type.getDimension() != 1) {
      sema.report(e, "Dimension mismatch");
      return false;
    }
    return true;
  }

  /**
   * Finds the part whose index set targets a scenario set, the last one winning if several do, and
   * with probability true reports every other part. The sub-index is the summed dimension of the
   * parts before it. For parts of dimensions 1, 2 and then the scenario set, the part index is 2
   * and the sub-index 1 + 2 = 3. The target is cast to SetDecl when non-null.
   */
  final void checkScenarioIndex(Indexing indexing,
                                boolean probability) {
    int scenarioPartIndex = -1;
    List<Expr> parts = indexing.getParts();
    for (int i = 0; i < parts.size(); i++) {
      Expr part = parts.get(i);
      Referable decl = Sema.getIndexSetExpr(part).getTarget();
      if (decl != null && ((SetDecl)decl).isScenarioSet()) {
        scenarioPartIndex = i;
      } else if (probability) {
        sema.report(part,
                    "Probability parameter can only be indexed over " +
                    "scenario set");
      }
    }
    if (scenarioPartIndex != -1) {
      int scenarioSubIndex = 0;
      for (int i = 0; i < scenarioPartIndex; i++) {
        scenarioSubIndex += parts.get(i).getDimension();
      }
      indexing.setScenarioIndices(scenarioPartIndex, scenarioSubIndex);
    }
  }

  // ==== Accessors ============================================================

  boolean hasErrors() {
    return hasErrors;
  }

  /**
   * Constraint and objective handlers override this to true.
   */
  boolean needsScenarioConversion() {
    return false;
  }

  abstract Decl getDecl();

  Type fixType() {
    return null;
  }

  // ==== Actions ==============================================================

  @Override
  public void onBasicAttr(Token keyword) {
    reportInvalidAttr(keyword);
  }

  @Override
  public void onUnaryAttr(Token op, Expr arg) {
    reportInvalidAttr(op);
  }

  @Override
  public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
    reportInvalidAttr(suffixKWPos, TokenKind.KW_suffix);
  }

  @Override
  public void onArcAttr(Token keyword, Expr ref, Expr expr, Expr indexing) {
    reportInvalidAttr(keyword);
  }

  /**
   * Skips leading '#' and space characters but always keeps the last character, so "## cost" gives
   * "cost" (begin stops at 3) and "###" gives "#". An empty comment makes charAt throw; the
   * exception is caught, its message printed to standard output, and the alias left unchanged.
   */
  @Override
  public void onAliasComment(String comment) {
  	try {

  		int begin = 0;

  		while ((comment.charAt(begin) == '#'|| comment.charAt(begin) == ' ')
  				&& begin < comment.length() - 1) {
  			begin++;
  		}

  		if(begin < comment.length()) {
  			getDecl().setAlias(comment.substring(begin));
  		}

  	} catch (Exception ex) {

  		System.out.println(ex.getMessage());

  	}

  }

  @Override
  public void onCoeffAttr(Token keyword, Indexing indexing, Expr ref,
                          Expr coeff) {
    reportInvalidAttr(keyword);
  }

  @Override
  public void onDistAttr(int distPos, Token name, List<Expr> args,
                         int rparenPos) {
    reportInvalidAttr(distPos, TokenKind.KW_dist);
  }

  @Override
  public void onEndAttrs() {
    // do nothing
  }

  @Override
  public void onDeclExpr(int colonPos, Expr expr) {
    // do nothing
  }

  @Override
  public void onTableBody(Token inout, List<Expr> strings, Expr keySet,
                          Direction d, int lbracketPos, List<Expr> keyCols,
                          int rbracketPos, Token keyInout, Expr inExpr,
                          List<ColGroup> dataCols) {
    // do nothing
  }

  @Override
  public void onProblemItems(int colonPos, List<Token> names) {
    // Problem items are not expected for any declaration handled by these classes; with assertions
    // enabled this call fails.
    assert false;
  }

  // ==== Private interface ====================================================

  DeclSema(Sema sema) {
    this.sema = sema;
  }

  // ==== Private variables ====================================================

  Sema sema;
  /**
   * Set only by report and reportInvalidAttr.
   */
  boolean hasErrors;
}
