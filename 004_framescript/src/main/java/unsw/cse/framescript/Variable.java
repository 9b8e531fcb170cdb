package unsw.cse.framescript;

/**
 * A register variable: a name and an offset into StackFrame.values. Variables come from mapVars,
 * which turns the atoms naming parameters, locals and the common variables into Variables.
 */
public class Variable extends Term {

    Atom name;
    int offset;

    /**
     * The variables every frame holds, newest first; their offsets are their positions counted
     * from the oldest, so each scope's locals follow them.
     */
    static FSList commonVariables = FSList.nil;

    static Variable newValue, oldValue, current_slot, current_object;

    Variable(Atom name, int offset) {
        this.name = name;
        this.offset = offset;
    }

    static void init() throws FSException {
        newValue = newCommonVariable(Atom.intern("new_value"));
        oldValue = newCommonVariable(Atom.intern("old_value"));
        current_slot = newCommonVariable(Atom.intern("current_slot"));
        current_object = newCommonVariable(Atom.intern("current_object"));

        /**
         * var a, b; Body
         *
         * var/* - {SUBR}
         *
         * Declares local variables. Their registers are made when the code is mapped, so the
         * declaration itself does nothing when it is evaluated.
         */
        new Subr("var") {
            // Evaluating a declaration always yields the null atom.
            public Term apply(Instance inst, Term[] args, StackFrame stack) throws FSException {
                return Atom._null;
            }
        };
    }

    /** Adds a variable for name at the next free offset of vars. */
    static FSList addVariable(Atom name, FSList vars) throws SyntaxError {
        // The offset is the current length of vars. When vars starts as the four common variables,
        // the first local gets offset 4 and the next gets 5.
        return new FSList(new Variable(name, vars.size()), vars);
    }

    /** Adds a variable held by every frame; must run before any frame is made. */
    static Variable newCommonVariable(Atom name) {
        // The offset is taken before prepending. In init's order, new_value gets 0, old_value 1,
        // current_slot 2 and current_object 3.
        Variable v = new Variable(name, commonVariables.size());
        commonVariables = new FSList(v, commonVariables);
        return v;
    }

    static SyntaxError invalidVariableName(Term t, Atomiser r) throws SyntaxError {
        throw new SyntaxError("Variable names must be atoms, " + t + " is not an atom", r);
    }

    /** The common variable of that name and offset, or a new variable. */
    static Variable unserialise(Atom name, int offset) {
        // Matches by the interned name's identity and by offset. A read-back common variable is
        // then the same object held in newValue and the other static fields.
        for (FSList l = commonVariables; l != FSList.nil; l = l.next)
            if (l.first instanceof Variable && ((Variable)l.first).name == name
                && ((Variable)l.first).offset == offset)
                return (Variable)l.first;
        return new Variable(name, offset);
    }

    /** The newest variable called name in vars, or null. */
    static Variable lookup(Atom name, FSList vars) throws SyntaxError {
        for (FSList l = vars; l != FSList.nil; l = l.next) {
            // Anything but a Variable in vars is rejected, not skipped.
            if (!(l.first instanceof Variable))
                throw new SyntaxError(l.first + " is not a variable");
            // The list is newest first, so an inner local shadows an outer one or a common
            // variable of the same name.
            if (((Variable)l.first).name == name)
                return (Variable)l.first;
        }
        return null;
    }

    public Term eval(Instance inst, StackFrame stack) throws FSException {
        return stack.values[offset];
    }

    /** Re-resolved by name; a name not in vars is no longer a variable of this scope. */
    public Term mapVars(FSList vars) throws SyntaxError {
        Variable v = lookup(name, vars);
        // An unresolved name falls back to the bare atom.
        return v == null ? name : v;
    }

    public Term assign(Instance inst, Term value, StackFrame stack) throws FSException {
        // The value is evaluated in the current frame and then returned, so pa = pb = 2 sets both.
        Term v = value.eval(inst, stack);
        stack.values[offset] = v;
        return v;
    }

    public boolean equals(Term t) {
        // Two variables are equal only when they have the same interned name and the same offset.
        return t instanceof Variable && ((Variable)t).name == name && ((Variable)t).offset == offset;
    }

    public String toString() {
        return name.toString();
    }
}
