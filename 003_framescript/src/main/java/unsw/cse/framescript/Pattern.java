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
		
	// creates a pattern with t in front of pattern0
	public Pattern(Term t,Pattern pattern0){
		if(t == Atom._null){
			first = null;
		}
		else
		{
			first = t;
		}
		// An empty tail is dropped. When t is the null atom, the tail's own cells are taken over
		// instead of adding an empty cell in front.
		if (pattern0.first == null) {
			next = null;
		}
		else if (first == null) {
			first = pattern0.first; 
			next = pattern0.next;
		}
		else {
			next = pattern0;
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
	 
	 // copies the terms of pattern0 onto the end of this pattern
	 private void appendTail(Pattern pattern0){
		 // When this pattern is empty, its first term is filled from pattern0 and the rest is
		 // added by recursion. Otherwise new cells are copied on, so pattern0's cells are never
		 // shared.
		 if (pattern0 != null && pattern0.first != null){ 
			 if (first == null) {
				 first = pattern0.first;
				 appendTail(pattern0.next);
			 }
			 else {
				 Pattern pattern;
				 pattern = this;
				 while (pattern.next != null) pattern = pattern.next;
				 
				 while(pattern0 != null){
					 pattern.next = new Pattern(pattern0.first);
					 pattern = pattern.next;
					 pattern0 = pattern0.next;
				 }
			 }
		 }
	 }
	 
	 // returns a new pattern made of this pattern followed by pattern0
	 // if either one is empty the other is returned
	 public Pattern append(Pattern pattern0) {
		 if (first == null){
			 return pattern0;
		 }
		 else if (pattern0.first == null){
			 return this;
		 }
		 else if (next == null){
			 // The cells of this pattern are copied, but pattern0 itself is shared as the tail of
			 // the result.
			 return new Pattern(first,pattern0);
		 }
		 else{
			 return new Pattern(first,next.append(pattern0));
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
	 Pattern upTo(Pattern pattern) throws FSException {
		 // Asking for the copy up to this very cell gives an empty pattern. Passing null copies
		 // the whole pattern.
		 if (first == null || pattern == this) return new Pattern();
		 else {
			 Pattern patt = new Pattern(first);
			 Pattern tail = patt;
			 Pattern pt0 = next;
		
			 while (pt0 != null && pt0 != pattern) {
				 tail.push(pt0.first);
				 tail = tail.findEnd();
				 pt0 = pt0.next;
			 }

			 if(pt0 != pattern)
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
			 // df is the new pattern returned once the evaluation finishes
			 Pattern df = new Pattern();
			 Pattern pattern = df;
			 Pattern pt0 = this;
			 
		
			 // looping through the terms of this pattern
			 while (pt0 != null) {
				 // Atoms are kept unevaluated, so a word in a pattern is never looked up as a
				 // variable.
				 if (pt0.first instanceof Atom) {
					 // atoms are added unevaluated
					 pattern.push(pt0.first);
				 }
				 else {
					 // evaluating the next Term
					 Term term0 = pt0.first.eval(env,caller);
					 // pushing that Term onto the Pattern
					 if (term0 instanceof Pattern) {
						 // A result that is itself a pattern is flattened into this one, not
						 // nested inside it.
						 pattern.appendTail((Pattern) term0);
					 } 
					 else {
						 pattern.push(term0);
					 }
				 }
				 // Moves to the last cell so that the next push or splice adds to the end.
				 pattern = pattern.findEnd();
				 pt0 = pt0.next;
			 }
			 return df;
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
	private boolean equals(Pattern pattern, Pattern pattern0) {
		// The same cell, or both ends reached, means equal. A null tail and an empty cell count as
		// the same.
		if (pattern == pattern0) return true;
		else if (pattern == null) {
			if (pattern0.first == null) {
				return true;
			}
			else return false;
		}
		else if (pattern0 == null) {
			if (pattern.first == null) {
				return true;
			}
			else return false;
		}
		else if (pattern.first == null) {
			if (pattern0.first == null) {
				return true;
			}
			else return false;
		}
		else if (pattern0.first == null) {
			return false;
		}
		// first terms are not equal
		else if (!pattern.first.equals(pattern0.first)) {
			return false;
		}
		else 
			// processing the next two fields is necessary only when first Term of each pattern are equal
			return equals(pattern.next,pattern0.next);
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
		Pattern pt0 = pattern.current; 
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
				     new FSList(pt0.upTo(null).deref()));
				 pattern.current = null;
				 return true;
			 }
			 else {
				 // '*' takes ever longer parts of the input until the rest of the pattern matches
				 Pattern rest = pt0;
				 boolean isMatchedComponentArray = false;
				 // Backtracking: '*' first takes nothing, then one more input term each pass,
				 // until the rest of the pattern matches. If rest runs off the end with no
				 // match, the loop stops and the attempt fails.
				 while (!isMatchedComponentArray) {
					 pattern.matchedComponents = matchedComponents.append(new FSList(pt0.upTo(rest).deref()));
					 pattern.current = rest;
					 isMatchedComponentArray = next.match(pattern,env,caller);
					 if(isMatchedComponentArray) continue;
					 if(rest == null) 
						 break;
					 else 
						 rest = rest.next;
				 }
				 if (isMatchedComponentArray) return true;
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
		pattern.current = pt0;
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
				InputPattern pt1 = new InputPattern(
					new Pattern(pattern.start.first), pattern.domain);
				pt1.matchedComponents = matchedComponents.append(FSList.nil);
				// A literal first term is tried only against the first input term, which avoids
				// trying every split of the input.
				if (first.fullMatch(pt1, env, caller)) {
					pt1.start = pattern.start.next;
					// An input that has run out is turned into an empty pattern, because the
					// fullMatch calls here read start.first.
					if (pt1.start == null)
						pt1.start = new Pattern(); 
					if (next.fullMatch(pt1, env, caller)) {
						pattern.matchedComponents = pt1.matchedComponents;
						return true;
					}
				}
			}
			else {
				// every split of the input is tried: the first term takes the part
				// before pt0 and the rest of the pattern must match from pt0 on
				InputPattern pt1 = new InputPattern(pattern.start, pattern.domain);
				// Splits are tried shortest first. pt0 == null means the first term takes the
				// whole input.
				Pattern pt0 = pattern.start;
				while (true) {
					pt1.start = pattern.start.upTo(pt0);
					pt1.matchedComponents = matchedComponents.append(FSList.nil);
					if (first.fullMatch(pt1, env,caller)) {
						if (pt0 == null) {
							pt1.start = new Pattern();
						}
						else {
							pt1.start = pt0;
						}
						if (next.fullMatch(pt1, env, caller)) {
							pattern.matchedComponents = pt1.matchedComponents;
							return true;
						}
					}
					if (pt0 == null) {
						// no split left
						pattern.matchedComponents = matchedComponents.append(FSList.nil);
						return false;
					}
					else pt0 = pt0.next;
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
			Pattern pt0 = next;
			while (pt0 != null) {
				if (pt0.first instanceof Atom && ((Atom)pt0.first).isPunctuation()) {
					// if pt0 is Atom and it is a punctuation mark
					ret += pt0.first.asString(level,deep);
				}
				else ret += " " + pt0.first.asString(level,deep);
				pt0 = pt0.next;
			}
			return ret;
		}
	}
	
	// true when the pattern has no terms
	public boolean isEmpty() {
		return first == null;
	}
}
