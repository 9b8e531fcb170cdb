/*
 * Evaluates to one alternative per call, moving a cursor through the list and wrapping to the
 * start, so repeated evaluation cycles through the alternatives. Matching ignores the cursor and
 * hands the whole list to Alternatives.
 */
package unsw.cse.framescript;

public class Sequence extends Term {

	FSList alts;
	FSList current = FSList.nil;

	public Sequence(FSList alts) {
		this.alts = alts;
	}

	public Term eval(Instance self, StackFrame sf) throws FSException {

	// link is where the cursor stood on entry; the loop skips alternatives that give Atom._null
	// until it comes back to link. For [a, b, c], calls give a, b, c, then a again; if b gives
	// Atom._null, the second call gives c.
	FSList link = current;
	Term value = Atom._null;

	// Each alternative is tried at most once. A cursor still at nil is never come back to, so a
	// first evaluation stops after the last alternative.
	do {

		current = current.next;
		if (current == FSList.nil || current == null)
		current = alts;
		// An empty list gives an empty pattern.
		if (current == FSList.nil)
		return(new Pattern());
		value = current.first.eval(self, sf);

	} while (alts.next != FSList.nil && value == Atom._null && current != link
		&& (link != FSList.nil || current.next != FSList.nil));

	// If every alternative tried gave Atom._null, the result is an empty pattern instead.
	if (value == Atom._null) 
	    return(new Pattern());
	else
	    return(value);
	}

    public Term mapVars(FSList frameVars) throws SyntaxError {
	
	return(new Sequence((FSList) (alts.mapVars(frameVars))));
    }

    /**
     * Only the alternatives are compared; the cursor position is not.
     */
    public boolean equals(Term t) {
    	if (! (t instanceof Sequence) )
    		return false;
    	return alts.equals(((Sequence) t).alts);
    }
    
    public boolean match(InputPattern pat, Instance self, StackFrame sf) throws FSException {
	return((new Alternatives(alts)).match(pat, self, sf));
    }

    public boolean fullMatch(InputPattern pat, Instance self, StackFrame sf) throws FSException {
	return((new Alternatives(alts)).fullMatch(pat, self, sf));
    }

    public String toString() {
 	return(Utils.compress(asString(0, false)));
    }

    public String asString(int indent, boolean brackets) {
	FSList alternative;
	String result;

	if (brackets == false)
	    return new StringBuffer().append("<<").append(asString(indent + 1, true)).append(" >>").toString();

	// One alternative prints inline as [ x ]; several print one per line separated by |.
	if (alts.next == FSList.nil)
	    result = new StringBuffer().append("[ ").append(alts.first.asString(indent + 1, true)).append(" ]").toString();
	else {
	    result = new StringBuffer().append("[").append("\n").append(indents(indent + 1)).append(alts.first.asString(indent + 1, true)).append("\n").toString();
	    for (alternative = alts.next; alternative != FSList.nil; alternative = alternative.next)
		result = new StringBuffer().append(result).append(indents(indent)).append("|").append("\n").append(indents(indent + 1)).append(alternative.first.asString(indent + 1, true)).append("\n").toString();
        result = new StringBuffer().append(result).append(indents(indent)).append("]").toString();
	}
	return(result);
    }
}
