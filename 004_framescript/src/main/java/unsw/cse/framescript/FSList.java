package unsw.cse.framescript;

/** A FrameScript list.
    */
public class FSList extends Term {

    /** the empty list */
    public static FSList nil = new FSList();
    
    /** the first member of the list */
    public Term first;
    
    /** the next list following this one */
    public FSList next;
    
    /** Private constructor, used only to create nil. */
    private FSList() {
	// nil is the only list with null first and next; every traversal tests identity with nil
	// before touching either field.
	first = null;
	next = null;
    }
    
    /** Create a list containing one element.
        @param first the single element in the list
        */
    public FSList(Term first) {
	this.first = first;
	this.next = nil;
    }
    
    /** Create a list by prepending an element onto another list
        @param first the first element in the new list
        @param next the list following the new first element
    */
    public FSList(Term first, FSList next) {
	this.first = first;
	this.next = next;
    }
    
    /** Deep expand.
        @return a deep expanded copy of the list 
        */
    public Term eval(Instance oid, StackFrame stack) throws FSException {
	// Returning nil itself keeps the identity tests elsewhere working after evaluation.
	if (this == nil) {
	    return this;
	} else {
	    return new FSList(first.eval(oid, stack), (FSList)next.eval(oid, stack));
	}
    }
    
    /** Compare for structural equality.
        @param term the second list to be tested for equality
        @return true if this list structurally equals term, faslse otherwise
        */
    public boolean equals(Term term) {
	if (term instanceof FSList) {
	    return equals(this, (FSList)term);
	} else {
	    return false;
	}
    }
    
    /** Compare for structural equality.
        @param a the first list to be tested for equality
	@param b the second list to be tested for equality
        @return true a structurally equals b, false otherwise
        */
    private boolean equals(FSList a, FSList b) {
	// Identical lists, including two nils, are equal; reaching nil on only one side means the
	// lengths differ.
	if (a == b) {
	    return true;
	
	} else if (a == nil || b == nil) {
	    return false;
	
	} else if (a.first.equals(b.first)) {
	    return equals(a.next, b.next);
	
	} else {
	    return false;
	}
    }
    
    public Term assign(Instance oid, Term term, StackFrame stack) throws FSException {
	throw new FSException("List assignments not yet implemented", stack);
    }
    
    
    /** Replace variables in an expression with objects from the OID frame.
	@param vars an FSList of <CODE>unsw.cse.framescript.Variable</CODE> objects.
	@return the term with the Variables replaced with FSAtoms
	@throws SyntaxError if any of the supposed variables are not of the
	        <CODE>unsw.cse.framescript.Variable</CODE> class
	        */
    public Term mapVars(FSList vars) throws SyntaxError {
	if (this == nil) {
	    return nil;
	} else {
	    return new FSList(first.mapVars(vars), (FSList)next.mapVars(vars));
	}
    }
    
    /** Test for membership in the list, using the expression equality
	predicate.
	@param expr the Term to be tested for memberhip
	@return true if <CODE>expr</CODE> is in the list, false otherwise
	*/
    public boolean member(Term expr) {
	FSList list = this;
	while (list != nil) {
	    if (list.first.equals(expr)) {
		return true;
	    }
	    list = list.next;
	}
	return false;
    }
    
    /** Provide the length of the list.
	@return the length
	*/
    public int size() {
	int n = 0;
	FSList list = this;
	while (list != nil) {
	    n++;
	    list = list.next;
	}
	return n;
    }
    
    /** Fetch nth element of the list.
	@param n index of element to fetch, starting at 0
	@return the <CODE>nth</CODE> element in the list
	@throws FSException if <CODE>n</CODE> is out of bounds
	*/
    public Term get(long n) throws FSException {
	// Negative n skips the loop and leaves i nonzero; n equal to the length ends on nil. Both
	// throw: for [a b], get(2) and get(-1) fail.
	FSList p = this;
	long i = n;
	while (i > 0 && p != nil) {
	    p = p.next;
	    i--;
	}
	if (i != 0 || p == nil) {
	    throw new FSException("nth - index " + n + " out of bounds");
	}
	return p.first;
    }
    
    /** Append lists. 
        @param list the list to be appended 
	@return the concatenation of <CODE>this</CODE> and <CODE>list</CODE>
	*/
    public FSList append(FSList list) {
	// Copies the cells of this list but shares the argument list as the tail.
	if (this == nil) {
	    return list;
	} else {
	    return new FSList(first, next.append(list));
	}
    }
    
    /** Delete the first occurance of an element from a list.
	@param expr the term to be removed from the list if present
	@return a copy of <CODE>this</CODE> with <CODE>expr</CODE> removed
	*/
    public FSList without(Term expr) {
	// Only the first match is removed, and the remainder after it is shared, not copied.
	if (this == nil) {
	    return this;
	} else if (first.equals(expr)) {
	    return next;
	} else {
	    return new FSList(first, next.without(expr));
	}
    }
    
    /** Returns a string version of the list.
	@return this list printed in FrameScript syntax
	*/
    public String toString() {
	String s = "[ ";
	FSList o = this;
	while (o != nil) {
	    s += o.first + " ";
	    o = o.next;
	}
	return s + "]";
    }
    
    /** Initialise list specific built in functions
	*/
    public static void init() throws FSException {
	
	/** the forall primitive */
	new Subr("forall") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		Variable var;
		int noVars = 1;
		Term expr;
		StackFrame fun;
		FSList list;
		FSList result;
		FSList last;
		FSList p;
		
		// Slot 0 is not an operand; slots 1 to 3 hold the variable, the list and the body, so any
		// other count means forall was called as a plain subroutine.
		if (args.length != 4) {
		    throw new FSException("forall - forall is a reserved word and not" +
				" available as a subroutine", stack);
		}
		// An Atom in the variable slot goes through forallMapVars first; whatever is then in
		// args[1] must be a Variable.
		if (args[1] instanceof Atom) {
		    Compound.forallMapVars(args, Variable.commonVariables);
		}
		expr = args[3];
		if (args[1] instanceof Variable) {
		    var = (Variable)args[1];
		} else {
		    throw new SyntaxError("Variable names must be atoms, " + args[1] +
					    " is not an atom");
		}
		// A leading var(...) declaration sizes the frame by its argument count, and is stripped
		// from the body only when something follows it.
		if (expr instanceof ExprList) {
		    if (((ExprList)expr).first instanceof Compound && 
			((Compound)((ExprList)expr).first).functor == Atom.var) {
			noVars = ((Compound)((ExprList)expr).first).args.length;
			if (((ExprList)expr).next != null) {
			    expr = ((ExprList)expr).next;
			}
		    }
		}
		
		list = check_list(oid, args, 2, stack);
		// An empty list returns nil without evaluating the body or touching the caller's frame.
		if (list == FSList.nil) {
		    return list;
		}
		// One frame is reused for every element, so values the body sets persist into later
		// iterations. Results are appended through last to keep list order without recursion.
		fun = new StackFrame(functor, stack, noVars);
		fun.values[var.offset] = list.first;
		result = new FSList(expr.eval(oid, fun));
		last = result;
		p = list.next;
		while (p != FSList.nil) {
		    fun.values[var.offset] = p.first;
		    last.next = new FSList(expr.eval(oid, fun));
		    last = last.next;
		    p = p.next;
		}
		// The loop frame is passed to the caller's frame through updateVariables once, after all
		// elements.
		stack.updateVariables(fun);
		return result;
	    }
	};
	
	/** the in primitive */
	new Subr("in") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		Term expr;
		FSList list;
		
		if (args.length != 3) {
		    throw notForNArgs(args.length - 1, stack);
		}
		expr = args[1].eval(oid, stack);
		// The element is evaluated before the list here, whereas member evaluates the list first.
		list = check_list(oid, args, 2, stack);
		if (list.member(expr)) {
		    return Atom._true;
		} else {
		    return Atom._false;
		}
	    }
	};
	
	/** the list primitive */
	new Subr("list", 1) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if (args[1].eval(oid, stack) instanceof FSList) {
		    return Atom._true;
		} else {
		    return Atom._false;
		}
	    }
	};
	
	/** the cons primitive */
	new Subr("cons", 2) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		Term expr = args[1].eval(oid, stack);
		FSList list = check_list(oid, args, 2, stack);
		return new FSList(expr, list);
	    }
	};
	
	/** the member primitive */
	new Subr("member", 2) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		FSList list = check_list(oid, args, 2, stack);
		Term expr = args[1].eval(oid, stack);
		if (list.member(expr)) {
		    return Atom._true;
		} else {
		    return Atom._false;
		}
	    }
	};
	
	/** the head primitive */
	new Subr("head", 1) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		FSList list = check_list(oid, args, 1, stack);
		if (list == FSList.nil) {
		    // head of the empty list yields the null atom, while tail of it yields nil.
		    return Atom._null;
		} else {
		    return list.first;
		}
	    }
	};
	
	/** the tail primitive */
	new Subr("tail", 1) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		FSList list = check_list(oid, args, 1, stack);
		if (list == FSList.nil) {
		    return list;
		} else {
		    return list.next;
		}
	    }
	};
	
	/** the nth primitive */
	new Subr("nth", 2) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		FSInteger i = check_integer(oid, args, 1, stack);
		FSList list = check_list(oid, args, 2, stack);
		
		// The index error from get has no stack, so the caller's frame is attached before
		// rethrowing.
		try {
		    return list.get(i.iVal);
		} catch (FSException e) {
		    throw e.setParentStackFrame(stack);
		}
	    }
	};
	
	/** the length primitive */
	new Subr("length", 1) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		FSList list = check_list(oid, args, 1, stack);
		return new FSInteger(list.size());
	    }
	};
	
	/** the append primitive */
	new Subr("append", 2) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		FSList list1 = check_list(oid, args, 1, stack);
		FSList list2 = check_list(oid, args, 2, stack);
		return list1.append(list2);
	    }
	};
	
	/** the delete primitive */
	new Subr("delete", 2) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		Term expr = args[1].eval(oid, stack);
		FSList list = check_list(oid, args, 2, stack);
		return list.without(expr);
	    }
	};
    }

}
