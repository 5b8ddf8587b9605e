/*
 * Checks a constraint declaration and fills a ConstraintDecl created at construction. The parser
 * drives it through indexing, suffix attributes, onEndAttrs and then the body in onDeclExpr. A
 * 'robustness' suffix sets isRobust, which switches Sema into robust-constraint mode in onEndAttrs
 * and lifts the scenario-index requirement in onDeclExpr. The sides of the body are checked by
 * checkSide, which records at most one net expression in netExpr; onDeclExpr then marks the
 * declaration net-out or to-come. The robustness-with-scenario check in onSuffixAttr sees the
 * indexing only if onIndexing ran first.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.ConditionalExpr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.DoubleInequalityExpr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.ImplicationExpr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IteratedExpr;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.NumberOfExpr;
import tordarex.sampl.ast.ParenExpr;
import tordarex.sampl.ast.SuffixAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Types;

final class ConstraintDeclSema extends DeclSema {

  /**
   * Accepts any arithmetic side, or one NetExpr across all sides checked for this declaration.
   * Because netExpr is shared, a BinaryExpr with a net expression on both sides stores the left
   * one and reports the right one as "Expected expression".
   */
  private boolean checkSide(Expr side) {
    if (Sema.isArithmetic(side)) {
      return true;
    } else if (side instanceof NetExpr) {
      if (netExpr != null) {
        sema.report(side, "Expected expression");
        return false;
      }
      netExpr = side;
      return true;
    } else {
      sema.report(side, "Type mismatch");
      return false;
    }
  }

  /**
   * Used for the outer bounds of a double inequality: they must be constant arithmetic, and a net
   * expression is rejected there without being recorded.
   */
  private boolean checkConstSide(Expr side) {
    if (Sema.isConstArithmetic(side)) {
      return true;
    } else if (side instanceof NetExpr) {
      sema.report(side, "Expected expression");
    } else {
      sema.report(side, "Expected constant arithmetic expression");
    }
    return false;
  }

  /**
   * Only PROBABILITY and EXPECTATION iterated expressions qualify; such a side exempts a
   * constraint from the scenario-index requirement in onDeclExpr.
   */
  private static boolean isProbabilityOrExpectation(Expr e) {
    if (!(e instanceof IteratedExpr)) {
      return false;
    }
    IteratedExpr.Kind kind = ((IteratedExpr)e).getKind();
    return (kind == IteratedExpr.Kind.PROBABILITY ||
            kind == IteratedExpr.Kind.EXPECTATION);
  }

  // ==== Accessors and mutators ===============================================

  @Override
  boolean needsScenarioConversion() {
    // Constraints override the base default of false.
    return true;
  }

  @Override
  ConstraintDecl getDecl() {
    return decl;
  }

  // ==== Actions ==============================================================

  @Override
  public void onIndexing(Indexing indexing) {
    if (!Sema.isValid(indexing)) {
      return;
    }
    // Passing false only records where the scenario set sits; non-scenario parts are not reported.
    checkScenarioIndex(indexing, false);
    decl.setIndexing(indexing);
    // The constraint becomes a map of CONSTRAINT whose key dimension is the total dimension of the
    // indexing.
    decl.setType(MapType.get(indexing.getDimension(), Types.CONSTRAINT));
  }

  @Override
  public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
    SuffixAttr attr = handleSuffixAttr(suffixKWPos, suffix, expr);
    if (attr == null) {
      return;
    }
    if (attr.getSuffix().toString().equals("robustness")) {
      Indexing indexing = decl.getIndexing();
      if (indexing != null && indexing.hasScenarioIndex()) {
        sema.report(suffix.getStartPosition(),
                    "Suffix 'robustness' can't be used with scenario indexing");
      }
      // The conflict with scenario indexing is only reported; the flag is still set and the
      // attribute still added.
      isRobust = true;
    }
    decl.addAttr(attr);
  }

  @Override
  public void onEndAttrs() {
    // Only robust constraints switch Sema into robust-constraint mode.
    if (isRobust) {
      sema.enterRobustConstraintExpr();
    }
  }

  @Override
  public void onDeclExpr(int colonPos, Expr expr) {
    if (expr instanceof IteratedExpr) {
      IteratedExpr iExpr = (IteratedExpr)expr;
      // Only these four iterated kinds are stored; any other iterated kind leaves the expression
      // unset. All iterated expressions skip the net and scenario checks below.
      if (iExpr.getKind() == IteratedExpr.Kind.ALLDIFF ||
          iExpr.getKind() == IteratedExpr.Kind.COUNTING ||
          iExpr.getKind() == IteratedExpr.Kind.FORALL ||
          iExpr.getKind() == IteratedExpr.Kind.EXISTS) {
        decl.setExpr(iExpr);
      }
      return;
    }
    // Implication expressions skip the side checks and go straight to the net and scenario
    // handling.
    if (!(expr instanceof ImplicationExpr)) {
      if (expr instanceof ParenExpr) {
        ParenExpr parenExpr = (ParenExpr)expr;
        if (parenExpr.getNumItems() != 1) {
          sema.report(parenExpr, "Expected single expression in parentheses");
          return;
        }
        // The inner expression is checked and stored once; the parentheses are kept only when it
        // was accepted.
        onDeclExpr(colonPos, parenExpr.getItem(0));
        if (decl.getExpr() != null)
          decl.setExpr(expr);
        return;
      } else if (expr instanceof ConditionalExpr) {
        ConditionalExpr condExpr = (ConditionalExpr)expr;
        if (!checkSide(condExpr.getThen()) || !checkSide(condExpr.getElse())) {
          return;
        }
      } else if (expr instanceof NumberOfExpr) {
        // fall through
      } else if (expr instanceof BinaryExpr) {
        BinaryExpr binExpr = (BinaryExpr)expr;
        if (!checkSide(binExpr.getLHS()) || !checkSide(binExpr.getRHS())) {
          return;
        }
      } else if (expr instanceof DoubleInequalityExpr) {
        DoubleInequalityExpr die = (DoubleInequalityExpr)expr;
        // A net expression can be accepted only in the middle, since both bounds go through
        // checkConstSide.
        if (!checkConstSide(die.getLHS()) || !checkSide(die.getMid()) ||
            !checkConstSide(die.getRHS())) {
          return;
        }
      } else {
        sema.report(expr, "Invalid constraint expression");
        return;
      }
    }
    // NET_OUT marks the declaration net-out; every other net kind marks it to-come.
    if (netExpr != null) {
      if (((NetExpr)netExpr).getKind() == NetExpr.Kind.NET_OUT) {
        decl.setNetOut();
      } else {
        decl.setToCome();
      }
    }
    // With a scenario set in use, a non-robust constraint lacking a scenario index is accepted
    // only as a BinaryExpr with a probability or expectation on one side and a constant on the
    // other. For example, a PROBABILITY left side with a constant right side passes; with a
    // non-constant right side expectConstArithmeticExpr reports it and nothing is stored.
    if (!isRobust && sema.isScenariosetUsed()) {
      Indexing indexing = decl.getIndexing();
      if (indexing == null || !indexing.hasScenarioIndex()) {
        boolean needScenarioIndex = true;
        if (expr instanceof BinaryExpr) {
          BinaryExpr binExpr = (BinaryExpr)expr;
          Expr lhs = binExpr.getLHS();
          Expr rhs = binExpr.getRHS();
          if (isProbabilityOrExpectation(lhs)) {
            if (!sema.expectConstArithmeticExpr(rhs)) {
              return;
            }
            needScenarioIndex = false;
          } else if (isProbabilityOrExpectation(rhs)) {
            if (!sema.expectConstArithmeticExpr(lhs)) {
              return;
            }
            needScenarioIndex = false;
          }
        }
        if (needScenarioIndex) {
          sema.report(decl.getStart(),
                      "Stochastic constraint is not indexed over scenario set");
          return;
        }
      }
    }
    // Reached only when every check above passed.
    decl.setExpr(expr);
  }

  // ==== Private interface ====================================================

  ConstraintDeclSema(Sema sema, int pos, String name, boolean node,
                     String alias) {
    super(sema);
    decl = new ConstraintDecl(pos, name, node, alias);
  }

  // ==== Private variables ====================================================

  private ConstraintDecl decl;
  /**
   * Stays null unless checkSide met a NetExpr; read back in onDeclExpr.
   */
  private Expr netExpr;
  private boolean isRobust;
}
