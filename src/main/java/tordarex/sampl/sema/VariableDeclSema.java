/*
 * Builds a VariableDecl from parser callbacks. Indexing types it as a map to VARIABLE, and keyword
 * attributes set integrality. Operator attributes are bounds, initializers or a set membership,
 * with flags that reject a second lower bound, upper bound or initializer. Suffix, from/to arc and
 * obj/coeff/cover attributes are also checked: arcs must refer to node constraints, coefficients
 * to objectives or non-node constraints. needsScenarioConversion reports true for every variable.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.ArcAttr;
import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.CoeffAttr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.SuffixAttr;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.ast.VariableDecl;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Types;

final class VariableDeclSema extends DeclSema {
	private VariableDecl decl;
	/**
	 * "=" sets both this flag and hasUpper, so it conflicts with any other bound.
	 */
	private boolean hasLower;
	private boolean hasUpper;
	private boolean hasInit;

	/**
	 * Shared by := and default, so only one of them may appear. The flag is set before the
	 * expression is checked.
	 */
	private boolean checkInitializer(Token op, Expr arg) {
		if (hasInit) {
			report(op, "Multiple initializers");
			return false;
		}

		hasInit = true;
		return sema.expectConstArithmeticExpr(arg);
	}

	VariableDeclSema(Sema sema, int pos, String name, boolean arc, String alias) {
		super(sema);
		decl = new VariableDecl(pos, name, arc, alias);
	}

	@Override
	boolean needsScenarioConversion() {
		return true;
	}

	@Override
	VariableDecl getDecl() {
		return decl;
	}

	@Override
	public void onIndexing(Indexing indexing) {
		// Invalid indexing is ignored, which leaves the declaration unindexed and untyped here.
		if (!Sema.isValid(indexing))
			return;

		checkScenarioIndex(indexing, false);

		decl.setIndexing(indexing);
		decl.setType(MapType.get(indexing.getDimension(), Types.VARIABLE));
	}

	@Override
	public void onBasicAttr(Token keyword) {
		BasicAttr.Kind kind;

		switch (keyword.getKind()) {
		case KW_binary:
		// logical is recorded as the same BINARY kind.
		case KW_logical:
			kind = BasicAttr.Kind.BINARY;
			break;
		case KW_integer:
			kind = BasicAttr.Kind.INTEGER;
			break;
		default:
			reportInvalidAttr(keyword);
			return;
		}

		decl.addAttr(new BasicAttr(keyword.getStartPosition(), kind));
	}

	@Override
	public void onUnaryAttr(Token op, Expr arg) {
		UnaryAttr.Kind kind;

		switch (op.getKind()) {
		case LESS_EQUAL:
			if (hasUpper) {
				report(op, "Multiple bounds");
				return;
			}
			// Set before the expression is checked, so a rejected bound still blocks a second one.
			hasUpper = true;
			if (!sema.expectConstArithmeticExpr(arg))
				return;
			kind = UnaryAttr.Kind.LE;
			break;
		case EQUAL:
		case EQUAL_EQUAL:
			if (hasLower || hasUpper) {
				report(op, "Multiple bounds");
				return;
			}
			hasLower = hasUpper = true;
			// Unlike <= and >=, the fixed value needs only an arithmetic expression, not a
			// constant one. For example, ">= 0, = 5" reports multiple bounds.
			if (!sema.expectArithmeticExpr(arg))
				return;
			kind = UnaryAttr.Kind.EQ;
			break;
		case GREATER_EQUAL:
			if (hasLower) {
				report(op, "Multiple bounds");
				return;
			}
			hasLower = true;
			if (!sema.expectConstArithmeticExpr(arg))
				return;
			kind = UnaryAttr.Kind.GE;
			break;
		case COLON_EQUAL:
			if (!checkInitializer(op, arg))
				return;
			kind = UnaryAttr.Kind.ASSIGN;
			break;
		case KW_default:
			if (!checkInitializer(op, arg))
				return;
			kind = UnaryAttr.Kind.DEFAULT;
			break;
		case KW_in:
			if (!expectSingleDimenSet(arg))
				return;
			kind = UnaryAttr.Kind.IN;
			break;
		default:
			reportInvalidAttr(op);
			return;
		}

		decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
	}

	@Override
	public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
		SuffixAttr attr = handleSuffixAttr(suffixKWPos, suffix, expr);

		if (attr == null)
			return;

		// The suffix decides whether it applies to this declaration, and if not the attribute is
		// dropped.
		if (!attr.getSuffix().supports(decl)) {
			report(suffix, "Suffix '%s' can't be applied to variable", suffix.getIdentifier());
			return;
		}

		decl.addAttr(attr);
	}

	@Override
	public void onArcAttr(Token keyword, Expr ref, Expr expr, Expr index) {
		assert keyword.is(TokenKind.KW_from) || keyword.is(TokenKind.KW_to);

		// from and to are valid only on arc variables.
		if (!decl.isArc()) {
			reportInvalidAttr(keyword);
			return;
		}

		ConstraintDecl conDecl = null;

		// The target is cast only when the reference is constraint-typed, and that constraint must
		// be a node.
		if (ref.getType() == Types.CONSTRAINT)
			conDecl = (ConstraintDecl) ref.getTarget();

		if (conDecl == null || !conDecl.isNode()) {
			sema.report(ref, "Expected node");
			return;
		}

		// The flow expression is optional but must be constant arithmetic when present.
		if (expr != null && !sema.expectConstArithmeticExpr(expr))
			return;

		// The boolean is true for "to" and false for "from".
		decl.addAttr(new ArcAttr(keyword.getStartPosition(), keyword.is(TokenKind.KW_to), ref, expr, index));
	}

	@Override
	public void onCoeffAttr(Token keyword, Indexing indexing, Expr ref, Expr coeff) {
		CoeffAttr.Kind kind;

		if (keyword.is(TokenKind.KW_obj)) {
			if (ref.getType() != Types.OBJECTIVE) {
				sema.report(ref, "Expected objective");
				return;
			}

			ObjectiveDecl objDecl = (ObjectiveDecl) ref.getTarget();

			// An objective that has an expression but lacks to_come is reported, but the attribute
			// is still added.
			if (objDecl.getExpr() != null && !objDecl.hasToCome())
				sema.report(ref, "'to_come' not specified for '%s'", objDecl.getName());

			kind = CoeffAttr.Kind.OBJ;
		} else {
			// coeff and cover both become COEFF and need a constraint that is not a node.
			assert keyword.is(TokenKind.KW_coeff) || keyword.is(TokenKind.KW_cover);

			ConstraintDecl conDecl = null;

			if (ref.getType() == Types.CONSTRAINT)
				conDecl = (ConstraintDecl) ref.getTarget();

			if (conDecl == null || conDecl.isNode()) {
				sema.report(ref, "Expected constraint");
				return;
			}

			// A missing to_come is reported without stopping the attribute.
			if (!conDecl.hasToCome())
				sema.report(ref, "'to_come' not specified for '%s'", conDecl.getName());

			kind = CoeffAttr.Kind.COEFF;
		}

		if (coeff != null) {
			if (!sema.expectArithmeticExpr(coeff))
				return;

			// Once the coefficient passes the arithmetic check, its type is set to numeric.
			coeff.setType(Types.NUMERIC);
		}

		decl.addAttr(new CoeffAttr(keyword.getStartPosition(), kind, indexing, ref, coeff));
	}
}
