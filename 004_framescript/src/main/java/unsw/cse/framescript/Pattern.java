/*
 * Holds a sequence of terms as a linked chain of nodes, each with an element in first and the
 * following node in next; a node whose first is null is the empty sequence, and Atom._null is
 * never stored. eval builds a new chain, splicing in elements that evaluate to patterns. match and
 * fullMatch consume an InputPattern, letting star bind runs of input and recording each binding in
 * pat.matchedComponents, which failing paths put back.
 */
package unsw.cse.framescript;

// Representation of FrameScript patterns

public class Pattern extends Term {

    Term first;
    Pattern next = null;

    Pattern() {
	first = null;
    }
    
    public Pattern(Term first) {
	if (first == Atom._null)
	    this.first = null;
	else
	    this.first = first;
    }

    public Pattern(Term first, Pattern next) {
	if (first == Atom._null)
	    this.first = null;
	else
	    this.first = first;

	// An empty tail is dropped; an empty head takes over the tail's first node and shares the rest
	// of its chain, so no empty node sits in front.
	if (next.first == null)
	    this.next = null;
	else if (this.first == null) {
	    this.first = next.first;
	    this.next = next.next;
	}
	else
	    this.next = next;
    }

    /**
     * Adds an element after the last node, in place; an empty pattern takes it as its first.
     */
    private void push(Term first) {
	if (first == Atom._null)
	    return;

	if (this.first != null) {
	    Pattern pat;
	    for (pat = this; pat.next != null; pat = pat.next);
	    pat.next = new Pattern(first);
	}
	else
	    this.first = first;
    }

    /**
     * Copies other's elements onto the end as new nodes, in place, so this chain never links to
     * other's nodes.
     */
    private void appendTail(Pattern other) {
	if (other == null || other.first == null)
	    return;
	if (first == null) {
	    first = other.first;
          appendTail(other.next);
	    }
	else {
	    Pattern seq;
	    for (seq = this; seq.next != null; seq = seq.next);
	    for (Pattern pat = other; pat != null; pat = pat.next) {
		seq.next = new Pattern(pat.first);
		seq = seq.next;
            }
	}
    }

    /**
     * Returns a new chain: this pattern's nodes are rebuilt one per recursion level and other is
     * shared as the tail; if either side is empty the other is returned itself.
     */
    public Pattern append(Pattern other) {
	if (this.first == null)
	    return other;
	if (other.first == null)
	    return this;
	else if (next == null)
	    return new Pattern(this.first, other);
	else
	    return new Pattern(this.first, this.next.append(other));
    }

    private Pattern findEnd() {
	Pattern pat;

	for (pat = this; pat.next != null; pat = pat.next);
	return pat;
    }

    /**
     * Copies the elements from this node up to, not including, the node last, compared by
     * identity; last null copies to the end. For a b c with last at the c node the result is a b;
     * throws if last is never reached.
     */
    Pattern upTo(Pattern last) throws FSException {
	Pattern subPat;

	if (first == null || last == this)
	    return(new Pattern());

	subPat = new Pattern(first);
	Pattern end = subPat;
	Pattern p;
	for (p = next; p != null && p != last; p = p.next) {
	    end.push(p.first);
	    end = end.findEnd();
        }
	if (p != last) 
	    throw new FSException("match - invalid end of pattern");
	return(subPat);
    }
	

    /**
     * Atoms are kept as they are, other elements are evaluated, and a pattern value is spliced in
     * element by element: a b X with X giving c d yields a b c d.
     */
    public Term eval(Instance self, StackFrame sf) throws FSException {
	Pattern result, copy;

	if (first == null)
	    return(new Pattern());

	result = new Pattern();
	copy = result;
	Pattern pat = this;
	while (pat != null) {
	    if (pat.first instanceof Atom)
		copy.push(pat.first);
	    else {
		Term value = pat.first.eval(self, sf);
		if (value instanceof Pattern)
		    copy.appendTail((Pattern) value);
		else
		    copy.push(value);
	    }

	    copy = copy.findEnd();
	    pat = pat.next;
	}

	return(result);
    }

    public boolean equals(Term t) {
		if (!(t instanceof Pattern))
			return false;
    	return equals(this, (Pattern) t);
    }
    
    /**
     * Walks both chains in step; a null next counts as an empty pattern, so chains match only if
     * they end together.
     */
    private boolean equals(Pattern p1, Pattern p2) {
    	if (p1 == p2) return true;
    	if (p1 == null) {
    		if (p2.first == null) return true; else return false;
    	}
    	if (p2 == null) {
    		if (p1.first == null) return true; else return false;
    	}
    	if (p1.first == null) {
    		if (p2.first == null) 
    			return true;
    		else return false;
    	}
    	if (p2.first == null) return false;
    	if (!p1.first.equals(p2.first))
    		return false;
    	return equals(p1.next, p2.next);
    }

    public Term mapVars(FSList frameVars) throws SyntaxError {

	if (first == null) {
	    return(new Pattern());
	}

	Term mappedFirst = first;
	if (!(first instanceof Atom))
	    mappedFirst = first.mapVars(frameVars);

	if (next == null)
	    return(new Pattern(mappedFirst));

	return(new Pattern(mappedFirst, (Pattern) next.mapVars(frameVars)));
    }

    /**
     * A one-element pattern stands for its element, so a star bound to a single input element
     * records that element itself.
     */
    Term deref() {
	if (first != null && next == null)
	    return first;
	else
	    return this;
    }

// Matches this pattern against the remaining input in pat.current,
// restoring pat's state when the match fails.

    public boolean match(InputPattern pat, Instance self, StackFrame sf)
	throws FSException
    {
        // Saved so a failed attempt can put the cursor and bindings back.
        Pattern current = pat.current;
	FSList saveMatched = pat.matchedComponents.append(FSList.nil);

	if (first == null)
	    return(true);

	else if (first == Atom.star) {
	    if (pat.current == null || pat.current.first == null) {
		pat.matchedComponents = saveMatched.append(new FSList((new Pattern()).upTo(null).deref()));
		if (next == null)
		    return(true);
		else if (next.match(pat, self, sf))
		    return(true);
	    }
	    else if (next == null) {
		pat.matchedComponents = saveMatched.append(new FSList(current.upTo(null).deref()));
		pat.current = null;
		return(true);
	    }
	    else {
		// Tries splits shortest first. rest starts at current, where the star binds nothing, and
		// advances one node per try down to null, where the star holds all the input.
		boolean matched = false;
		Pattern rest = current;
		while (!matched) {
		    // Each try sets the star's binding on top of the saved list, dropping any binding from
		    // a failed try.
		    pat.matchedComponents = saveMatched.append(new FSList(current.upTo(rest).deref()));
		    pat.current = rest;
		    if (!(matched = next.match(pat, self, sf))) {
			if (rest == null)
			    break;
			else
			    rest = rest.next;
		    }
		}
		if (matched)
		    return(true);
	    }
	}
	else if (first.match(pat, self, sf)) {
	    if (next == null || next.match(pat, self, sf))
		return true;
	}
	 
	pat.current = current;
	pat.matchedComponents = saveMatched;
	return false;
    }

    public boolean fullMatch(InputPattern pat, Instance self, StackFrame sf) throws FSException {
	FSList saveMatched = pat.matchedComponents.append(FSList.nil);

	if (first == null) {
	    if (pat.start.first == null)
		return true;
	    else
		return false;
	}
	else if (next == null) {
	    if (first == Atom.star) {
		pat.matchedComponents = saveMatched.append(new FSList(pat.start.deref()));
		return true;
	    }
	    else if (first.fullMatch(pat, self, sf))
		return true;
	}
	else {
	    // A string, number or plain atom is tried against the first input element only, and the
	    // rest of the pattern must use up the rest of the input.
	    if (first instanceof FSString || first instanceof FSNumber || (first instanceof Atom && first != Atom.star && first != Atom.tilde)) {
                // Bindings are built in a separate InputPattern and copied to pat only when the
                // whole match succeeds.
                InputPattern subPattern = new InputPattern(new Pattern(pat.start.first), pat.domain);

		subPattern.matchedComponents = saveMatched.append(FSList.nil);

		if (first.fullMatch(subPattern, self, sf)) {
		    subPattern.start = pat.start.next;
		    if (subPattern.start == null)
			subPattern.start = new Pattern();
		    if (next.fullMatch(subPattern, self, sf)) {
			pat.matchedComponents = subPattern.matchedComponents;
			return true;
		    }
		}
	    }
	    else {
                // Any other first element may take any prefix: start marks its end, from pat.start
                // (empty prefix) one node per try down to null (all input), so for a b the tries
                // are empty, a, a b.
                InputPattern subPattern = new InputPattern(pat.start, pat.domain);
                Pattern start = pat.start;
		while(true) {
		    subPattern.start = pat.start.upTo(start);
		    subPattern.matchedComponents = saveMatched.append(FSList.nil);
		    if (first.fullMatch(subPattern, self, sf)) {
			if (start == null)
			    subPattern.start = new Pattern();
			else
			    subPattern.start = start;
			if (next.fullMatch(subPattern, self, sf)) {
			    pat.matchedComponents = subPattern.matchedComponents;
			    return true;
                        }
                    }
		    if (start == null) {
			pat.matchedComponents = saveMatched.append(FSList.nil);
			return false;
                    }
		    else
			start = start.next;
                }
            }
        }
	pat.matchedComponents = saveMatched.append(FSList.nil);
	return false;
    }

    public String toString() {
 	return(Utils.compress(asString(0, false)));
    }

    public String asString(int indent, boolean brackets) {
	Pattern pat;
	String result;

	if (brackets == false)
	    return new StringBuffer().append("<< ").append(asString(indent + 1, true)).append(" >>").toString();

	if (first == null) return "";

	result = first.asString(indent, brackets);
	for (pat = next; pat != null; pat = pat.next) {
	    // Punctuation atoms are attached without a space.
	    if ((pat.first instanceof Atom) && ((Atom) pat.first).isPunctuation())
		result = new StringBuffer().append(result).append(pat.first.asString(indent, brackets)).toString();
	    else
		result = new StringBuffer().append(result).append(" ").append(pat.first.asString(indent, brackets)).toString();
        }
	return(result);
    }

    public boolean isEmpty() {
	return(first == null);
    }

}
