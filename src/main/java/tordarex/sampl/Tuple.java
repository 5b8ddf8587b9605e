package tordarex.sampl;

import java.util.Arrays;

/**
 * A data key of several parts, such as (a,2) for param p[a,2]. Items are String for data words and
 * Double for numbers. A key of one part is passed as the bare value instead. Callers hand over an
 * array they no longer change.
 */
public final class Tuple {
    private final Object[] items;

    public Tuple(Object... items) {
        this.items = items;
    }

    public int size() { return items.length; }

    public Object get(int index) { return items[index]; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && Arrays.equals(items, ((Tuple) o).items);
    }

    @Override
    public int hashCode() { return Arrays.hashCode(items); }

    /**
     * The items separated by commas in parentheses, for example "(a,2.0)".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(items[i]);
        }
        return sb.append(')').toString();
    }
}
