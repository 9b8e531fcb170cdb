package unsw.cse.framescript;

/**
 * A pattern is a chain of cells linked by next. A cell whose first is null is the empty pattern.
 */
public class Pattern extends Term {
	Term first;
	// remaining terms of the sequence, or null at the end
	Pattern next = null;
	
	// creates an empty pattern
	Pattern() {
		first = null;
	}
	// creates a pattern holding the single term t
	// the null atom gives an empty pattern
	public Pattern (Term t) {
		// The null atom is never stored as a term, so it cannot show up in a match.
		if (t == Atom._null) {
			first = null;
		}
		else {
			first = t;
		}
	}
		
	// creates a pattern with t in front of tail
	public Pattern(Term t,Pattern tail){
		if(t == Atom._null){
			first = null;
		}
		else
		{
			first = t;
		}
		// An empty tail is dropped. When t is the null atom, the tail's own cells are taken over
		// instead of adding an empty cell in front.
		if (tail.first == null) {
			next = null;
		}
		else if (first == null) {
			first = tail.first; 
			next = tail.next;
		}
		else {
			next = tail;
		}
	}
	 // adds Term t at the end of this pattern; the null atom is ignored
	 private void push(Term t){
		if (t == Atom._null) return;
		if (first != null){
			Pattern pattern;
			pattern = this;
			while (pattern.next != null) pattern = pattern.next;
			pattern.next = new Pattern(t);
		}
		else
		{
			// the pattern was empty
			first = t;
		}
	 }
	 
	 // copies the terms of other onto the end of this pattern
	 private void appendTail(Pattern other){
		 // When this pattern is empty, its first term is filled from other and the rest is
		 // added by recursion. Otherwise new cells are copied on, so other's cells are never
		 // shared.
		 if (other != null && other.first != null){ 
			 if (first == null) {
				 first = other.first;
				 appendTail(other.next);
			 }
			 else {
				 Pattern pattern;
				 pattern = this;
				 while (pattern.next != null) pattern = pattern.next;
				 
				 while(other != null){
					 pattern.next = new Pattern(other.first);
					 pattern = pattern.next;
					 other = other.next;
				 }
			 }
		 }
	 }
	 
	 // returns a new pattern made of this pattern followed by other
	 // if either one is empty the other is returned
	 public Pattern append(Pattern other) {
		 if (first == null){
			 return other;
		 }
		 else if (other.first == null){
			 return this;
		 }
		 else if (next == null){
			 // The cells of this pattern are copied, but other itself is shared as the tail of
			 // the result.
			 return new Pattern(first,other);
		 }
		 else{
			 return new Pattern(first,next.append(other));
		 }
	 }
	 
	 // returns the last cell of the pattern
	 private Pattern findEnd() {
		 Pattern pattern = this;
		 while (pattern.next != null) pattern = pattern.next;
		 return pattern;
	 }
	
	 // copies the terms of this pattern up to, but not including, the given cell
	 // throws an exception if that cell is not part of this pattern
	 Pattern upTo(Pattern last) throws FSException {
		 // Asking for the copy up to this very cell gives an empty pattern. Passing null copies
		 // the whole pattern.
		 if (first == null || last == this) return new Pattern();
		 else {
			 Pattern patt = new Pattern(first);
			 Pattern tail = patt;
			 Pattern p = next;
		
			 while (p != null && p != last) {
				 tail.push(p.first);
				 tail = tail.findEnd();
				 p = p.next;
			 }

			 if(p != last)
				 throw new FSException("match - invalid end of pattern");
			 else
				 return patt;
		 }
	 }
	 
	 // evaluates every non-atom term and builds a new pattern from the results
	 // pattern results are spliced in
	 public Term eval(Instance env,StackFrame caller) throws FSException {
		 if (first == null) {
			 // returns an empty pattern when field first is empty
			 return new Pattern();
		 }
		 else {
			 // result is the new pattern returned once the evaluation finishes
			 Pattern result = new Pattern();
			 Pattern pattern = result;
			 Pattern pat = this;
			 
		
			 // looping through the terms of this pattern
			 while (pat != null) {
				 // Atoms are kept unevaluated, so a word in a pattern is never looked up as a
				 // variable.
				 if (pat.first instanceof Atom) {
					 // atoms are added unevaluated
					 pattern.push(pat.first);
				 }
				 else {
					 // evaluating the next Term
					 Term value = pat.first.eval(env,caller);
					 // pushing that Term onto the Pattern
					 if (value instanceof Pattern) {
						 // A result that is itself a pattern is flattened into this one, not
						 // nested inside it.
						 pattern.appendTail((Pattern) value);
					 } 
					 else {
						 pattern.push(value);
					 }
				 }
				 // Moves to the last cell so that the next push or splice adds to the end.
				 pattern = pattern.findEnd();
				 pat = pat.next;
			 }
			 return result;
		 }
	 }
	 
	// two patterns are equal when their terms are equal one by one
	public boolean equals(Term t) {
		if (!(t instanceof Pattern)) {
			return false;
		}
		else return equals(this,(Pattern)t);
	}
	
	// compares two pattern sequences term by term
	// a null sequence equals an empty pattern
	private boolean equals(Pattern p1, Pattern p2) {
		// The same cell, or both ends reached, means equal. A null tail and an empty cell count as
		// the same.
		if (p1 == p2) return true;
		else if (p1 == null) {
			if (p2.first == null) {
				return true;
			}
			else return false;
		}
		else if (p2 == null) {
			if (p1.first == null) {
				return true;
			}
			else return false;
		}
		else if (p1.first == null) {
			if (p2.first == null) {
				return true;
			}
			else return false;
		}
		else if (p2.first == null) {
			return false;
		}
		// first terms are not equal
		else if (!p1.first.equals(p2.first)) {
			return false;
		}
		else 
			// processing the next two fields is necessary only when first Term of each pattern are equal
			return equals(p1.next,p2.next);
	}
	
	// maps variables in every non-atom term of the pattern
	 public Term mapVars(FSList varlist) throws SyntaxError {
		 if (first == null) {
			 return new Pattern();
		 }
		 else {
			Term mappedFirst = first;
			// atoms are kept as they are
			if (!(first instanceof Atom)) {
				mappedFirst = first.mapVars(varlist);
			}
			if (next == null) {
				return new Pattern(mappedFirst);
			}
			else {
				return new Pattern(mappedFirst,(Pattern)next.mapVars(varlist));
			}
		 }
	 }
	 
	 // a pattern of a single term is replaced by that term
	 Term deref() {
		 // A one-term pattern stands for its term, so a '*' that takes one word yields that word,
		 // not a wrapped pattern.
		 if (first == null || next != null) return this;
		 else return first;
	 }
	 
	// matches this pattern against the input starting at pattern.current
	// on failure the input position and matched components are restored
	public boolean match(InputPattern pattern, Instance env, StackFrame caller) throws FSException {
		// saving the input position to restore it on failure
		Pattern current = pattern.current; 
		// copy of the matched components to restore on failure
		FSList matchedComponents = pattern.matchedComponents.append(FSList.nil);
		
		 // The copy above is used to undo this attempt's changes if the match fails.
		 if (first == null) {
			 return true;
		 }
		 else if (first == Atom.star) {
			 if (pattern.current == null || pattern.current.first == null) {
				 // no input left, so '*' matches an empty pattern
				 pattern.matchedComponents = matchedComponents.append(
				     new FSList(new Pattern()));
				 if (next == null) {
					 return true;
				 }
				 if (next.match(pattern,env,caller)) {
					 return true;
				 }
			 }
			 else if (next == null) {
				 // a trailing '*' takes all the remaining input
				 pattern.matchedComponents = matchedComponents.append(
				     new FSList(current.upTo(null).deref()));
				 pattern.current = null;
				 return true;
			 }
			 else {
				 // '*' takes ever longer parts of the input until the rest of the pattern matches
				 Pattern rest = current;
				 boolean matched = false;
				 // Backtracking: '*' first takes nothing, then one more input term each pass,
				 // until the rest of the pattern matches. If rest runs off the end with no
				 // match, the loop stops and the attempt fails.
				 while (!matched) {
					 pattern.matchedComponents = matchedComponents.append(new FSList(current.upTo(rest).deref()));
					 pattern.current = rest;
					 matched = next.match(pattern,env,caller);
					 if(matched) continue;
					 if(rest == null) 
						 break;
					 else 
						 rest = rest.next;
				 }
				 if (matched) return true;
			 }
		 }
		 else {
			 // A plain term must match at the current input position, and then the rest of the
			 // pattern must match after it.
			 if (first.match(pattern,env,caller)) {
				 if (next == null || next.match(pattern,env, caller)) {
					 return true;
				 }
			 }
		 }
		// didn't match
		pattern.current = current;
		pattern.matchedComponents = matchedComponents;
		return false;
	}

	// matches this pattern against the whole input in pattern.start
	 public boolean fullMatch(InputPattern pattern, Instance env,
		StackFrame caller) throws FSException {
		// Unlike match, every path through this method must consume the whole of pattern.start.
		FSList matchedComponents = pattern.matchedComponents.append(FSList.nil);
		// an empty pattern only matches empty input
		if (first == null) {
			if (pattern.start.first == null) {
				return true;
			}
			else return false;
		 }
		else if (next == null) {
			if (first == Atom.star) {
				// a single '*' takes the whole input
				pattern.matchedComponents = matchedComponents.append(new FSList(
				    pattern.start.deref()));
				return true;
			}
			else if (first.fullMatch(pattern, env, caller)) {
				return true;
			}
		}
		else if (first instanceof FSString || first instanceof FSNumber
		   || (first instanceof Atom && first != Atom.star && first != Atom.tilde)){
				// a literal term matches exactly the first input term
				InputPattern subPattern = new InputPattern(
					new Pattern(pattern.start.first), pattern.domain);
				subPattern.matchedComponents = matchedComponents.append(FSList.nil);
				// A literal first term is tried only against the first input term, which avoids
				// trying every split of the input.
				if (first.fullMatch(subPattern, env, caller)) {
					subPattern.start = pattern.start.next;
					// An input that has run out is turned into an empty pattern, because the
					// fullMatch calls here read start.first.
					if (subPattern.start == null)
						subPattern.start = new Pattern(); 
					if (next.fullMatch(subPattern, env, caller)) {
						pattern.matchedComponents = subPattern.matchedComponents;
						return true;
					}
				}
			}
			else {
				// every split of the input is tried: the first term takes the part
				// before start and the rest of the pattern must match from start on
				InputPattern subPattern = new InputPattern(pattern.start, pattern.domain);
				// Splits are tried shortest first. start == null means the first term takes the
				// whole input.
				Pattern start = pattern.start;
				while (true) {
					subPattern.start = pattern.start.upTo(start);
					subPattern.matchedComponents = matchedComponents.append(FSList.nil);
					if (first.fullMatch(subPattern, env,caller)) {
						if (start == null) {
							subPattern.start = new Pattern();
						}
						else {
							subPattern.start = start;
						}
						if (next.fullMatch(subPattern, env, caller)) {
							pattern.matchedComponents = subPattern.matchedComponents;
							return true;
						}
					}
					if (start == null) {
						// no split left
						pattern.matchedComponents = matchedComponents.append(FSList.nil);
						return false;
					}
					else start = start.next;
				}
			}
		// if didn't match
		pattern.matchedComponents = matchedComponents.append(FSList.nil);
		return false;
	}
	
	public String toString() {
		return Utils.compress(asString(0,false));		
	}
	
	// the outer call adds the << >> brackets; punctuation is not preceded by a space
	public String asString(int level, boolean deep) {
		if (!deep) {
			// The top-level call adds the brackets, and the deep calls give the bare terms.
			// Example: terms hi , there give "<< hi, there >>".
			return "<< " + asString(level + 1,true) + " >>";
		}
		else if (first == null) {
			return "";
		}
		else {
			String ret = first.asString(level,deep);
			Pattern pat = next;
			while (pat != null) {
				if (pat.first instanceof Atom && ((Atom)pat.first).isPunctuation()) {
					// if pat is Atom and it is a punctuation mark
					ret += pat.first.asString(level,deep);
				}
				else ret += " " + pat.first.asString(level,deep);
				pat = pat.next;
			}
			return ret;
		}
	}
	
	// true when the pattern has no terms
	public boolean isEmpty() {
		return first == null;
	}
}
