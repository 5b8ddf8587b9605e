/*
 * Builds a ParameterDecl from parser callbacks for indexing, keyword attributes, operator
 * attributes and a dist attribute, then checks the whole declaration in onEndAttrs. The item type
 * is inferred lazily: the first attribute that implies numeric, symbolic or random fixes itemType
 * and the declared type, and later attributes must agree with it. Integrality is collected in
 * numericType from the binary, integer and logical keywords, and is written to the declaration
 * only at the end if the item type is numeric. If no attribute fixes a type, fixType and
 * onEndAttrs default it to numeric.
 */
package tordarex.sampl.sema;

import tordarex.sampl.Integrality;
import tordarex.sampl.ast.Attr;
import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.DistAttr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.List;

final class ParameterDeclSema extends DeclSema {
	private ParameterDecl decl;
	/**
	 * Element type before any MapType wrapping. It stays null until the first type-implying
	 * attribute and is compared by identity with the Types constants.
	 */
	private Type itemType;
	/**
	 * Binary beats integer in either order: "binary integer" and "integer binary" both end as
	 * BINARY.
	 */
	private Integrality numericType;

	private boolean hasInitializer;
	private boolean hasDist;

	/**
	 * Status flag. Set if invalid indexing is used. In this case,
	 * errors about not using scenario indexing in random or
	 * probability parameters are suppressed.
	 */
	private boolean invalid;

	/**
	 * The first call fixes both itemType and the declared type, and any later call with a
	 * different type is reported. A stochastic symbolic parameter is reported but still typed.
	 * fixType and onEndAttrs pass a null attribute only with NUMERIC while itemType is null, so
	 * that attribute is never dereferenced.
	 */
	private void inferType(Type type, Attr otherAttr) {
		if (itemType == null) {
			if (decl.isStochastic() && type == Types.SYMBOLIC)
				sema.report(otherAttr.getPosition(),
					"Stochastic parameter can't be symbolic");

			Indexing indexing = decl.getIndexing();

			itemType = type;

			// If indexing has not arrived yet, onIndexing wraps the type later.
			if (indexing != null)
				type = MapType.get(indexing.getDimension(), type);

			decl.setType(type);
		} else if (itemType != type) {
			sema.report(otherAttr.getPosition(),
				"Attribute is incompatible with inferred type");
		}
	}

	/**
	 * Only one of =, ==, := or default may appear. A constant arithmetic value leaves the type
	 * open, for example "= 5" becomes numeric only at the end. A string value such as "= "a""
	 * makes the parameter symbolic, and any other value is rejected without adding the attribute.
	 */
	private void onInitAttr(Token op, UnaryAttr.Kind kind, Expr arg) {
		if (hasInitializer) {
			report(op, "Multiple initializers");
			return;
		}

		// Set before the argument is checked, so an initializer that was rejected still makes a
		// later one a "Multiple initializers" error.
		hasInitializer = true;

		Attr attr = new UnaryAttr(op.getStartPosition(), kind, arg);

		if (!Sema.isConstArithmetic(arg)) {
			Type type = arg.getType();

			if (type != Types.STRING) {
				sema.report(arg, "Expected constant arithmetic or string expression");
				return;
			}

			inferType(Types.SYMBOLIC, attr);
		}

		decl.addAttr(attr);
	}

	/**
	 * Bounds need a constant arithmetic argument and force the parameter to be numeric.
	 */
	private void onRelationAttr(Token op, UnaryAttr.Kind kind, Expr arg) {
		if (!sema.expectConstArithmeticExpr(arg))
			return;

		UnaryAttr attr = new UnaryAttr(op.getStartPosition(), kind, arg);

		inferType(Types.NUMERIC, attr);
		decl.addAttr(attr);
	}

	/**
	 * in and within only check the set argument and infer no type.
	 */
	private void onInAttr(Token op, UnaryAttr.Kind kind, Expr arg) {
		if (!expectSingleDimenSet(arg))
			return;

		decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
	}

	ParameterDeclSema(Sema sema, int pos, String name, ParameterDecl.Kind kind, String alias) {
		super(sema);
		decl = new ParameterDecl(pos, name, kind, alias);
		numericType = Integrality.CONTINUOUS;
	}

	@Override
	ParameterDecl getDecl() {
		return decl;
	}

	@Override
	Type fixType() {
		if (itemType == null)
			inferType(Types.NUMERIC, null);

		return decl.getType();
	}

	@Override
	public void onIndexing(Indexing indexing) {
		// Invalid indexing is recorded so that onEndAttrs skips its scenario checks and its type
		// defaulting.
		if (!Sema.isValid(indexing)) {
			invalid = true;
			return;
		}

		checkScenarioIndex(indexing, decl.isProbability());

		decl.setIndexing(indexing);

		Type type = decl.getType();

		// Rewraps a type that was inferred before indexing arrived, so that it matches the index
		// dimension.
		if (type != null)
			decl.setType(MapType.get(indexing.getDimension(), type));
	}

	@Override
	public void onBasicAttr(Token keyword) {
		BasicAttr.Kind kind;

		switch (keyword.getKind()) {
		case KW_binary:
			kind = BasicAttr.Kind.BINARY;
			numericType = Integrality.BINARY;
			break;
		case KW_integer:
			kind = BasicAttr.Kind.INTEGER;
			if (numericType != Integrality.BINARY)
				numericType = Integrality.INTEGER;
			break;
		case KW_logical:
			kind = BasicAttr.Kind.LOGICAL;
			numericType = Integrality.BINARY;
			break;
		// Symbolic is accepted only for parameters that are not stochastic. For stochastic ones
		// control falls into default and the keyword is reported as invalid.
		case KW_symbolic:
			if (!decl.isStochastic()) {
				kind = BasicAttr.Kind.SYMBOLIC;
				decl.setSymbolic(true);
				break;
			} else {
				// fall through
			}
		default:
			reportInvalidAttr(keyword);
			return;
		}

		BasicAttr attr = new BasicAttr(keyword.getStartPosition(), kind);

		// Every accepted keyword except symbolic implies numeric, so "integer symbolic" reports a
		// mismatch on symbolic.
		inferType(
			kind != BasicAttr.Kind.SYMBOLIC
				? Types.NUMERIC
				: Types.SYMBOLIC,
			attr);

		decl.addAttr(attr);
	}

	@Override
	public void onUnaryAttr(Token op, Expr arg) {
		switch (op.getKind()) {
		case EQUAL:
		case EQUAL_EQUAL:
			onInitAttr(op, UnaryAttr.Kind.EQ, arg);
			break;
		case COLON_EQUAL:
			onInitAttr(op, UnaryAttr.Kind.ASSIGN, arg);
			break;
		case KW_default:
			onInitAttr(op, UnaryAttr.Kind.DEFAULT, arg);
			break;
		case LESS:
			onRelationAttr(op, UnaryAttr.Kind.LT, arg);
			break;
		case LESS_EQUAL:
			onRelationAttr(op, UnaryAttr.Kind.LE, arg);
			break;
		case GREATER:
			onRelationAttr(op, UnaryAttr.Kind.GT, arg);
			break;
		case GREATER_EQUAL:
			onRelationAttr(op, UnaryAttr.Kind.GE, arg);
			break;
		case EXCL_EQUAL:
		// A numeric or symbolic argument is accepted without inferring a type, while a string
		// argument makes the parameter symbolic.
		case LESS_GREATER:
			{
				Attr attr = new UnaryAttr(op.getStartPosition(), UnaryAttr.Kind.NE, arg);
				Type type = arg.getType();

				if (type == Types.NUMERIC || type == Types.SYMBOLIC) {
					// ok
				} else if (type == Types.STRING) {
					inferType(Types.SYMBOLIC, attr);
				} else {
					sema.report(arg, "Type mismatch");
					// The break leaves the switch before addAttr, so a mismatched attribute is
					// dropped.
					break;
				}

				decl.addAttr(attr);
			}
			break;
		case KW_in:
			onInAttr(op, UnaryAttr.Kind.IN, arg);
			break;
		case KW_within:
			onInAttr(op, UnaryAttr.Kind.WITHIN, arg);
			break;
		default:
			reportInvalidAttr(op);
		}
	}

	@Override
	public void onDistAttr(int distPos, Token name, List<Expr> args, int rparenPos) {
		assert name.isKeywordOrIdentifier();

		// A dist attribute is valid only on random parameters without a scenario index, at most
		// once, and only for the "symmetric" distribution.
		if (!decl.isRandom()) {
			reportInvalidAttr(distPos, TokenKind.KW_dist);
			return;
		}

		Indexing indexing = decl.getIndexing();

		if (indexing != null && indexing.hasScenarioIndex()) {
			sema.report(distPos, "Attribute 'dist' can't be used with scenario indexing");
			return;
		}

		if (hasDist) {
			sema.report(distPos, "Duplicate attribute 'dist'");
			return;
		}

		// Set before the name is checked, so an unknown distribution still counts as a dist for
		// the duplicate check and for the missing-dist check in onEndAttrs.
		hasDist = true;

		if (!name.getIdentifier().toString().equals("symmetric")) {
			report(name, "Unknown distribution");
			return;
		}

		if (!sema.checkArgs(args, rparenPos, "NN"))
			return;

		decl.setDistAttr();

		// The first two arguments accepted by checkArgs become the DistAttr operands.
		Attr attr = new DistAttr(distPos, args.get(0), args.get(1));
		decl.addAttr(attr);
		inferType(Types.RANDOM, attr);
	}

	@Override
	public void onEndAttrs() {
		if (invalid)
			return;

		Indexing indexing = decl.getIndexing();
		boolean hasScenarioIndex = indexing != null && indexing.hasScenarioIndex();

		if (decl.isRandom()) {
			if (!hasDist && !hasScenarioIndex) {
				sema.report(decl.getStart(),
					"Random parameter is not indexed over scenario set" +
					" and has no dist attribute");
			}
		} else if (decl.isProbability()) {
			if (!hasScenarioIndex) {
				sema.report(decl.getStart(),
					"Probability parameter is not indexed over scenario set");
			}
		}

		// With no typing attribute the parameter becomes numeric and continuous. For a numeric
		// item type the collected integrality is stored, and symbolic or random parameters get no
		// numeric type.
		if (itemType == null) {
			inferType(Types.NUMERIC, null);
			decl.setNumericType(Integrality.CONTINUOUS);
		} else if (itemType == Types.NUMERIC) {
			decl.setNumericType(numericType);
		}
	}
}
