package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;

/** A loop (for or repeat) that break and continue statements can refer to. */
public class LoopContext {
    /**
     * The name is null for an unnamed loop. Loop names are compared by identity.
     */
    private Identifier name;

    public LoopContext(Identifier name) {
        this.name = name;
    }

    /** Returns the loop name (if any, otherwise null). */
    public Identifier getName() {
        return name;
    }
}
