package unsw.cse.framescript;

import java.util.Hashtable;

/**
 * An interned symbol. An atom may have a global value, a chain of subroutines (one per number of
 * arguments, or a single one taking any number) and operator properties used by the parser:
 * prefix, infix and postfix precedences (0 = not that kind of operator, a smaller number binds
 * tighter) and right for right-associative infix operators.
 */
public class Atom extends Term {

    /**
     * Global and never cleared, so every atom ever interned lives for the whole run.
     */
    public static Hashtable SymTable = new Hashtable();

    public String name;
    /** The global value, null when unbound. */
    public Term value = null;
    /** Head of the subroutine chain, in ascending numArgs order; a -1 (any) subr is only at the head. */
    public Subr subr = null;
    int prefix = 0, infix = 0, postfix = 0;
    boolean right = false;

    private Atom(String name) {
        this.name = name;
    }

    /**
     * Synchronized so two threads interning the same name get one Atom. The whole interpreter
     * compares atoms by identity.
     */
    public static synchronized Atom intern(String name) {
        Atom a = (Atom)SymTable.get(name);
        if (a == null) {
            a = new Atom(name);
            SymTable.put(name, a);
        }
        return a;
    }

    // well-known atoms
    public static final Atom _true = intern("true");
    public static final Atom _false = intern("false");
    /** The null atom; unset variables hold it and the read-eval loop prints it as ** Done. */
    public static final Atom _null = intern("$null");
    /**
     * Same name as dot below, so _terminator and dot are one atom.
     */
    public static final Atom _terminator = intern(".");
    public static final Atom _if = intern("if");
    public static final Atom _then = intern("then");
    public static final Atom _else = intern("else");
    public static final Atom _default = intern("default");
    public static final Atom _instanceof = intern("instanceof");
    public static final Atom assign = intern("=");
    public static final Atom eq = intern("==");
    public static final Atom ne = intern("!=");
    /**
     * The parser uses lt and gt to recognise <name> non-terminals in patterns.
     */
    public static final Atom lt = intern("<");
    public static final Atom gt = intern(">");
    public static final Atom and = intern("and");
    public static final Atom of = intern("of");
    public static final Atom in = intern("in");
    public static final Atom forall = intern("forall");
    public static final Atom match = intern("match");
    public static final Atom var = intern("var");
    public static final Atom hash = intern("#");
    public static final Atom hat = intern("^");
    public static final Atom arrow = intern("->");
    public static final Atom star = intern("*");
    public static final Atom double_colon = intern("::");
    public static final Atom double_arrow = intern("=>");
    public static final Atom lquote = intern("<<");
    public static final Atom rquote = intern(">>");
    public static final Atom lpren = intern("(");
    public static final Atom rpren = intern(")");
    public static final Atom lbracket = intern("[");
    public static final Atom rbracket = intern("]");
    public static final Atom lbrace = intern("{");
    public static final Atom rbrace = intern("}");
    public static final Atom comma = intern(",");
    public static final Atom semi_colon = intern(";");
    public static final Atom colon = intern(":");
    public static final Atom bar = intern("|");
    public static final Atom dot = intern(".");
    public static final Atom question = intern("?");
    public static final Atom bang = intern("!");
    public static final Atom tilde = intern("~");
    public static final Atom underscore = intern("_");
    public static final Atom isa = intern("isa");
    public static final Atom ako = intern("ako");
    public static final Atom with = intern("with");
    public static final Atom object = intern("object");
    public static final Atom inherits = intern("inherits");
    public static final Atom domain = intern("domain");
    public static final Atom topic = intern("topic");
    public static final Atom trigger = intern("trigger");
    public static final Atom failsafe = intern("failsafe");
    public static final Atom on_entry = intern("on_entry");
    public static final Atom on_exit = intern("on_exit");
    public static final Atom because = intern("because");
    public static final Atom except = intern("except");
    public static final Atom if_new = intern("if_new");
    public static final Atom if_added = intern("if_added");
    public static final Atom if_needed = intern("if_needed");
    public static final Atom if_removed = intern("if_removed");
    public static final Atom if_replaced = intern("if_replaced");
    public static final Atom if_destroyed = intern("if_destroyed");
    public static final Atom range = intern("range");
    public static final Atom help = intern("help");
    public static final Atom multivalued = intern("multivalued");
    public static final Atom cache = intern("cache");
    /** Starts a script's free-code recogniser. */
    public static final Atom separator = intern("code");
    /** Internal functor of a <script> pattern element; it cannot be typed. */
    public static final Atom non_terminal = intern(" non_terminal ");

    /**
     * Never sets postfix, so an atom keeps postfix 0 unless something else sets it.
     */
    static void operator(String name, int prefix, int infix, boolean right) {
        Atom a = intern(name);
        a.prefix = prefix;
        a.infix = infix;
        a.right = right;
    }

    /**
     * Sets the operator table (written down in the README's language section) and registers the
     * assignment builtin.
     */
    static void init() throws FSException {
        // of is the loosest operator apart from ->, = and the logical ones. Being
        // right-associative, "a of b of c" groups as a of (b of c).
        operator("of", 0, 100, true);
        operator("^", 200, 0, false);
        operator("#", 200, 0, false);
        operator("*", 0, 400, false);
        operator("/", 0, 400, false);
        operator("mod", 0, 400, false);
        // + and - are both prefix (200) and infix (500), so "-a * b" negates only a, and "a + b *
        // c" groups b * c first.
        operator("+", 200, 500, false);
        operator("-", 200, 500, false);
        operator("to", 0, 600, false);
        operator("==", 0, 700, false);
        operator("!=", 0, 700, false);
        operator("<", 0, 700, false);
        operator("<=", 0, 700, false);
        operator(">", 0, 700, false);
        operator(">=", 0, 700, false);
        operator("in", 0, 700, false);
        // not is looser than comparisons, so "not a == b" means not (a == b).
        operator("not", 750, 0, false);
        operator("and", 0, 800, false);
        operator("or", 0, 850, false);
        // -> and = are right-associative, so "a = b = c" groups as a = (b = c).
        operator("->", 0, 900, true);
        operator("=", 0, 1000, true);

        /**
         * Target = Value
         *
         * =/2 - {SUBR}
         *
         * Both arguments arrive unevaluated: an atom gets a global value, a register variable a
         * local one, "slot of object" sets a slot and "f(x, y) = body" defines a subroutine.
         */
        new Subr("=", 2) {
            public Term apply(Instance inst, Term[] args, StackFrame stack) throws FSException {
                // args[0] is the = atom itself, so the target is args[1] and the value is args[2].
                return args[1].assign(inst, args[2], stack);
            }
        };
    }

    /**
     * A -1 subroutine at the head answers every argument count; otherwise the first exact numArgs
     * match is returned.
     */
    Subr getSubrForNArgs(int n) {
        Subr s = subr;
        if (s != null && s.numArgs == -1)
            return s;
        for (; s != null; s = s.next)
            if (s.numArgs == n)
                return s;
        return null;
    }

    /**
     * Calls the subroutine of this name for the number of arguments given (args[0] is this atom,
     * the arguments are unevaluated). An atom bound to a generic frame and given one argument tests
     * whether the argument is an instance of it.
     */
    public Term apply(Instance inst, Term[] args, StackFrame stack) throws FSException {
        Subr s = getSubrForNArgs(args.length - 1);
        if (s != null)
            return s.apply(inst, args, stack);
        // This test only runs when no subroutine takes one argument.
        if (value instanceof Generic && args.length == 2) {
            Term t = args[1].eval(inst, stack);
            // An atom naming an instance is replaced by that instance before the inheritance
            // check.
            if (t instanceof Atom && ((Atom)t).value instanceof Instance)
                t = ((Atom)t).value;
            if (t instanceof Instance && ((Instance)t).inHerits((Generic)value))
                return _true;
            return _false;
        }
        // Some arity exists, just not this one, so the error differs from "not defined".
        if (subr != null)
            throw subr.notForNArgs(args.length - 1, stack);
        throw Subr.notDefined(this, stack);
    }

    /**
     * A slot of the current instance comes first, then the global value; an unbound atom stands
     * for itself.
     */
    public Term eval(Instance inst, StackFrame stack) throws FSException {
        if (inst != null) {
            // A slot of the current instance shadows a global value of the same name.
            Term t = inst.getSlot(this);
            if (t != null)
                return t;
        }
        if (value != null)
            return value;
        return this;
    }

    /** The register variable of this name in vars, if any. */
    public Term mapVars(FSList vars) throws SyntaxError {
        Variable v = Variable.lookup(this, vars);
        return v == null ? this : v;
    }

    /**
     * * matches any input and records it as a matched component; ~ matches any input without
     * recording it. Other atoms match themselves.
     */
    public boolean fullMatch(InputPattern in, Instance inst, StackFrame stack) throws FSException {
        if (this == star) {
            // The matched component is what in.start currently refers to, after deref.
            in.matchedComponents = in.matchedComponents.append(new FSList(in.start.deref()));
            return true;
        }
        if (this == tilde)
            return true;
        return super.fullMatch(in, inst, stack);
    }

    /** Sets the global value. */
    public Term assign(Instance inst, Term v, StackFrame stack) throws FSException {
        // The value is evaluated once here, so later reads get the result, not the expression.
        value = v.eval(inst, stack);
        return value;
    }

    /** Identity, or the frame/domain this atom names (as Frame.equals does the other way). */
    public boolean equals(Term t) {
        // Also true when t is this atom's value. Null is excluded, so an unbound atom equals only
        // itself.
        return this == t || (t != null && value != null && value == t);
    }

    /** Punctuation prints glued to the previous word. */
    boolean isPunctuation() {
        return this == dot || this == comma || this == semi_colon || this == colon
            || this == question || this == bang;
    }

    public String toString() {
        return name;
    }
}
