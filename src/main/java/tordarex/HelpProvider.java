/*
 * Builds, once at class load, a read-only map from AMPL item names to lists of help snippets and
 * serves it through two static getters. The static block fills a local HashMap in a fixed order:
 * hand-written commands, a table of command descriptions, option groups, sum and prod, then
 * function groups. Option and function rows go through addHelps, which stores a snippet plus a
 * see-also table under each new key and puts a repeated key's extra snippet before that table.
 * Later steps add to lists made by earlier ones, so reordering the steps reorders the snippets
 * returned.
 */
package tordarex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Provides help for AMPL items such as commands and options.
 */
public class HelpProvider {
    // Static map: key = item name, value = list of markdown help snippets
    private static final Map<String, List<String>> helpMap;

    static {
        // Every step below fills this map in place, and it is wrapped as unmodifiable only at the
        // end, so all keys and lists must be added before that final assignment. A HashMap gives
        // no fixed order when the keys are later iterated through getAllHelp.
        Map<String, List<String>> map = new HashMap<>();

        // Returns the list stored for a key, creating it if absent
        Function<String, List<String>> ensureList = key -> map.computeIfAbsent(key, k -> new ArrayList<>());

        // Each ensureList call for the same key returns the one list already held in the map, so
        // the two cd snippets end up together in insertion order: first the bare cd form, then the
        // cd <dirname> form.
        ensureList.apply("cd").add(new MarkdownBuilder()
                .addCodeTitle("cd ", "ampl")
                .addParagraph("Shows the current working directory.")
                .build());
        ensureList.apply("cd").add(new MarkdownBuilder()
                .addCodeTitle("cd <dirname>", "ampl")
                .addParagraph("Change current working directory to the one specified.")
                .build());

        // The key includes the placeholder text, so only the exact string commands <filename>
        // finds this entry, and getHelp with just commands returns null.
        ensureList.apply("commands <filename>").add(new MarkdownBuilder()
                .addCodeTitle("commands <filename>", "ampl")
                .addParagraph("Include the file specified.")
                .build());

        ensureList.apply("data").add(new MarkdownBuilder()
                .addCodeTitle("data", "ampl")
                .addParagraph("Switch to data mode.")
                .build());

        // This key is separate from data above, so getHelp with data returns only the mode-switch
        // snippet, and getHelp with data <filename> returns only this one.
        ensureList.apply("data <filename>").add(new MarkdownBuilder()
                .addCodeTitle("data <filename>", "ampl")
                .addParagraph("Include the data file specified.")
                .build());

        // The display list gets its two snippets from this call and the next, with no see-also
        // text at the end. addHelps relies on a see-also entry in the last slot only for lists it
        // creates itself.
        ensureList.apply("display").add(new MarkdownBuilder()
                .addCodeTitle("display <entity> [<entity> ...]", "ampl")
                .addParagraph("Display the value(s) of one or more model entities (variables, parameters, sets, etc.).")
                .build());

        ensureList.apply("display").add(new MarkdownBuilder()
                .addCodeTitle("display <expression>", "ampl")
                .addParagraph("Display the value of an arbitrary expression.")
                .build());

        ensureList.apply("include").add(new MarkdownBuilder()
                .addCodeTitle("include", "ampl")
                .addParagraph("Include the contents of a file as AMPL code.")
                .build());

        // This follows the same split as data: include alone and include <filename> are distinct
        // keys, each holding one snippet.
        ensureList.apply("include <filename>").add(new MarkdownBuilder()
                .addCodeTitle("include <filename>", "ampl")
                .addParagraph("Include the file specified.")
                .build());

        // Both let forms share one key, so a lookup of let returns the plain assignment first and
        // the indexed form second.
        ensureList.apply("let").add(new MarkdownBuilder()
                .addCodeTitle("let <var> := <value>", "ampl")
                .addParagraph("Assign a value to a variable or parameter.")
                .build());

        ensureList.apply("let").add(new MarkdownBuilder()
                .addCodeTitle("let <indexingexpr>[...] := <expr>", "ampl")
                .addParagraph("Assign a value to an indexed variable or parameter.")
                .build());

        ensureList.apply("model").add(new MarkdownBuilder()
                .addCodeTitle("model", "ampl")
                .addParagraph("Switch to model mode.")
                .build());

        ensureList.apply("model").add(new MarkdownBuilder()
                .addCodeTitle("model <filename>", "ampl")
                .addParagraph("Include the model specified.")
                .build());

        // The option key is the command name, not an option name. Individual options such as
        // display_width are stored under their own keys by addOptionsHelps.
        ensureList.apply("option").add(new MarkdownBuilder()
                .addCodeTitle("option <option-name> <value>", "ampl")
                .addParagraph("Set the value of an AMPL option.")
                .build());

        // The trailing semicolon belongs only to the code title text. The key stays option, so
        // both option forms come back together in this order.
        ensureList.apply("option").add(new MarkdownBuilder()
                .addCodeTitle("option <option-name>;", "ampl")
                .addParagraph("Display the current value of an AMPL option.")
                .build());

        // print, printf, read and solve also appear in the command table below, whose loop appends
        // through ensureList. Each of these lists therefore ends with the short table description
        // after the snippets written here; print, for example, holds print <expression> followed
        // by print.
        ensureList.apply("print").add(new MarkdownBuilder()
                .addCodeTitle("print <expression>", "ampl")
                .addParagraph("Print the value of an expression or entity.")
                .build());

        ensureList.apply("printf").add(new MarkdownBuilder()
                .addCodeTitle("printf <format-string> [, <expr1>, ...]", "ampl")
                .addParagraph("Print formatted output using a format string and expressions.")
                .build());

        ensureList.apply("read").add(new MarkdownBuilder()
                .addCodeTitle("read <filename>", "ampl")
                .addParagraph("Read AMPL commands or data from a file.")
                .build());

        // Multi-word keys such as read table and write table are separate from read and write, so
        // each of them holds only its own snippet.
        ensureList.apply("read table").add(new MarkdownBuilder()
                .addCodeTitle("read table <table-name>", "ampl")
                .addParagraph("Read data from a table into AMPL.")
                .build());

        // solve ends up with three snippets: this one, the subproblem form next, and the one-line
        // description that the command table loop appends.
        ensureList.apply("solve").add(new MarkdownBuilder()
                .addCodeTitle("solve", "ampl")
                .addParagraph("Solve the current model instance using the default solver.")
                .build());

        ensureList.apply("solve").add(new MarkdownBuilder()
                .addCodeTitle("solve <subproblem>", "ampl")
                .addParagraph("Solve a named subproblem (if defined).")
                .build());

        ensureList.apply("write table").add(new MarkdownBuilder()
                .addCodeTitle("write table <table-name>", "ampl")
                .addParagraph("Write data from AMPL to a table.")
                .build());

        // Each row is a command name and a one-line description. The name serves both as the map
        // key and as the code title. Rows are read by position, so every row needs at least two
        // entries or the loop throws ArrayIndexOutOfBoundsException.
        String[][] commandData = {
            {"call", "invoke imported function"},
            {"check", "perform all check commands"},
            {"close", "close file"},
            {"delete", "delete model entities"},
            {"drop", "drop a constraint or objective"},
            {"end", "end input from current input file"},
            {"environ", "set environment for a problem instance"},
            {"exit", "exit AMPL with status value"},
            {"expand", "show expansion of model entities"},
            {"fix", "freeze a variable at its current value"},
            {"load", "load dynamic function library"},
            {"objective", "select an objective to be optimized"},
            {"print", "print model entities and expressions unformatted"},
            {"printf", "print model entities and expressions formatted"},
            {"problem", "define or switch to a named problem"},
            {"purge", "remove model entities"},
            {"quit", "terminate AMPL"},
            {"read", "take input from a file"},
            {"redeclare", "change declaration of entity"},
            {"reload", "reload dynamic function library"},
            {"remove", "remove file"},
            {"reset", "reset specified entities to their initial state"},
            {"restore", "undo a drop command"},
            {"shell", "temporary escape to operating system to run commands"},
            {"show", "show names of model entities"},
            {"snapshot", "save current state of model entities"},
            {"solexpand", "show expansion as seen by solver"},
            {"solution", "import variable values as if from a solver"},
            {"solve", "send current instance to a solver and retrieve solution"},
            {"update", "allow updating data"},
            {"unfix", "undo a fix command"},
            {"unload", "unload dynamic function library"},
            {"write", "write out a problem instance"},
            {"xref", "show dependencies among entities"}
        };
        // This loop runs after the hand-written entries. For names that appear in both places, the
        // hand-written snippets therefore come first and the short description comes last.
        for (String[] c : commandData) {
            String key = c[0];
            String desc = c[1];

            // Because this goes through ensureList rather than put, an existing list is extended,
            // not replaced, and no see-also text is attached to command entries.
            ensureList.apply(key).add(new MarkdownBuilder()
                .addCodeTitle(key, "ampl")
                .addParagraph(desc)
                .build());
        }

        // The map already holds every command key when option groups are added. Any option name
        // equal to a command name would therefore take the existing-key branch in addHelps instead
        // of getting its own see-also table.
        addOptionsHelps(map);

        // sum and prod are built outside addHelps, so each of their lists holds one snippet with a
        // code example and no see-also text.
        List<String> sumHelp = new ArrayList<>();
        sumHelp.add(new MarkdownBuilder()
            .addCodeTitle("sum {indexing-expr} expr", "ampl")
            .addParagraph("Returns the sum of the expression over the specified indexing expression.")
            .addCode("sum{i in 1..100} (a[i]+b[i])")
            .build());
        // put replaces whatever list the key held, and no earlier step uses sum. Functions are
        // added afterwards, so a function row named sum would be appended to this one-element list
        // rather than replacing it.
        map.put("sum", sumHelp);

        List<String> prodHelp = new ArrayList<>();
        prodHelp.add(new MarkdownBuilder()
            .addCodeTitle("prod {indexing} expr", "ampl")
            .addParagraph("Returns the product of the expression over the specified set.")
            .addCode("prod{i in 1..100} a[i]")
            .build());
        // This uses the same pattern as sum: one snippet with a code example, stored with put.
        map.put("prod", prodHelp);

        // Function groups come last. After this call the static block wraps the map with
        // Collections.unmodifiableMap, which blocks changes to the map but leaves each stored
        // ArrayList as it is.
        addFunctionsHelps(map);

        // Freeze map as unmodifiable
        helpMap = Collections.unmodifiableMap(map);
    }

    /**
     * Adds arithmetic, random and string function entries. All of them share one see-also text
     * that lists every function group, unlike options, where each group's see-also lists only that
     * group.
     */
    private static void addFunctionsHelps(Map<String, List<String>> map) {
        // Rows are key, signature and description. The key becomes the map key, and the signature
        // becomes both the code title and the table cell. ctime, round and trunc each appear
        // twice, so the second row of each takes the insert branch in addHelps: round ends up as
        // round(x,n), then round(x), then the see-also text.
        String[][] arithmeticFunctions = {
            {"abs", "abs(x)",   "Returns the absolute value of x."},
            {"acos", "acos(x)",  "Returns the arc cosine of x."},
            {"acosh", "acosh(x)", "Returns the inverse hyberbolic cosine of x."},
            {"alias", "alias(v)",  "Alias of model entity v."},
            {"asin", "asin(x)",  "Returns the arc sine of x."},
            {"asinh", "asinh(x)", "Returns the inverse hyberbolic sine of x."},
            {"atan", "atan(x)",  "Returns the arc tangent of x."},
            {"atan2", "atan2(y,x)", "Returns the inverse tangent (tan^-1(y/x))."},
            {"atanh", "atanh(x)", "Returns the inverse hyperbolic tangent of x."},
            {"ceil", "ceil(x)",  "Returns the smallest integer greater than or equal to x."},
            {"ctime", "ctime",     "Current time as string."},
            {"ctime", "ctime(t)",  "Time t as string."},
            {"cos", "cos(x)",   "Returns the cosine of x (in radians)."},
            {"exp", "exp(x)",   "Returns e raised to the power of x."},
            {"floor", "floor(x)", "Returns the largest integer less than or equal to x."},
            {"log", "log(x)",   "Returns the natural logarithm of x."},
            {"log10", "log10(x)", "Returns the  logarithm in base 10 of x."},
            {"max", "max(x1, x2, ...)", "Returns the maximum value among its arguments."},
            {"min", "min(x1, x2, ...)", "Returns the minimum value among its arguments."},
            {"precision", "precision(x,n)", "Returns x rounded to n significant decimal digits."},
            {"round", "round(x,n)", "Returns x rounded to n digits past decimal point."},
            {"round", "round(x)", "Returns x rounded to an integer."},
            {"sin", "sin(x)",   "Returns the sine of x (in radians)."},
            {"sinh", "sinh(x)", "Returns the hyperbolic sine of x (in radians)."},
            {"sqrt", "sqrt(x)", "Returns the square root of x."},
            {"tan", "tan(x)",  "Returns the tangent of x (in radians)."},
            {"tanh", "tanh(x)", "Returns the hyperbolic tangent of x (in radians)."},
            {"time", "time()", "Returns the current time in seconds."},
            {"trunc", "trunc(x,n)", "Returns x truncated to n digits past decimal point."},
            {"trunc", "trunc(x)", "Returns x truncated to an integer."},
        };
        // These keys keep their leading capital, and HashMap lookups are case-sensitive, so Beta
        // is found but beta is not.
        String[][] randomFunctions = {
            {"Beta",       "Beta(a, b)", "density(x) = x^{a-1}(1-x)^{b-1}/(\u0393(a)\u0393(b)/\u0393(a+b)),  x in [0, 1]"},
            {"Cauchy",     "Cauchy()",   "density(x) = 1/(π(1+x²))"},
            {"Exponential","Exponential()", "density(x) = e^{-x},  x > 0"},
            {"Gamma",      "Gamma(a)",    "density(x) = x^{a-1}e^{-x} / \u0393(a),  x \u2265 0,  a > 0"},
            {"Irand224",   "Irand224()", "integer uniform on [0, 2²⁴)"},
            {"Normal",     "Normal(\u03BC, \u03C3)",  "normal distribution with mean \u03BC, variance \u03C3"},
            {"Normal01",   "Normal01()", "normal distribution with mean 0, variance 1"},
            {"Poisson",    "Poisson(\u03BC)", "probability(k) = e^{-\u03BC}\u03BC^k/k!,  k = 0, 1, ..."},
            {"Uniform",  "Uniform(m, n)", "uniform on [m, n)"},
            {"Uniform01","Uniform01()", "uniform on [0, 1)"},
        };

        // Unlike the other groups, the key column repeats the full signature text. These entries
        // are found only by that exact string, such as num(s), and not by the bare function name.
        String[][] stringFunctions = {
            {"s & t",        "s & t",        "concatenate strings s and t"},
            {"num(s)",       "num(s)",       "convert string s to number; error if stripping leading and trailing white space does not yield a valid decimal number"},
            {"num0(s)",      "num0(s)",      "strip leading white space, and interpret as much as possible of s as a number, but do not raise error"},
            {"ichar(s)",     "ichar(s)",     "Unicode value of the first character in string s"},
            {"char(n)",      "char(n)",      "string representation of character n; inverse of ichar"},
            {"length(s)",    "length(s)",    "length of string s"},
            {"substr(s, m, n)","substr(s, m, n)","n character substring of s starting at position m; if n omitted, rest of string"},
            {"sprintf(f, exprlist_opt)","sprintf(f, exprlist_opt)","format arguments according to format string fmt"},
            {"match(s, re)", "match(s, re)", "starting position of regular expression re in s, or 0 if not found"},
            {"sub(s, re, repl)","sub(s, re, repl)","substitute repl for the first occurrence of regular expression re in s"},
            {"gsub(s, re, repl)","gsub(s, re, repl)","substitute repl for all occurrences of regular expression re in s"},
        };


        // This text is built once, and the same String is stored in every function list, so each
        // function's help carries all three tables.
        String seealso = "See also:\n\n"; 
        // Each CreateTable call returns one group's titled table as a string. Blank-line
        // separators are appended between the three returned strings.
        seealso += CreateTable(arithmeticFunctions, "Arithmetic functions", "Function");
        seealso += "\n\n";
        seealso += CreateTable(randomFunctions, "Random functions", "Function");
        seealso += "\n\n";
        seealso += CreateTable(stringFunctions, "String manipulation functions", "Function");

        // The three groups share the same see-also text. No key appears in more than one group, so
        // each group's duplicate keys are the only ones that reach the insert branch.
        addHelps(map, arithmeticFunctions, seealso);
        addHelps(map, randomFunctions, seealso);
        addHelps(map, stringFunctions, seealso);
    }

    /**
     * Declares each option group as rows of key, usage with default, and description. It then
     * hands each group to addOptionsHelp, so each group gets its own see-also table titled with
     * the group name.
     */
    private static void addOptionsHelps(Map<String, List<String>> map) {
        // The first column must be the exact option name a user would look up, since it becomes
        // the map key. The second column is shown both as the code title and in the group's table,
        // and the third becomes the paragraph.
        String[][] display_command_options = {
            {"display_1col",        "display_1col n (default 20)",         "Whether to display params in one or multiple columns"},
            {"display_eps",         "display_eps r (default 0)",           "The smallest magnitude that should be displayed as nonzero"},
            {"display_max_2d_cols", "display_max_2d_cols n (default 0)",  "The maximum number of columns in a multiple-column (2-dimensional) param display"},
            {"display_precision", "display_precision n (default 6)",       "The maximum number of significant digits shown in displayed numbers"},
            {"display_round",       "display_round n (default \"\")",       "The number of digits shown relative to the decimal point in displayed numbers, overriding"},
            {"display_set_1col",    "display_set_1col n (default 0)",      "Whether to display sets in one or multiple columns"},
            {"display_transpose",   "display_transpose n (default 0)",     "Whether to transpose 2-dimensional tables"},
            {"display_width",       "display_width n (default 79)",        "The maximum number of characters in each line of display output"},
            {"gutter_width",        "gutter_width n (default 3)",          "The number of spaces between columns in display output"},
            {"omit_zero_cols",      "omit_zero_cols b (default 0)",        "Whether to omit columns that are all zeros"},
            {"omit_zero_rows",      "omit_zero_rows b (default 0)",        "Whether to omit rows that are all zeros"}
        };
        // ---------------------------------------------------------
        // Other Formatting Options (11)
        // ---------------------------------------------------------
        String[][] other_formatting_options = {
            {"csvdisplay_header",    "csvdisplay_header b (default 1)",       "When to display a header line at the beginning out output from the csvdisplay command"},
            {"csvdisplay_precision","csvdisplay_precision n (default 0)",    "The number of significant digits in numerical values written by the csvdisplay and \\_display"},
            {"csvdisplay_restrict",  "csvdisplay_restrict n (default \"\")", "Whether the csvdisplay command issues an error message when asked to display multiple"},
            {"csvdisplay_round",    "csvdisplay_round n (default \"\")",     "The number of digits shown relative to the decimal point in numerical values written by the"},
            {"expand_precision",   "expand_precision n (default 0)",      "The number of significant digits shown in numerical values written by the expand command"},
            {"expand_round",       "expand_round n (default \"\")",        "The number of digits shown relative to the decimal point in coefficients and constants in the"},
            {"format_range_errmsg", "format_range_errmsg s (default \" \")","Out-of-range error indicator for formatted printing"},
            {"MD_precision",        "MD_precision n (default 0)",          "The number of significant digits in numerical values written by AMPL’s -M and -D command-line"},
            {"print_precision",     "print_precision n (default 0)",       "The number of significant digits in numerical values written by the print command"},
            {"print_round",         "print_round n (default \"\")",         "The number of digits shown relative to the decimal point in numerical values written by the"},
            {"print_separator",     "print_separator s (default \" \")",    "The character string that separates values written on each line of print command output"}
        };
        // ---------------------------------------------------------
        // Presolve Options (15)
        // ---------------------------------------------------------
        String[][] presolve_options = {
            {"constraint_drop_tol",  "constraint_drop_tol r (default 0)",  "Whether to change presolve behavior to avoid a subtle issue apparently caused by roundoff error"},
            {"infeas_clear",         "infeas_clear n (default 1)",        "Whether to allow a solve or write command to proceed with sending a problem to the solver,"},
            {"presolve",            "presolve n (default 10)",            "Maximum number of passes in AMPL’s presolve phase"},
            {"presolve_assoc",       "presolve_assoc n (default 7)",      "Whether to simplify constants in certain nonlinear contexts during presolve"},
            {"presolve_eps",       "presolve_eps r (default 0)",        "The presolve feasibility tolerance"},
            {"presolve_epsmax",      "presolve_epsmax r (default 1e-5)",  "The reporting threshold for **presolve_eps** changes"},
            {"presolve_fixeps",       "presolve_fixeps r (default 0)",        "The presolve fixing tolerance"},
            {"presolve_fixepsmax",      "presolve_fixepsmax r (default 1e-5)",  "The reporting threshold for **presolve_fixeps** changes"},
            {"presolve_inteps",       "presolve_inteps r (default 1e-6)",    "The presolve integrality tolerance"},
            {"presolve_intepsmax",      "presolve_intepsmax r (default 1e-5)",   "The reporting threshold for **presolve_inteps** changes"},
            {"presolve_logfile",       "presolve_logfile s (default \"\")",     "Destination for presolve log"},
            {"presolve_warnings",      "presolve_warnings n (default 5)",    "The presolve message limit"},
            {"project_fixed_vars",     "project_fixed_vars n (default 1)",  "How to handle a variable that is fixed to a value outside of its bounds"},
            {"show_presolve_messages", "show_presolve_messages b (default 1)",   "Whether to show presolve messages"},
            {"var_bounds",           "var_bounds n (default 1)",          "Which presolve bounds on variables to send to the solver"} 
        };
        // ---------------------------------------------------------
        // Solve Options (16)
        // ---------------------------------------------------------
        String[][] solve_options = {
            {"auxfiles",         "auxfiles s, (solver)_auxfiles s (default \"\")",       "List of auxiliary (additional) files of variable or constraint names, to be written when a problem"},
            {"(solver)_auxfiles","auxfiles s, (solver)_auxfiles s (default \"\")",  "List of auxiliary (additional) files of variable or constraint names, to be written when a problem"},
            {"dual_initial_guesses","dual_initial_guesses b (default 1)",        "Whether to send to the solver the current dual values for the constraints"},
            {"linelim",           "linelim b (default 1)",              "How to handle defined variables whose defining expression is a linear function of other variables"},
            {"nl_comments",       "nl_comments b (default 0)",          "Whether to add comments to the problem files that AMPL writes for solvers"},
            {"nl_permute",       "nl_permute n (default 3)",           "Whether to permute variables and constraints so that solvers see the nonlinear ones first"},
            {"outopt",        "outopt s (default \"\")",               "Argument to the write command, which creates an AMPL problem ("},
            {"output_precision","output_precision n (default 0)",     "The maximum number of significant digits that AMPL uses to represent numbers in the problem"},
            {"pl_bigM",         "pl_bigM r (default 1e6)",            "Large constant used in linearizing an AMPL piecewise-linear function of a variable"},
            {"pl_linearize",     "pl_linearize b (default 1)",        "Whether to replace each appearance of the AMPL piecewise-linear operator <<"},
            {"relax_integrality","relax_integrality b (default 0)",   "Whether to relax the integrality of variables in the problem"},
            {"reset_initial_guesses","reset_initial_guesses b (default 0)", "Whether to send to the solver the current values of the variables"},
            {"send_statuses",    "send_statuses b (default 1)",       "Whether to send simplex basis status information to the solver"},
            {"send_suffixes",   "send_suffixes n (default 3)",        "Whether to send or receive suffix values when running solvers:"},
            {"solver",        "solver s",                            "The name of the solver to be invoked"},
            {"substout",   "substout b (default 0)",                "Whether to communicate certain constraints as defined variables rather than as explicit constraints"}

        };
        // ---------------------------------------------------------
        // Solve Message Options (8)
        // ---------------------------------------------------------
        String[][] solve_message_options = {
            {"bad_subscripts", "bad_subscripts n (default 3)",    "Limit on number of invalid subscript combinations reported"},
            {"compl_warn",         "compl_warn n (default 1)",          "Whether to warn of non-square systems of complementarity constraints"},
            {"gentimes",     "gentimes b (default 0)",            "Whether to display detailed time and memory statistics for generating individual AMPL model"},
            {"show_stats",          "show_stats n (default 0)",         "Whether to display statistics of the current problem instance"},
            {"show_write_files",   "show_write_files n (default 0)",            "Whether the write command reports the name of the file it writes:"},
            {"solver_msg",         "solver_msg b (default 1)",          "Whether to show the solver’s brief message summarizing its results"},
            {"strict_ineq_warn",    "strict_ineq_warn n (default 1)",     "How to handle > and < constraints"},
            {"times",     "times b (default 0)",               "Whether to display detailed time and memory statistics for the major AMPL execution phases"}
        };
        // ---------------------------------------------------------
        // Result Options (7)
        // ---------------------------------------------------------
        String[][] result_options = {
            {"abs_boundtol", "abs_boundtol r1 (default 0)", "Tolerances for whether a constraint eliminated by presolve should be considered active (tight) in"},
            { "rel_boundtol", "rel_boundtol r (default 0)",  "Relative tolerance for whether a constraint eliminated by presolve should be considered active"},
            {"boundtol_max",        "boundtol_max r (default 1e-5)",       "Whether to report changes to **abs_boundtol** or **rel_boundtol** that would affect the deduced dual"},
            {"show_boundtol",     "show_boundtol b (default 1)",       "Whether to report changes to **abs_boundtol** or **rel_boundtol** that would affect the deduced dual"},
            {"objective_precision",    "objective_precision n (default 10)",       "The maximum number of significant digits shown in the objective value reported by the solver’s"},
            {"solution_precision",    "solution_precision n (default \"\")", "The maximum number of significant digits in solution values returned by solvers"},
            {"solution_round",     "solution_round n (default \"\")",   "The number of digits relative to the decimal point in solution values returned by solvers,"}
        };
        // ---------------------------------------------------------
        // Execution Options (11)
        // ---------------------------------------------------------
        String[][] execution_options = {
            {"allow_NaN",         "allow_NaN b (default 0)",       "How to handle numerical evaluation errors (such as division by 0 or log of a negative number) that"},
            {"ampl_include",   "ampl_include s (default \".\")",          "Directory (or folder) where AMPL looks for files referenced in model, data, include, and"},
            {"Cautions",        "Cautions n (default 1)",         "How to handle caution messages"},
            {"cmdtrace",      "cmdtrace b (default 0)",          "Whether to display command trace information"},
            {"eexit",       "eexit n (default -10)",           "Number of statement error messages or presolve warnings to show"},
            {"shell_exitcode_max", "shell_exitcode_max n (default 65536)", "Threshold shell_exitcode value for aborting compound commands"},
            {"shell_exitignore",    "shell_exitignore n (default 0)",    "Threshold value for suppressing the “exit code _e_ ” message displayed by the AMPL shell"},
            {"single_step",     "single_step n (default 0)",              "Whether to run scripts in single-step mode, which automatically returns control to the command"},
            {"single_step_cmdno",      "single_step_cmdno n (default 0)",        "Command number at which to turn on single-step mode"},
            {"solve_exitcode_max", "solve_exitcode_max n (default 0)",       "Threshold solve_exitcode value for aborting compound commands"},
            {"stdin_offset",     "stdin_offset b (default 0)",     "Whether to report input offset and command number in error messages for commands, when"}
        };
        // ---------------------------------------------------------
        // File Options (8)
        // ---------------------------------------------------------
        String[][] file_options = {
            {"log_data",     "log_data b (default 0)",   "Whether statements read in data mode are echoed to the AMPL log file"},
            {"log_file",      "log_file s (default \"\")",               "Name of a log file, to which subsequent AMPL commands and responses to commands are"},
            {"log_model",      "log_model b (default 0)",          "Whether statements read in model mode are echoed to the AMPL log file"},
            {"OPTIONS_IN",         "OPTIONS_IN s (default \"\")",         "Name of a option setting file that AMPL reads and executes at startup"},
            {"OPTIONS_INOUT",     "OPTIONS_INOUT s (default \"\")",           "Name of an option setting file that AMPL reads and executes at startup, and writes at shutdown"},
            {"OPTIONS_OUT",   "OPTIONS_OUT s (default \"\")",           "Name of an option setting file that AMPL writes at shutdown"},
            {"shell_env_file",   "shell_env_file s (default \"\")",    "Name of a file to which a list of current AMPL options and their values is written before execution"},
            {"TMPDIR",        "TMPDIR s (default \"\")",               "Location to which AMPL’s temporary problem ("}
        };
        // ---------------------------------------------------------
        // Library Options (5)
        // ---------------------------------------------------------
        String[][] library_options = {
            {"AMPLFUNC",         "AMPLFUNC s (default \"\")",   "Names of external AMPL function libraries currently in use"},
            {"ampl_funclibs",   "ampl_funclibs s (default -)",            "Names of external AMPL function libraries currently in use"},
            {"ampl_libpath",      "ampl_libpath s",   "Directory/folder in which AMPL looks for external function libraries"},
            {"libmap_32_64",         "libmap_32_64 b (default 1)",         "How libraries are handled when there are 32-bit and 64-bit variants"},
            {"load_funcdcl",   "load_funcdcl n (default 0)",           "When imported functions are implicitly declared:"}
        };
        // ---------------------------------------------------------
        // Prompt Options(7)
        // ---------------------------------------------------------
        String[][] prompt_options = {
            {"cmdprompt1",  "cmdprompt1 s (default \"%s ampl: \")",  ""},
            {"cmdprompt2",  "cmdprompt2 s (default \"%s ampl? \")",  ""},
            {"dataprompt1", "dataprompt1 s (default \"ampl data: \")",""},
            {"dataprompt2", "dataprompt2 s (default \"ampl data? \")",""},
            {"insertprompt", "insertprompt s (default \"<%d>\")",    ""},
            {"prompt1",     "prompt1 s (default \"ampl: \")",        ""},
            {"prompt2",     "prompt2 s (default \"ampl? \")",        ""}
        };
        // ---------------------------------------------------------
        // Miscellaneous Options (11)
        // ---------------------------------------------------------
        String[][] miscellaneous_options = {
            {"convert_logical_to_algebraic", "convert_logical_to_algebraic b (default 1)","Whether constraints that appear to be logical constraints because they are surrounded by"},
            {"integer_markers",    "integer_markers b (default 1)",                 "Whether to mark integer variables in MPS files created by AMPL’s write command"},
            {"lazy",             "lazy b (default 0)",                       "Whether to treat = (or :=) in a param statement as equivalent to default, so that values are"},
            {"mpsfile_numwidth",  "mpsfile_numwidth n (default 12)",           "Width of numeric fields in MPS files created by AMPL’s write command"},
            {"outarg_warn",      "outarg_warn b (default 1)",                 "Whether to warn of unexpected behavior of output arguments of imported functions"},
            {"randparam_warn",    "randparam_warn b (default 1)",             "Whether to display a warning message when a param statement specifies random"},
            {"randseed",         "randseed n (default 1)",                   "Seed value for AMPL’s random number generator"},
            {"table_debug",      "table_debug n (default \"\")",              "Instructions for writing and reading AMPL text-format database tables, for use in debugging"},
            {"table_debug_template", "table_debug_template s (default \"%.dbtab\")", "Instructions for writing and reading AMPL text-format database tables, for use in debugging"},
            {"table_errbreak",   "table_errbreak n (default 0)",             "How read table and write table commands handle errors"},
            {"version",         "version s",                                  "Version description of the AMPL process currently running"}
        };
        // Each call builds its table from that one group alone, so an option's see-also lists only
        // the options of its own group. The call order only decides which group reaches the map
        // first.
        addOptionsHelp(map, display_command_options, "Display Command Options");
        addOptionsHelp(map, other_formatting_options, "Other Formatting Options");
        addOptionsHelp(map, presolve_options, "Presolve Options");
        // The two auxfiles rows share one usage string. Both keys therefore show the same snippet,
        // and the Solve Options table lists that usage twice.
        addOptionsHelp(map, solve_options, "Solve Options");
        addOptionsHelp(map, solve_message_options, "Solve Message Options");
        addOptionsHelp(map, result_options, "Result Options");
        addOptionsHelp(map, execution_options, "Execution Options");
        addOptionsHelp(map, file_options, "File Options");
        addOptionsHelp(map, library_options,"Library Options");
        // Prompt rows carry an empty description, so addHelps passes an empty string as the
        // paragraph and the table gets an empty description cell.
        addOptionsHelp(map, prompt_options,"Prompt Options");
        addOptionsHelp(map, miscellaneous_options,"Miscellaneous Options");
    }

    /**
     * Pairs one group with a see-also text made of the fixed lead-in plus that group's table, then
     * lets addHelps store every row. Rows need three columns, since both helpers read entry[1] and
     * entry[2].
     */
    private static void addOptionsHelp(Map<String, List<String>> map, String[][] optionData, String title) {
        // A fresh string is built on each call, so each group's see-also holds only its own table.
        String seealso = "See also:\n\n"; 
        seealso += CreateTable(optionData, title, "Option");
        addHelps(map, optionData, seealso);
    }

    /**
     * Returns a string holding a title, built with level argument 4, followed by a two-column
     * table headed by the given column name and Description. It reads only columns 1 and 2 of each
     * row, so the key column never appears in the table.
     */
    private static String CreateTable(String[][] optionData, String title, String header){
        // Each call starts from a new MarkdownBuilder, so tables from different groups never share
        // state.
        MarkdownBuilder ttb = new MarkdownBuilder();
        ttb.addTitle(title, 4);
        // Table of all options, with descriptions
        ttb.startTable(header, "Description");
        // Adds one row per entry in array order, duplicates included, so round and trunc each get
        // two rows in the arithmetic table.
        for (String[] entry: optionData) {
            // The usage text is wrapped in backticks here. The display_width row, for example,
            // gets `display_width n (default 79)` in its first cell and its description in the
            // second.
            ttb.addTableRow("`"+entry[1]+"`", entry[2]);
        }
        ttb.endTable();
        return ttb.build();
    }

    /**
     * Stores one snippet per row under entry[0]. A new key gets a two-element list: the row's
     * snippet, then seealso. A key already present keeps its list and gains the snippet either
     * before its last element or at its end, depending on the list size. For lists made here, the
     * see-also text therefore stays last.
     */
    private static void addHelps(Map<String, List<String>> map, String[][] optionData, String seealso){
        // Rows are handled in array order, which fixes the order of snippets for keys that repeat
        // within a group.
        for (String[] entry: optionData) {
            // The snippet is built before the key check so both branches store the same one: code
            // title from entry[1], paragraph from entry[2].
            String description = new MarkdownBuilder()
                .addCodeTitle(entry[1], "ampl")
                .addParagraph(entry[2])
                .build();
            // containsKey separates keys filled by an earlier step, such as a command or an
            // earlier row with the same key, from keys seen for the first time.
            if (map.containsKey(entry[0])) {
                List<String> l = map.get(entry[0]);
                // A list of two or more elements is taken to end with its see-also text, which
                // holds for lists made by this method. For a command list such as display, with
                // two snippets and no see-also, the new snippet would land before its last command
                // snippet.
                if (l.size() > 1) {
                    // For the second ctime row, the list is [ctime, seealso] with size 2, so the
                    // ctime(t) snippet goes in at index 1, giving [ctime, ctime(t), seealso].
                    l.add(l.size() - 1, description); // Add description before seealso
                } else {
                    // Reached for a one-element list, such as a single hand-written command
                    // snippet or the sum and prod lists. The snippet is appended and no see-also
                    // text is added.
                    l.add(description);
                }
            } else {
                // Capacity 2 matches the two elements added next. The seealso reference stored is
                // the same String object for every list in the group.
                ArrayList<String>contents= new ArrayList<>(2);
                contents.add(description);
                contents.add(seealso);
                map.put(entry[0], contents);
            }
        }
    }
    /**
     * Retrieves help text for a given AMPL item (command or option).
     *
     * @param identifier The name of the command or option (e.g., "display", "solver_msg").
     * @return List of markdown help snippets, or null if the item is unknown
     */
    public static List<String> getHelp(String identifier) {
        // Unknown identifiers give null rather than an empty list, so callers must check for null.
        // This includes a null identifier, since no null key is ever stored.
        if (!helpMap.containsKey(identifier)) {
            return null;
        }
        // Returns the ArrayList held in the map itself. The unmodifiable wrapper covers only the
        // map, so a caller that changes this list changes what every later lookup returns.
        return helpMap.get(identifier);
    }

    /**
     * Returns the unmodifiable view, so put or remove through it throws
     * UnsupportedOperationException. Its keys are all the command, option and function keys built
     * above plus sum and prod, in no fixed order.
     */
    public static Map<String, List<String>> getAllHelp() {
        return helpMap;
    }

}
