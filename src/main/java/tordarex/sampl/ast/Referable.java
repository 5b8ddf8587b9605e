package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

/**
 * Something that can be referenced in the code, i.e. declared variable,
 * built-in collection, function or suffix
 */
public interface Referable {

    public String getName();
    public Type getType();
    public String getClassName();
    /**
     * Built-in functions and suffixes return null here and from getClassName.
     */
    public Indexing getIndexing();

    /**
     * Returns one of the:
     * - Suffix.CONSTRAINT
     * - Suffix.VARIABLE
     * - Suffix.OBJECTIVE
     * - Suffix.PROBLEM
     * - 0 if it's none of the above
     */
    public int getSuffixTarget();
    public void format(StringBuilder sb);
}
