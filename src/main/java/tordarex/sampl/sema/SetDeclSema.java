/*
 * Builds a SetDecl while keeping one dimension that every attribute must agree with, where 0 means
 * not yet known. Scenario sets must be one-dimensional and may not be indexed. At the end of the
 * attributes, fixType sets the type to a SetType of the known dimension, or 1 by default, and
 * wraps it in a MapType if the set is indexed.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.NumericLiteral;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.SetType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

final class SetDeclSema extends DeclSema {
	private SetDecl decl;
	private int dimen;
	private boolean hasInitializer;

	/**
	 * Accepts the new dimension if none is known or if it equals the current one. For example,
	 * "dimen 2" followed by "ordered", which needs 1, reports a mismatch. A scenario set rejects
	 * any dimension other than 1.
	 */
	private boolean setDimen(int newDimen, Token op) {
		if (dimen == 0 || dimen == newDimen) {
			if (newDimen != 1 && decl.isScenarioSet()) {
				report(op, "Scenarioset must be 1-dimensional");
				return false;
			}

			dimen = newDimen;
			return true;
		}

		report(op, "Dimension mismatch");
		return false;
	}

	SetDeclSema(Sema sema, int pos, String name, boolean isScenarioset, String alias) {
		super(sema);
		decl = new SetDecl(pos, name, isScenarioset, alias);
		dimen = 0;
		hasInitializer = false;
	}

	@Override
	SetDecl getDecl() {
		return decl;
	}

	@Override
	Type fixType() {
		// A type already set is returned unchanged, so repeated calls are harmless.
		Type type = decl.getType();

		if (type != null)
			return type;

		// With no dimension seen the set is one-dimensional. For example, dimension 2 indexed over
		// a 1-dimensional indexing becomes MapType(1, SetType(2)).
		type = SetType.get(dimen != 0 ? dimen : 1);

		Indexing indexing = decl.getIndexing();

		if (indexing != null)
			type = MapType.get(indexing.getDimension(), type);

		decl.setType(type);

		return type;
	}

	@Override
	public void onIndexing(Indexing indexing) {
		if (decl.isScenarioSet())
			sema.report(indexing, "Scenarioset can't have indexing");
		else
			decl.setIndexing(indexing);
	}

	@Override
	public void onBasicAttr(Token keyword) {
		if (!keyword.is(TokenKind.KW_ordered)
		&& !keyword.is(TokenKind.KW_circular)
		&& !keyword.is(TokenKind.KW_reversed)) {
			reportInvalidAttr(keyword);
			return;
		}

		// The ordering keywords imply a one-dimensional set.
		if (!setDimen(1, keyword))
			return;

		BasicAttr.Kind k;

		if (keyword.is(TokenKind.KW_ordered)) {
			decl.setOrdered();
			k = BasicAttr.Kind.ORDERED;
		} else if (keyword.is(TokenKind.KW_circular)) {
			decl.setCircular();
			k = BasicAttr.Kind.CIRCULAR;
		} else {
			decl.setReversed();
			k = BasicAttr.Kind.REVERSED;
		}

		decl.addAttr(new BasicAttr(keyword.getStartPosition(), k));
	}

	@Override
	public void onUnaryAttr(Token op, Expr arg) {
		UnaryAttr.Kind kind;
		int newDimen;

		if (op.is(TokenKind.KW_dimen)) {
			kind = UnaryAttr.Kind.DIMEN;
			newDimen = 0;

			// Only a numeric literal is accepted, and the cast truncates: 2.7 becomes 2 and 0.5
			// becomes 0, which is then rejected. A non-literal argument leaves 0 and is rejected
			// too.
			if (arg instanceof NumericLiteral)
				newDimen = (int) ((NumericLiteral) arg).getValue();

			if (newDimen <= 0) {
				sema.report(arg, "Dimension is not a positive integer");
				return;
			}
		} else {
			boolean isInitializer = false;

			switch (op.getKind()) {
			case EQUAL:
			case EQUAL_EQUAL:
				kind = UnaryAttr.Kind.EQ;
				isInitializer = true;
				break;
			case COLON_EQUAL:
				kind = UnaryAttr.Kind.ASSIGN;
				isInitializer = true;
				break;
			case KW_default:
				kind = UnaryAttr.Kind.DEFAULT;
				isInitializer = true;
				break;
			case KW_in:
				kind = UnaryAttr.Kind.IN;
				break;
			case KW_within:
				kind = UnaryAttr.Kind.WITHIN;
				break;
			case KW_by:
				kind = UnaryAttr.Kind.BY;
				break;
			default:
				reportInvalidAttr(op);
				return;
			}

			Type type = arg.getType();

			if (type instanceof SetType) {
				newDimen = type.getDimension();

				// Initializers are counted only once the argument is known to be a set, so a
				// mismatched initializer does not block a later one.
				if (isInitializer) {
					if (hasInitializer) {
						report(op, "Multiple initializers");
						return;
					}

					hasInitializer = true;
				}
			} else if (type == Types.UNKNOWN) {
				// An unknown type keeps the current dimension, so no conflict is reported and the
				// attribute is still added.
				newDimen = dimen;
			} else {
				sema.report(arg, "Type mismatch");
				return;
			}
		}

		// newDimen is 0 only for an unknown-typed argument while no dimension is known, and then
		// there is nothing to check.
		if (newDimen != 0) {
			if (!setDimen(newDimen, op))
				return;
		}

		decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
	}

	@Override
	public void onEndAttrs() {
		fixType();
	}
}
