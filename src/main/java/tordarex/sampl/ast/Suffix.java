/*
 * Lists the built-in suffixes. Each has a bit mask of the declaration kinds it applies to, a value
 * type, and assignable and internal flags. supports ANDs that mask with a declaration's
 * getSuffixTarget. The constructors chain, except the (targets, Type) one, which sets fields
 * directly.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

/**
 * Built-in suffix
 */
public enum Suffix implements Referable {

    /**
     * The value 15 is 1|2|4|8, so this applies to variables, objectives, constraints and problems
     * alike.
     */
    astatus(15, Types.STRING),
    body(Suffix.CONSTRAINT),
    /**
     * The full constructor makes this internal but not assignable.
     */
    defeqn(Suffix.VARIABLE, false, true, Types.NUMERIC),
    defvar(Suffix.CONSTRAINT, false, true, Types.NUMERIC),
    dinit(Suffix.CONSTRAINT),
    dinit0(Suffix.CONSTRAINT),
    ldual(Suffix.CONSTRAINT),
    udual(Suffix.CONSTRAINT),
    dual(Suffix.CONSTRAINT | Suffix.VARIABLE),
    /**
     * The no-argument constructor means variables only, numeric, with neither flag set.
     */
    init,
    init0,
    lb(Suffix.CONSTRAINT | Suffix.VARIABLE),
    ub(Suffix.CONSTRAINT | Suffix.VARIABLE),
    lb0,
    ub0,
    lb1,
    ub1,
    lb2,
    ub2,
    lrc,
    urc,
    lbs(Suffix.CONSTRAINT),
    ubs(Suffix.CONSTRAINT),
    lslack(Suffix.CONSTRAINT | Suffix.VARIABLE),
    uslack(Suffix.CONSTRAINT | Suffix.VARIABLE),
    rc,
    slack(Suffix.CONSTRAINT | Suffix.VARIABLE),
    /**
     * The only assignable suffix with all four target bits.
     */
    sstatus(15,true,false,Types.STRING),
    status(Suffix.CONSTRAINT | Suffix.VARIABLE,Types.STRING),
    val(Suffix.VARIABLE | Suffix.OBJECTIVE),

    exitcode(Suffix.PROBLEM | Suffix.OBJECTIVE),
    message(Suffix.PROBLEM | Suffix.OBJECTIVE),
    result(Suffix.PROBLEM | Suffix.OBJECTIVE),

    stage(Suffix.VARIABLE, true, true, Types.NUMERIC),

    robustness(Suffix.CONSTRAINT, true, false, Types.NUMERIC);

    private int targets;
    private Type type;
    private boolean assignable;
    private boolean internal;

    /**
     * Single bits, so targets combine with |, as in CONSTRAINT | VARIABLE = 5.
     */
    public static final int VARIABLE = 0x1;
    public static final int OBJECTIVE = 0x2;
    public static final int CONSTRAINT = 0x4;
    public static final int PROBLEM = 0x8;

    Suffix(int targets, boolean assignable, boolean internal, Type t) {
        this.type = t;
        this.targets = targets;
        this.assignable = assignable;
        this.internal = internal;
    }

    Suffix(int targets) {
        this(targets, false, false, Types.NUMERIC);
    }

    /**
     * Sets internal but leaves assignable false.
     */
    Suffix(int targets, Type type) {
        this.type = type;
        this.targets = targets;
        internal = true;
    }

    Suffix() {
        this(Suffix.VARIABLE, false, false, Types.NUMERIC);
    }

    /**
     * For example, lb has 5. A VariableDecl gives 1, and 5 & 1 = 1, so it is supported. An
     * ObjectiveDecl gives 2, and 5 & 2 = 0, so it is not. A Referable that reports 0 is never
     * supported.
     */
    public final boolean supports(Referable decl) {
        return (targets & decl.getSuffixTarget()) != 0;
    }

    public boolean isAssignable() {
        return assignable;
    }
    public boolean isInternal() {
        return internal;
    }

    public String getName() {
        return toString();
    }
    public Type getType() {
        return type;
    }
    public String getClassName() {
        return null;
    }
    public Indexing getIndexing() {
        return null;
    }
    /**
     * Returns 0, so no suffix's supports check passes for a Suffix itself.
     */
    public int getSuffixTarget() {
        return 0;
    }

    public void format(StringBuilder sb) {
        sb.append(getName());
    }
}
