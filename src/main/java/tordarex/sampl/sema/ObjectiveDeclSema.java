/*
 * Checks an objective declaration and fills an ObjectiveDecl created as a scalar OBJECTIVE.
 * Indexing may widen the type to a map but must not include the scenario set. onDeclExpr accepts
 * numeric, symbolic, variable or expression values, or a to-come net expression. When a scenario
 * set is in use, the objective must also be an expectation: a SUM whose argument multiplies a
 * probability parameter by a base expression. checkExpectation extracts that base through
 * setBaseExpr before the full expression is stored.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IteratedExpr;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

final class ObjectiveDeclSema extends DeclSema {

  /**
   * True only when the expression refers to a ParameterDecl marked as a probability.
   */
  private static boolean isProbability(Expr e) {
    Referable decl = e.getTarget();
    return decl instanceof ParameterDecl ?
      ((ParameterDecl)decl).isProbability() : false;
  }

  /**
   * With a single-part indexing the bare factor becomes the base. Otherwise the scenario set is
   * located and the sum is rebuilt with the same start, type and kind over an indexing copied
   * without the scenario set. For example, parts {S, I} with S the scenario set give a SUM over
   * {I} around the non-probability factor.
   */
  private void setBaseExpr(IteratedExpr iterExpr, Expr expr) {
    Indexing indexing = iterExpr.getIndexing();
    if (indexing.getNumParts() != 1) {
      checkScenarioIndex(indexing, false);
      expr = new IteratedExpr(iterExpr.getStart(),
                              iterExpr.getType(),
                              iterExpr.getKind(),
                              indexing.copyWithoutScenarioSet(),
                              expr);
    }
    decl.setBaseExpr(expr);
  }

  /**
   * The left factor is tested first, so when both factors are probability parameters the right one
   * becomes the base. Since e is reassigned to the sum's argument, "Expected probability
   * multiplier" is reported at that argument rather than at the whole sum.
   */
  private boolean checkExpectation(Expr e) {
    IteratedExpr iterExpr = e instanceof IteratedExpr ? (IteratedExpr)e : null;
    if (iterExpr != null && iterExpr.getKind() == IteratedExpr.Kind.SUM) {
      e = iterExpr.getArg();
      BinaryExpr binExpr = e instanceof BinaryExpr ? (BinaryExpr)e : null;
      if (binExpr != null && binExpr.getKind() == BinaryExpr.Kind.MUL) {
        if (isProbability(binExpr.getLHS())) {
          setBaseExpr(iterExpr, binExpr.getRHS());
          return true;
        }
        if (isProbability(binExpr.getRHS())) {
          setBaseExpr(iterExpr, binExpr.getLHS());
          return true;
        }
      }
      sema.report(e, "Expected probability multiplier");
    } else {
      sema.report(e, "Expected sum over scenario set");
    }
    return false;
  }

  // ==== Accessors and mutators ===============================================

  @Override
  boolean needsScenarioConversion() {
    return true;
  }

  @Override
  ObjectiveDecl getDecl() {
    return decl;
  }

  // ==== Actions ==============================================================

  @Override
  public void onIndexing(Indexing indexing) {
    if (!Sema.isValid(indexing)) {
      return;
    }
    checkScenarioIndex(indexing, false);
    // checkScenarioIndex has just recorded the scenario position; the error is reported, but the
    // indexing and map type are still applied.
    int scenarioPartIndex = indexing.getScenarioPartIndex();
    if (scenarioPartIndex >= 0) {
      sema.report(indexing.getPart(scenarioPartIndex),
                  "Objective can't be indexed over scenario set");
    }
    decl.setIndexing(indexing);
    decl.setType(MapType.get(indexing.getDimension(), Types.OBJECTIVE));
  }

  @Override
  public void onDeclExpr(int colonPos, Expr expr) {
    boolean isValid = false;
    Type type = expr.getType();
    if (type == Types.NUMERIC ||
        type == Types.SYMBOLIC ||
        type == Types.VARIABLE ||
        type == Types.EXPR) {
      isValid = true;
    } else if (expr instanceof NetExpr) {
      NetExpr netExpr = (NetExpr)expr;
      if (netExpr.getKind() == NetExpr.Kind.TO_COME) {
        // The to-come mark is set before the expectation check, so it remains even if that check
        // later rejects the expression.
        decl.setToCome();
        isValid = true;
      }
    }
    if (!isValid) {
      sema.report(expr, "Invalid objective expression");
      return;
    }
    // The expectation form is required only while a scenario set is in use; on failure the
    // expression stays unset.
    if (sema.isScenariosetUsed() && !checkExpectation(expr)) {
      return;
    }
    decl.setExpr(expr);
  }

  // ==== Private interface ====================================================

  ObjectiveDeclSema(Sema sema, int pos, String name, boolean max, String alias) {
    super(sema);
    decl = new ObjectiveDecl(pos, name, max, alias);
    // Starts as a scalar objective; onIndexing replaces this with a map type.
    decl.setType(Types.OBJECTIVE);
  }

  // ==== Private variables ====================================================

  private ObjectiveDecl decl;
}
