/*
 * Models a map type as an integer dimension plus a value type, compared by value, whose descriptor
 * is one constant for every instance.
 */
package tordarex.sampl.types;

public final class MapType implements Type {

    private int dimension;

    private Type valueType;

    private MapType(int dimension, Type valueType) {
        this.dimension = dimension;
        this.valueType = valueType;
    }

    /**
     * Each call allocates a new instance, so compare results with equals rather than ==.
     */
    public static MapType get(int dimension, Type valueType) {
        return new MapType(dimension, valueType);
    }

    public Type getValueType() {
        return this.valueType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MapType mt))
            return false;
        return this.dimension == mt.dimension
                && this.valueType.equals(mt.valueType);
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, keeping equal instances' hashes equal.
        int result = 17;
        result = 31 * result + this.dimension;
        result = 31 * result + this.valueType.hashCode();
        return result;
    }

    @Override
    public String getDescriptor() {
        // Ignores dimension and value type, so maps differing in either share this descriptor.
        return "Lsampl/lang/Entity;";
    }

    @Override
    public int getDimension() {
        return this.dimension;
    }
}
