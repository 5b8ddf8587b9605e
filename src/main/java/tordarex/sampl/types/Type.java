package tordarex.sampl.types;

/**
 * Type of an expression or declaration. The shared constants in {@link Types} are compared by
 * identity, other types with equals.
 */
public interface Type {
    String getDescriptor();

    /**
     * Returns 1 for the plain types, the member arity for sets and tuples and the number of
     * subscripts for maps.
     */
    int getDimension();
}
