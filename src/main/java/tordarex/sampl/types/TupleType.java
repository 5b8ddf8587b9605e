package tordarex.sampl.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Type of a parenthesised list of items such as (i,j), with the number of items as its
 * dimension. One instance is cached per arity, and equality is by arity.
 */
public final class TupleType implements Type {

    private static final List<TupleType> cache = new ArrayList<TupleType>();

    private final int arity;

    private TupleType(int arity) {
        this.arity = arity;
    }

    public static synchronized TupleType get(int arity) {
        while (cache.size() <= arity)
            cache.add(new TupleType(cache.size()));
        return cache.get(arity);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TupleType tt && this.arity == tt.arity;
    }

    @Override
    public int hashCode() {
        return 31 * 23 + this.arity;
    }

    @Override
    public String getDescriptor() {
        return "Lsampl/lang/Tuple;";
    }

    @Override
    public int getDimension() {
        return this.arity;
    }
}
