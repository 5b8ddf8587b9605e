package tordarex.sampl.sema;

/**
 * Tells where 'include', 'model' and 'data' look for files.
 */
public interface IncludeDirProvider {
    /**
     * Returns the directories separated by "\n", or null or "" to use the file name as given.
     */
    String getIncludes();
}
