package unsw.cse.framescript;

import java.net.URL;

/**
 * A register frame: values is indexed by Variable.offset and always begins with one slot per
 * common variable, followed by the parameters and locals of the code running in it. prev, file and
 * lineno chain the frames for error reports.
 */
public class StackFrame {

    Atom name;
    Term[] values;
    StackFrame prev;
    URL file = null;
    int lineno = -1;

    /** A top-level frame holding just the common variables, all unset. */
    public StackFrame() {
        this(null, null, 0);
    }

    /**
     * A frame for nested code (a loop body, a daemon): it copies the values of prev (or starts with
     * the common variables when prev is null) and adds nLocals unset slots after them.
     */
    public StackFrame(Atom name, StackFrame prev, int nLocals) {
        this.name = name;
        this.prev = prev;
        // Extending prev's whole array keeps every outer variable at its offset.
        int base = prev == null ? Variable.commonVariables.size() : prev.values.length;
        values = new Term[base + nLocals];
        for (int i = 0; i < values.length; i++)
            values[i] = i < base && prev != null ? prev.values[i] : Atom._null;
    }

    /**
     * A subroutine frame: the common variables (copied from prev) followed by args, the parameter
     * values and then the locals.
     */
    public StackFrame(Atom name, StackFrame prev, Term[] args) {
        this.name = name;
        this.prev = prev;
        // Only the common variables are inherited; the caller's own locals are not visible here.
        int base = Variable.commonVariables.size();
        values = new Term[base + args.length];
        for (int i = 0; i < base; i++)
            values[i] = prev != null && i < prev.values.length ? prev.values[i] : Atom._null;
        // With 3 common variables and 4 args, values has length 7 and args fill offsets 3 to 6.
        System.arraycopy(args, 0, values, base, args.length);
    }

    /** Prints the call chain, innermost first, on standard error. */
    void dump() {
        for (StackFrame f = this; f != null; f = f.prev)
            System.err.println("  in " + (f.name == null ? "top level" : f.name.toString())
                + (f.file != null ? " " + f.file + "(" + f.lineno + ")" : ""));
    }

    /** Copies back the values of the variables this frame shares with inner (a loop frame built on it). */
    void updateVariables(StackFrame inner) {
        // Only the shared prefix is copied back; inner's extra locals are dropped.
        System.arraycopy(inner.values, 0, values, 0, Math.min(values.length, inner.values.length));
    }
}
