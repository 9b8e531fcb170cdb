package unsw.cse.framescript;

import java.util.Random;

/**
 * { a | b | ... } in a pattern. Each alternative is a Pattern or a guarded "p -> q" Compound. It
 * matches when any alternative matches, tried in order; as a response it gives one alternative
 * chosen at random, skipping those that give the null atom.
 */
public class Alternatives extends Term {

    /**
     * Each element is a Pattern or an arrow Compound for a guarded alternative.
     */
    FSList alts;

    /**
     * Shared by all instances, so one seed would fix the choice across the whole program.
     */
    static Random random = new Random();

    public Alternatives(FSList alts) {
        this.alts = alts;
    }

    public Term eval(Instance inst, StackFrame stack) throws FSException {
        int n = alts.size();
        // An empty set of alternatives gives an empty Pattern instead of calling nextInt(0), which
        // would throw.
        if (n == 0)
            return new Pattern();
        // try the alternatives in a random rotation until one gives a value
        int start = random.nextInt(n);
        for (int i = 0; i < n; i++) {
            Term value = alts.get((start + i) % n).eval(inst, stack);
            if (value != Atom._null)
                return value;
        }
        // Every alternative gave the null atom.
        return new Pattern();
    }

    public boolean match(InputPattern in, Instance inst, StackFrame stack) throws FSException {
        for (FSList l = alts; l != FSList.nil; l = l.next)
            if (l.first.match(in, inst, stack))
                return true;
        return false;
    }

    public boolean fullMatch(InputPattern in, Instance inst, StackFrame stack) throws FSException {
        for (FSList l = alts; l != FSList.nil; l = l.next)
            if (l.first.fullMatch(in, inst, stack))
                return true;
        return false;
    }

    public Term mapVars(FSList vars) throws SyntaxError {
        return new Alternatives((FSList)alts.mapVars(vars));
    }

    public boolean equals(Term t) {
        return t instanceof Alternatives && alts.equals(((Alternatives)t).alts);
    }

    public String toString() {
        return Utils.compress(asString(0, false));
    }

    public String asString(int indent, boolean brackets) {
        // At the top level, the braces are wrapped in << >> quotes.
        if (brackets == false)
            return "<<" + asString(indent + 1, true) + " >>";
        // A single alternative prints on one line with no bars.
        if (alts.next == FSList.nil)
            return "{ " + alts.first.asString(indent + 1, true) + " }";
        String result = "{\n" + indents(indent + 1) + alts.first.asString(indent + 1, true) + "\n";
        for (FSList l = alts.next; l != FSList.nil; l = l.next)
            result += indents(indent) + "|\n" + indents(indent + 1) + l.first.asString(indent + 1, true) + "\n";
        return result + indents(indent) + "}";
    }
}
