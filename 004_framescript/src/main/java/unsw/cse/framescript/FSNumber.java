/*
 * Base type for FrameScript numbers, whose subclasses carry out the arithmetic and comparisons
 * declared here. It also registers the numeric built-ins as Subr objects. Each built-in turns its
 * operands into FSNumber values through check_number before calling those methods, and it returns
 * Atom._true or Atom._false for tests. In each args array the operands start at index 1, so
 * args.length - 1 is the count passed to notForNArgs.
 */
package unsw.cse.framescript;

/** Parent class for <CODE>FSInteger</CODE> and <CODE>FSDouble</CODE> classes.
    */
abstract public class FSNumber extends Term {

    /**
     * A number is already fully evaluated, so it evaluates to itself.
     */
    public Term eval(Instance oid, StackFrame stack) throws FSException {
	return this;
    }
    
    public abstract double getValue();

    public abstract FSNumber negate();

    public abstract FSNumber add(FSNumber x);

    public abstract FSNumber subtract(FSNumber x);

    public abstract FSNumber multiply(FSNumber x);

    public abstract FSNumber divide(FSNumber x) throws FSException;

    public abstract FSNumber mod(FSNumber x) throws FSException;

    public abstract boolean lt(FSNumber x);

    public abstract boolean le(FSNumber x);

    public abstract boolean gt(FSNumber x);

    public abstract boolean ge(FSNumber x);

    public abstract boolean eq(FSNumber x);
    
    /**
     * Equality is numeric, not representational, so the FSInteger 2 equals the FSDouble 2.0
     * because FSInteger.eq compares the long with the double.
     */
    public boolean equals(Term term) {
	if (term instanceof FSNumber) {
	    return eq((FSNumber)term);
	} else {
	    return false;
	}
    }
    
    /**
     * Narrows a double to an FSInteger when casting to long loses nothing, e.g. 4.0 becomes
     * FSInteger 4 and 4.5 stays FSDouble 4.5.
     */
    public static FSNumber getNumber(double n) {
	if ((long)n == n) {
	    return new FSInteger((long)n);
	} else {
	    return new FSDouble(n);
	}
    }
    
    /**
     * Declared to return an exception but always throws it, so callers can just call it before
     * continuing.
     */
    static FSException div0Error() throws FSException {
	throw new FSException("Divide by zero error");
    }

    /** Initialise numeric specific built in functions
    @throws FSException if any of the primitives cannot be created - should never
		happen.
	*/
    static void init() throws FSException {
	new Subr("+") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if (args.length == 2) {
		    // A single argument to + is returned as the evaluated number itself, which makes unary
		    // plus a numeric check.
		    return check_number(oid, args, 1, stack);
		    
		} else if (args.length == 3) {
		    return check_number(oid,args, 1, stack).add(check_number(oid, args, 2, stack));
		    
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};

	new Subr("-") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if (args.length == 2) {
		    // With one argument, - is negation rather than subtraction.
		    return check_number(oid, args, 1, stack).negate();
		    
		} else if (args.length == 3) {
		    return check_number(oid,args, 1, stack).subtract(check_number(oid, args, 2, stack));
		    
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};

	new Subr("*") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if (args.length == 3) {
		    return check_number(oid, args, 1, stack).multiply(check_number(oid, args, 2, stack));
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};

	new Subr("/") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		FSNumber a;
		FSNumber b;
		
		if (args.length == 3) {
		    a = check_number(oid,args, 1, stack);
		    b = check_number(oid, args, 2, stack);
		    try {
			return a.divide(b);
		    } catch (FSException e) {
			// setParentStackFrame attaches this call's stack to the exception and always throws
			// it, so the outer throw only satisfies the compiler.
			throw e.setParentStackFrame(stack);
		    }
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};

	// mod accepts two number arguments, but FSInteger.mod rejects a non-integer divisor with its
	// own FSException, which is rethrown here with the stack attached.
	new Subr("mod") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		FSNumber a;
		FSNumber b;
		
		if (args.length == 3) {
		    a = check_number(oid,args, 1, stack);
		    b = check_number(oid, args, 2, stack);
		    try {
			return a.mod(b);
		    } catch (FSException e) {
			throw e.setParentStackFrame(stack);
		    }
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
}
	};
	
	new Subr("<") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if (args.length == 3) {
		    if (check_number(oid,args, 1, stack).lt(check_number(oid, args, 2, stack))) {
			return Atom._true;
		    } else {
			return Atom._false;
		    }
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};
	
	new Subr("<=") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if (args.length == 3) {
		    if (check_number(oid,args, 1, stack).le(check_number(oid, args, 2, stack))) {
			return Atom._true;
		    } else {
			return Atom._false;
		    }
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};
	
	new Subr(">") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if (args.length == 3) {
		    if (check_number(oid,args, 1, stack).gt(check_number(oid, args, 2, stack))) {
			return Atom._true;
		    } else {
			return Atom._false;
		    }
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};
	
	new Subr(">=") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if (args.length == 3) {
		    if (check_number(oid,args, 1, stack).ge(check_number(oid, args, 2, stack))) {
			return Atom._true;
		    } else {
			return Atom._false;
		    }
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};
	
	// NOTE: number equals is identical to structural equality.
	
	new Subr("==") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if (args.length == 3) {
		    // Both operands are evaluated and compared with Term.equals, so this works for any
		    // term types, and numbers compare by value through FSNumber.equals.
		    if (args[1].eval(oid, stack).equals(args[2].eval(oid, stack))) {
			return Atom._true;
		    } else {
			return Atom._false;
		    }
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};
	
	new Subr("!=") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if (args.length == 3) {
		    if (args[1].eval(oid, stack).equals(args[2].eval(oid, stack))) {
			return Atom._false;
		    } else {
			return Atom._true;
		    }
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};

	// Tests whether the value in the Variable.newValue slot of the current frame lies in the
	// inclusive range between the two bounds, whichever order they are given in. For example, 5 to
	// 1 with a value of 3 takes the else branch and returns true.
	new Subr("to") {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		FSNumber a, b, c;
		
		if (args.length == 3) {
		    // A non-numeric value fails the test at once, before either bound is evaluated.
		    if (!(stack.values[Variable.newValue.offset] instanceof FSNumber)) {
			return Atom._false;
		    }
		    a = check_number(oid,args, 1, stack);
		    b = check_number(oid, args, 2, stack);
		    c = (FSNumber)stack.values[Variable.newValue.offset];
		    if (a.lt(b)) {
			if (a.le(c) && b.ge(c)) {
			    return Atom._true;
			} else {
			    return Atom._false;
			}
		    } else {
			if (b.le(c) && a.ge(c)) {
			    return Atom._true;
			} else {
			    return Atom._false;
			}
		    }
		} else {
		    throw notForNArgs(args.length - 1, stack);
		}
	    }
	};
	
	new Subr("number", 1) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		if ((args[1].eval(oid, stack) instanceof FSNumber)) {
		    return Atom._true;
		} else {
		    return Atom._false;
		}
	    }
	};
	
	new Subr("integer", 1) {
	    public Term apply(Instance oid, Term[] args, StackFrame stack) throws FSException {
		// Only the integer representation counts, so a whole value held as an FSDouble answers
		// false.
		if ((args[1].eval(oid, stack) instanceof FSInteger)) {
		    return Atom._true;
		} else {
		    return Atom._false;
		}
	    }
	};
	
    }
}
