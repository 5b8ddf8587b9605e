/*
 * Builds a ProblemDecl, typed as PROBLEM or, when indexed, as a map from the index dimension to
 * PROBLEM. onProblemItems resolves each listed name to an existing declaration whose element type
 * is variable, objective or constraint. At the first bad name it reports an error and returns
 * without setting any items.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ProblemDecl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.parser.Identifier;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.ArrayList;
import java.util.List;

final class ProblemDeclSema extends DeclSema {
	private ProblemDecl decl;

	ProblemDeclSema(Sema sema, int pos, String name, String alias) {
		super(sema);
		decl = new ProblemDecl(pos, name, alias);
	}

	@Override
	ProblemDecl getDecl() {
		return decl;
	}

	@Override
	public void onIndexing(Indexing indexing) {
		decl.setIndexing(indexing);
		decl.setType(MapType.get(indexing.getDimension(), Types.PROBLEM));
	}

	@Override
	public void onProblemItems(int colonPos, List<Token> names) {
		List<Decl> items = new ArrayList<>(names.size());

		for (Token name : names) {
			Identifier id = name.getIdentifier();
			Referable referable = id.getDecl();

			// Aborting here discards the whole list, not just this name.
			if (referable == null) {
				report(name, "'%s' is not declared", id);
				return;
			}

			if (!(referable instanceof Decl)) {
				report(name, "Expected variable, objective or constraint");
				return;
			}

			Decl decl = (Decl) referable;

			Type type = decl.getType();

			// Indexed declarations are unwrapped to their value type, so an indexed variable or
			// constraint is accepted like a scalar one.
			if (type instanceof MapType)
				type = ((MapType) type).getValueType();

			if (type != Types.VARIABLE && type != Types.OBJECTIVE && type != Types.CONSTRAINT) {
				report(name, "Expected variable, objective or constraint");
				return;
			}

			items.add(decl);
		}

		decl.setItems(items);
	}
}
