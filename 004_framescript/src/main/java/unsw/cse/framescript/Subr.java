package unsw.cse.framescript;

/**
 * A subroutine: a builtin (an anonymous subclass overriding apply) or a user definition (Expr).
 * Subrs hang off their functor atom in a chain ordered by ascending numArgs; numArgs -1 means any
 * number of arguments. apply receives args[0] = the functor and the arguments unevaluated.
 */
public abstract class Subr extends Term {

    Atom functor;
    int numArgs;
    Subr next = null;

    /** Registers a builtin taking any number of arguments. */
    public Subr(String name) {
        this(name, -1);
    }

    /**
     * Registers a builtin for numArgs arguments. One already registered for the same number is
     * replaced.
     */
    public Subr(String name, int numArgs) {
        this.functor = Atom.intern(name);
        this.numArgs = numArgs;
        Subr s = functor.subr;
        // A -1 subroutine always becomes the head, so the chain is an optional any-arity head
        // followed by fixed arities in ascending order.
        if (s == null || numArgs == -1 || (s.numArgs != -1 && s.numArgs >= numArgs)) {
            // new head; it replaces a head of the same arity
            next = (s != null && s.numArgs == numArgs) ? s.next : s;
            functor.subr = this;
            return;
        }
        // Stops at the last node with arity below numArgs; a -1 head is passed over without being
        // compared.
        while (s.next != null && s.next.numArgs < numArgs)
            s = s.next;
        // Splices this in after s, dropping a node of equal arity. With chain 1 -> 3, adding 2
        // gives 1 -> 2 -> 3, while adding 3 replaces the old 3.
        next = (s.next != null && s.next.numArgs == numArgs) ? s.next.next : s.next;
        s.next = this;
    }

    /** Stores the fields only; the caller (Expr) links itself into the chain. */
    Subr(int numArgs, Atom functor) {
        this.numArgs = numArgs;
        this.functor = functor;
    }

    public abstract Term apply(Instance inst, Term[] args, StackFrame stack) throws FSException;

    public Term eval(Instance inst, StackFrame stack) throws FSException {
        return this;
    }

    /** Always throws. */
    FSException notForNArgs(int n, StackFrame s) throws FSException {
        // Returning FSException lets a caller write "throw notForNArgs(n, s)", so the compiler
        // sees the branch end. Example message: "f - not defined for 1 argument".
        throw new FSException(functor + " - not defined for " + n + " argument" + (n == 1 ? "" : "s"), s);
    }

    /** Always throws. */
    static FSException notDefined(Atom a, StackFrame s) throws FSException {
        throw new FSException(a + " is not defined", s);
    }

    /** Always throws. */
    FSException noEnclosingInstance(StackFrame s) throws FSException {
        throw new FSException(functor + " - no enclosing instance", s);
    }

    /** The slot name given literally (unevaluated) as an atom or a variable's name. */
    Atom getSlotName(Term t, StackFrame s) throws FSException {
        // Arguments arrive unevaluated, so a variable gives its name rather than its value.
        if (t instanceof Atom)
            return (Atom)t;
        if (t instanceof Variable)
            return ((Variable)t).name;
        throw new FSException(functor + " - slot names must be hard coded, " + t + " is not a valid slot name.", s);
    }

    Domain getCurrentDomain(StackFrame s) throws FSException {
        return Script.getCurrentDomain(functor, s);
    }

    /**
     * Each check_ helper delegates to Utils, passing this subroutine's name.
     */
    Atom check_boolean(Instance inst, Term[] args, int n, StackFrame s) throws FSException {
        return Utils.check_boolean(functor.name, inst, args, n, s);
    }

    Domain check_domain(Instance inst, Term[] args, int n, StackFrame s) throws FSException {
        return Utils.check_domain(functor.name, inst, args, n, s);
    }

    Generic check_generic(Instance inst, Term[] args, int n, StackFrame s) throws FSException {
        return Utils.check_generic(functor.name, inst, args, n, s);
    }

    Instance check_instance(Instance inst, Term[] args, int n, StackFrame s) throws FSException {
        return Utils.check_instance(functor.name, inst, args, n, s);
    }

    FSInteger check_integer(Instance inst, Term[] args, int n, StackFrame s) throws FSException {
        return Utils.check_integer(functor.name, inst, args, n, s);
    }

    FSList check_list(Instance inst, Term[] args, int n, StackFrame s) throws FSException {
        return Utils.check_list(functor.name, inst, args, n, s);
    }

    FSNumber check_number(Instance inst, Term[] args, int n, StackFrame s) throws FSException {
        return Utils.check_number(functor.name, inst, args, n, s);
    }

    Script check_script(Instance inst, Term[] args, int n, StackFrame s) throws FSException {
        return Utils.check_script(functor.name, inst, args, n, s);
    }

    FSString check_string(Instance inst, Term[] args, int n, StackFrame s) throws FSException {
        return Utils.check_string(functor.name, inst, args, n, s);
    }

    public String toString() {
        // For example "<Subr f/2>", or "<Subr f>" for any number of arguments.
        return "<Subr " + functor + (numArgs == -1 ? "" : "/" + numArgs) + ">";
    }
}
