/*
 * Parameter directions whose toString gives the arrow symbol, for example INOUT prints <->.
 */
package tordarex.sampl.ast;

/** Parameter direction types. */
public enum Direction {
    IN("<-"), OUT("->"), INOUT("<->");

    private String str;

    Direction(String s) { str = s; }

    @Override
    public String toString() { return str; }
}
