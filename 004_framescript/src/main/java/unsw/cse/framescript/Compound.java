package unsw.cse.framescript;

import java.net.URL;
import java.util.Vector;

/**
*   A compound is something like {\tt add(x, y)} and contains a functor and 
*   a list of arguments. There is no requirement for the number of args to be
*   be constant. The name of the functor (eg, {\tt add}) is an atom. In the
*   same way a binary operator such as {\tt +} is an atom (that is +).
*   The source file and line number of a compound are kept so error messages
*   can show where errors occured.
*/
public class Compound extends Term {   // a call to a subroutine
    /**
     * The functor name, stored again as args[0] by every constructor. Real arguments start at
     * index 1, so add(x, y) has args.length 3, and every loop over arguments starts at 1.
     */
    Atom functor;
    Term[] args;
    URL file;
    int lineno = -1; // line number in file

    public Compound(Atom functor) {
        args = new Term[1];
        this.functor = functor;
        args[0] = functor;
    }

    public Compound(Atom functor, Term arg) {
        args = new Term[2];
        this.functor = functor;
        args[0] = functor;
        args[1] = arg;
    }

    public Compound(Atom functor, Term arg1, Term arg2) {
        args = new Term[3];
        this.functor = functor;
        args[0] = functor;
        args[1] = arg1;
        args[2] = arg2;
    }

    /**
     * Used only by mapVars for the four-slot forall (functor, loop variable, collection, body).
     * The arguments are copied because forallMapVars rewrites the array in place, and the original
     * compound must stay unchanged.
     */
    private Compound(Atom functor, Term[] oldArgs, FSList localVars) throws SyntaxError {
		// copy the arguments, then map the variables of the extended forall form
        args = new Term[oldArgs.length];
        this.functor = functor;
		for(int i = 0;i < oldArgs.length;i++)
			args[i] = oldArgs[i];
		forallMapVars(args, localVars);
    }

    public Compound(Atom functor, Vector args) {
        this.args = new Term[args.size() + 1];
        this.functor = functor;
        this.args[0] = functor;
        for (int i = 0; i < args.size(); i++)
            this.args[i + 1] = (Term)args.elementAt(i);

    }

    /** 
    *   to evaluate a compound we apply its functor to the arguments of the
    *   function call.
    *   @param inst the instance context in which to evaluate the compound
    */
    public Term eval(Instance inst, StackFrame stack) throws FSException { // evaluate a compound
        if (FrameScript.trace)
            FrameScript.traceCall(functor, args, stack);
        // Saves the caller's source position. This compound's position is installed so that errors
        // raised inside apply point here, and the caller's is put back whether apply returns or
        // throws.
        URL f = stack.file;
        int lno = stack.lineno;
        Term rval = null;
        try {
            stack.file = file;
            stack.lineno = lineno;
            rval = functor.apply(inst, args, stack);
        } catch (FSException e) {
            stack.file = f;
            stack.lineno = lno;
            throw e;
        }
        stack.file = f;
        stack.lineno = lno;
        if (FrameScript.trace)
            FrameScript.traceExit(functor, rval);
        return rval;
    }

    /**
    *    determine if two Compounds are equal. Compounds args and
    *    number of args must be the same.
    */
    public boolean equals(Term t) {
        if (!(t instanceof Compound))
            return false;
        Compound comp = (Compound)t;
        if (comp.functor != functor || comp.args.length != args.length)
            return false;
        for (int i = 1; i < args.length; i++)
            if (!args[i].equals(comp.args[i]))
                return false;
        return true;
    }

    /**
    *   match a compound against the input. A {\tt #} compound tests a
    *   condition, a non-terminal matches the named script, and anything
    *   else is evaluated and its value matched.
    */
    public boolean match(InputPattern pattern, Instance inst, StackFrame stack) throws FSException {
        // A # guard with one argument only tests a condition. It succeeds only when the expression
        // yields exactly Atom._true.
        if (functor == Atom.hash && args.length == 2)
            return args[1].eval(inst, stack) == Atom._true;

        if (functor == Atom.non_terminal) {
            if (args.length != 2 || !(args[1] instanceof Atom)) {
                stack.file = file;
                stack.lineno = lineno;
                throw new FSException("match - corrupted non-terminal", stack);
            }
            if (!(((Atom)args[1]).value instanceof Script)) {
                stack.file = file;
                stack.lineno = lineno;
                throw new FSException("match - " + args[1] +" is not the name of a script", stack);
            }
            // Saves the input position and matched components before the script runs. If the
            // non-terminal fails they are put back, so a failed non-terminal leaves the input
            // where it was for the next alternative.
            Pattern currentpattern = pattern.current;
            FSList mc = pattern.matchedComponents;
            mc = mc.append(FSList.nil);
            if (((Script)((Atom)args[1]).value).match(pattern, inst, stack))
                return true;
            else {
                pattern.current = currentpattern;
                pattern.matchedComponents = mc.append(FSList.nil);
                return false;
            }
        }

        Term t = eval(inst, stack);
        // A null result is matched as Atom._null instead of failing with a null dereference.
        return (t != null ? t : Atom._null).match(pattern, inst, stack);
    }
    public boolean fullMatch(InputPattern pattern, Instance inst, StackFrame stack) throws FSException {
        // The input pattern register is pointed at the pattern only while the expression is
        // evaluated, so the expression can see the input being matched. The caller's value is
        // restored afterwards.
        Term savedPattern = stack.values[Script.inputPattern.offset];
        if (functor == Atom.hash && args.length == 2) {
            // In a full match a guard fails outright unless pattern.start.first is null.
            if (pattern.start.first != null)
                return false;
            stack.values[Script.inputPattern.offset] = pattern;
            Term expr = args[1].eval(inst, stack);
            stack.values[Script.inputPattern.offset] = savedPattern;
            return expr == Atom._true;
        }

        if (functor == Atom.non_terminal) {
            if (args.length != 2 || !(args[1] instanceof Atom)) {
                stack.file = file;
                stack.lineno = lineno;
                throw new FSException("match - corrupted non-terminal", stack);
            }
            if (!(((Atom)args[1]).value instanceof Script)) {
                stack.file = file;
                stack.lineno = lineno;
                throw new FSException("match - " + args[1] +" is not the name of a script", stack);
            }
            FSList mc = pattern.matchedComponents;
            mc = mc.append(FSList.nil);
            if (((Script)((Atom)args[1]).value).fullMatch(pattern, inst, stack))
                return true;
            else {
                pattern.matchedComponents = mc.append(FSList.nil);
                return false;
            }
        }

        stack.values[Script.inputPattern.offset] = pattern;
        Term t = eval(inst, stack);
        stack.values[Script.inputPattern.offset] = savedPattern;
        return (t != null ? t : Atom._null).fullMatch(pattern, inst, stack);
    }


    /** assign something to a compound
    *   @param inst the instance context
    *   @param value the val to assign
    */
    public Term assign(Instance inst, Term value, StackFrame stack) throws FSException { /* an "of" sets a slot,
                                                                                  anything else defines a subroutine */
        if(functor == Atom.of && args.length == 3) {
            // The slot name is taken literally and never evaluated. The owner expression is
            // evaluated and must give an Instance, and the value is evaluated in the caller's
            // instance context.
            if(!(args[1] instanceof Atom))
                throw new FSException("of - slot names must be hard coded, " + args[1] + " is not a valid slot name.", stack);
            Term obj = args[2].eval(inst, stack);
            if(!(obj instanceof Instance)) {
                throw new FSException("of - argument 2 must be an instance frame.\n("+args[2]+" == "+obj+")", stack);
            }
            Instance slotOwner = (Instance)obj;
            Term val = value.eval(inst, stack);
            slotOwner.putSlot((Atom)args[1], val);
            return val;
        }
        // Any other assignment target defines a subroutine. Parameters are added to the variable
        // list first, starting from Variable.commonVariables, and then the names in a leading var
        // declaration of the body, so that mapVars turns all of them into registers.
        try {
            FSList expr_vars = Variable.commonVariables;
            for(int i = 1;i < args.length;i++) {
                if (!(args[i] instanceof Atom))
                    throw new FSException("Variable names must be atoms, " + args[i] + " is not an atom", stack);
                expr_vars = Variable.addVariable((Atom)args[i], expr_vars);
            }
	    	if (value instanceof ExprList && ((ExprList)value).first instanceof Compound &&
		    	    ((Compound)((ExprList)value).first).functor == Atom.var) {
		    	Compound c = ((Compound)((ExprList)value).first);
		    	for(int i = 1;i < c.args.length;i++) {
					if (!(c.args[i] instanceof Atom))
		    			throw new FSException("Variable names must be atoms, " + c.args[i] + " is not an atom", stack);
					expr_vars = Variable.addVariable((Atom)c.args[i], expr_vars);
		    	}
	    	}	
            // Building the Expr registers it on the functor as a side effect. That is what makes
            // the assignment define the subroutine.
            return new Expr(this, value.mapVars(expr_vars));
        } catch (FSException e) {
            throw e.setParentStackFrame(stack);
        }
    }
    
    /**
     * args[1] is the loop variable, args[2] the collection and args[3] the body. The loop variable
     * and the body's leading var names are local to the body only. The loop variable may be given
     * as an Atom or as a Variable, and both forms get the same treatment.
     */
    static void forallMapVars(Term[] args, FSList localVars) throws SyntaxError {
		// the loop variable and any leading "var" declarations of the body are local to the body
	    FSList newlocalVars = localVars;
        if (args[1] instanceof Atom) {
            newlocalVars = Variable.addVariable((Atom)args[1], newlocalVars);
			if (args[3] instanceof ExprList && ((ExprList)args[3]).first instanceof Compound && ((Compound)((ExprList)args[3]).first).functor == Atom.var) {	
				Compound c = ((Compound)((ExprList)args[3]).first);
				for(int i = 1;i < c.args.length;i++) {
					if (!(c.args[i] instanceof Atom))
						Parser.InvalidName("variable", c.args[i]);
					newlocalVars = Variable.addVariable((Atom)c.args[i], newlocalVars);
				}
			}
        } else if (args[1] instanceof Variable) {
            newlocalVars = Variable.addVariable(((Variable)args[1]).name, newlocalVars);
       		if (args[3] instanceof ExprList && ((ExprList)args[3]).first instanceof Compound && ((Compound)((ExprList)args[3]).first).functor == Atom.var) {	
				Compound c = ((Compound)((ExprList)args[3]).first);
				for(int i = 1;i < c.args.length;i++) {
					if (!(c.args[i] instanceof Variable))
						Parser.InvalidName("variable", c.args[i]);
					newlocalVars = Variable.addVariable(((Variable)c.args[i]).name, newlocalVars);
				}
			}
       } else
            Parser.InvalidName("variable", args[1]);

        args[1] = args[1].mapVars(newlocalVars);
        // The collection is mapped with the outer variables only, because the loop variable is not
        // in scope there.
        args[2] = args[2].mapVars(localVars);
        args[3] = args[3].mapVars(newlocalVars);
	}


    /** convert all variables in a term to register form
    *   @param localVars a list of variables and their register number.
    *   The most recently declared variable is at the beginning of the list.
    */
    public Term mapVars(FSList localVars) throws SyntaxError { /* convert all
                                                                          vars to registered vars */

        if (args.length == 1) // empty
            return this;
        else if(args.length == 4 && functor == Atom.forall) { // forall extended
            Compound newcompound = new Compound(functor, args, localVars);
            newcompound.file = file;
            newcompound.lineno = lineno;
            return newcompound;
        } else { // anything else
            Vector newargs = new Vector();
            for (int i = 1; i < args.length; i++)
                newargs.addElement(args[i].mapVars(localVars));
            // Rebuilding through the Vector constructor puts the functor back at args[0]. file and
            // lineno are copied so errors still point at the source.
            Compound newcompound = new Compound(functor, newargs);
            newcompound.file = file;
            newcompound.lineno = lineno;
            return newcompound;
        }
    }

    /** convert a term to a string */
    public String toString() {
        return Utils.compress(asString(0, false));
    }

    /** convert a term to a pretty printed string. */
    public String asString(int indentLevel, boolean debug) {
		return asString(indentLevel, Integer.MAX_VALUE);
	}
	/**
	 * oldPrecedence is the limit set by the enclosing operator, and a subterm is bracketed when
	 * its precedence number is greater than that limit. The top level passes Integer.MAX_VALUE, so
	 * the whole term is never bracketed.
	 */
	private String asString(int indentLevel, int oldPrecedence) {
        if (functor == Atom.var) { // var
            String s = "var ";
            if (args.length > 1) {
                s += args[1].asString(indentLevel + 1, false);
                for (int i = 2; i < args.length; i++)
                    s += ", " + args[i].asString(indentLevel + 1, false);
            }
            return s;
        }
        else if(functor == Atom.forall && args.length == 4) // forall extended
            return Atom.forall + " " + args[1].asString(indentLevel + 1, false) + " in " 
                + args[2].asString(indentLevel + 1, false) + " : "
                + args[3].asString(indentLevel + 1, false);
        else if(functor == Atom.non_terminal && args.length == 2) // non_terminal
            return "< " + args[1].asString(indentLevel + 1, false) + " >";
        else if (functor == Atom.arrow && args.length == 3) // a => b
            return args[1].asString(indentLevel, true) + " " + functor + " " 
                + args[2].asString(indentLevel + 1, true);
        else if (args.length == 2 && functor.prefix != 0) {
            // prefix unary op
            if (args[1] instanceof Compound)
                return functor + " " +
                    ((Compound)args[1]).asString(indentLevel + 1, functor.prefix < oldPrecedence ? functor.prefix : oldPrecedence);
            else
                return functor + " " +
                    args[1].asString(indentLevel + 1, false);
        }
        else if (args.length == 2 && functor.postfix != 0) {
            // postfix unary op
            String s;
            if (args[1] instanceof Compound)
                s = ((Compound)args[1]).asString(indentLevel, functor.postfix) + " " + functor;
            else 
                s = args[1].asString(indentLevel, false) + " " + functor;
            if (functor.postfix > oldPrecedence)
                return "(" + s + ")";
			else
				return s;
        }
        else if (args.length == 3 && functor.infix != 0) {
            // binary op
            String s;
            String left, right;
            // A right-associative operator passes infix - 1 to its left operand, so an
            // equal-precedence operator there is bracketed. A left-associative operator does the
            // same to its right operand. With a left-associative - at 500, a - (b - c) gives the
            // inner term a limit of 499, so 500 > 499 adds brackets, while (a - b) - c prints
            // without them.
            if (functor.right)
            {
                if (args[1] instanceof Compound)
                    left = ((Compound)args[1]).asString(indentLevel + 1, functor.infix - 1);
                else
                    left = args[1].asString(indentLevel + 1, false);
                left = left + " " + functor + " ";
                if (args[2] instanceof Compound)
                    right = ((Compound)args[2]).asString(indentLevel + 1, functor.infix);
                else
                    right = args[2].asString(indentLevel + 1, false);
                s = left + right;
            }
            else
            {
                if (args[1] instanceof Compound)
                    left = ((Compound)args[1]).asString(indentLevel + 1, functor.infix);
                else
                    left = args[1].asString(indentLevel + 1, false);
                left = left + " " + functor + " ";
                if (args[2] instanceof Compound)
                    right = ((Compound)args[2]).asString(indentLevel + 1, functor.infix - 1);
                else
                    right = args[2].asString(indentLevel + 1, false);
                s = left + right;
            }
            if (functor.infix > oldPrecedence)
                return "(" + s + ")";
			else
				return s;
        }
        else {
            // function
            if (args.length == 1)
                return functor + "()";
            else {
                String s = functor + "(" + args[1].asString(indentLevel + 1, false);
                for (int i = 2; i < args.length; i++)
                    s += ", " + args[i].asString(indentLevel + 1, false);
                s += ")";
                return s;
            }
        }
    }
}
