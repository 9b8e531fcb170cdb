package unsw.cse.framescript;

/**
 * The root of every FrameScript value and piece of code. Subclasses override what they need; the
 * defaults here serve literals (numbers, strings, lists), which evaluate to themselves elsewhere,
 * compare by identity and match one input element equal to themselves.
 */
public abstract class Term {

    public abstract Term eval(Instance inst, StackFrame stack) throws FSException;

    /**
     * Structural equality between terms. This is deliberately not equals(Object), so terms used as
     * Hashtable keys keep identity semantics.
     */
    public boolean equals(Term t) {
        return this == t;
    }

    /** Convert variable names to register variables; constants have none. */
    public Term mapVars(FSList vars) throws SyntaxError {
        return this;
    }

    /**
     * A literal matches the next input element when it equals it, and the input moves past that
     * element. Literals are not recorded as matched components, so ^n counts only the variable
     * parts of a pattern.
     */
    public boolean match(InputPattern in, Instance inst, StackFrame stack) throws FSException {
        // An input with no elements left, or an empty element, fails and leaves in.current where
        // it was.
        if (in.current == null || in.current.first == null || !equals(in.current.first))
            return false;
        in.current = in.current.next;
        return true;
    }

    /** A literal fully matches an input of exactly one element equal to it. */
    public boolean fullMatch(InputPattern in, Instance inst, StackFrame stack) throws FSException {
        // Checks from in.start, not in.current, and requires that nothing follows the one element.
        // The input is not moved.
        return in.start != null && in.start.first != null && in.start.next == null
            && equals(in.start.first);
    }

    public Term assign(Instance inst, Term value, StackFrame stack) throws FSException {
        // Only terms that override assign can be the target of =. Every other term throws, with
        // the stack for context.
        throw new FSException("= - cannot assign a value to " + this, stack);
    }

    public String asString(int indent, boolean flag) {
        return toString();
    }

    /** n levels of indentation, one tab each. */
    public static String indents(int n) {
        String s = "";
        // For example, indents(3) is three tabs, and a zero or negative n gives no tabs.
        for (int i = 0; i < n; i++)
            s += "\t";
        return s;
    }
}
