/*
 * Defines the built-in functions a model can call, each with its argument letters, a call kind and
 * a return type. The constructors chain down to the full one, which turns the returnString flag
 * into STRING or NUMERIC. Each constant also serves as a Referable of type FUNCTION, with no class
 * name, indexing or suffix target. format writes the signature that the argument letters spell
 * out.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

/**
 * Built-in AMPL function.
 */
public enum Function implements Referable {

    abs("D"),
    acos("D"),
    acosh("D"),
    asin("D"),
    asinh("D"),
    atan("D"),
    atan2("DD"),
    atanh("D"),
    ceil("D"),
    cos("D"),
    exp("D"),
    floor("D"),
    log("D"),
    log10("D"),
    /**
     * VARARG makes format add a trailing ellipsis, so this prints as "max(float, float, ...)".
     */
    max("DD",Kind.VARARG),
    min("DD",Kind.VARARG),
    precision("DD"),
    trunc("DD",Kind.VARARG),
    round("DD",Kind.VARARG),
    sin("D"),
    sinh("D"),
    sqrt("D"),
    tan("D"),
    tanh("D"),

    num("C"),
    num0("C"),
    ichar("C"),
    length("C"),
    /**
     * This takes the three-argument constructor, so the return type is STRING.
     */
    substr("CCC",Kind.STATIC,true),
    sprintf("C",Kind.VARARG,true),

    match("CC"),
    sub("CCC",Kind.MATH,true),
    gsub("CCC",Kind.MATH,true),

    /**
     * getName uses the enum's own name, so this prints as "char_(float)".
     */
    char_("D",Kind.MATH,true),

    // Time
    ctime("D",Kind.VARARG,true),
    /**
     * An empty argument string makes format print "time()".
     */
    time(""),

    // Ordered sets
    first("S",Kind.STATIC),
    last("S",Kind.STATIC),
    card("S",Kind.STATIC),
    ord("DS",Kind.VARARG),
    next("DSD",Kind.VARARG),
    prev("DSD",Kind.VARARG),

    // Built-in random functions
    Normal("DD",Kind.NONSTATIC),
    /**
     * This is NONSTATIC rather than VARARG, so the empty argument list prints as "Normal01()" with
     * no ellipsis.
     */
    Normal01("",Kind.NONSTATIC),
    Uniform("DD",Kind.NONSTATIC),
    Uniform01("",Kind.NONSTATIC),
    Irand224("",Kind.NONSTATIC),
    Poisson("D",Kind.NONSTATIC),
    Beta("DD",Kind.NONSTATIC),
    Cauchy("",Kind.NONSTATIC),
    Exponential("",Kind.NONSTATIC),
    Gamma("D",Kind.NONSTATIC);


    public enum Kind {
        MATH, VARARG, STATIC, NONSTATIC
    }
    /**
     * The call kind set by the constructor; only the VARARG value changes what format writes.
     */
    private Kind kind;

    private String argTypes;
    private Type returnType;

    /**
     * The letters in argTypes stand for float ('D'), string ('C') and set ('S'). The string
     * functions (substr, sprintf, sub, gsub, char, ctime) pass true; every other returns a number.
     */
    Function(String argTypes,Kind kind,boolean returnString) {
        this.argTypes = argTypes;
        this.kind = kind;
        if (returnString)
            returnType = Types.STRING;
        else
            returnType = Types.NUMERIC;
    }

    Function(String argTypes,Kind kind) {
        this(argTypes, kind, false);
    }

    Function(String argTypes) {
        this(argTypes, Kind.MATH);
    }

    public String getArgTypes() {
        return argTypes;
    }
    public Kind getKind() {
        return kind;
    }
    public Type getReturnType() {
        return returnType;
    }

    public String getName() {
        return toString();
    }
    public Type getType() {
        return Types.FUNCTION;
    }
    public String getClassName() {
        return null;
    }
    public Indexing getIndexing() {
        return null;
    }
    public int getSuffixTarget() {
        return 0;
    }

    public void format(StringBuilder sb) {
        sb.append(getName());
        sb.append('(');
        // Letters other than D, C and S write no name, but they still get a ", " separator.
        for (int i = 0; i < argTypes.length(); i++) {
            if (i > 0)
                sb.append(", ");
            char c = argTypes.charAt(i);
            if (c == 'D')
                sb.append("float");
            else if (c == 'C')
                sb.append("string");
            else if (c == 'S')
                sb.append("set");
        }
        // With a VARARG kind, a non-empty list gets ", ..." and an empty one gets a bare "...".
        if (kind == Kind.VARARG && argTypes.length() > 0)
            sb.append(", ...");
        else if (kind == Kind.VARARG && argTypes.length() == 0)
            sb.append("...");
        sb.append(')');
    }
}
