/*
 * Evaluates a tree of rules, each with a condition, a conclusion, an exception subtree tried when
 * the condition is true and an alternative tried when it is false, and grows that tree from user
 * answers. eval records in static fields the last rule it tested and whether its condition held;
 * fixRDR reads these to place a new rule, built from the slot differences between the current
 * instance and the rule's cornerstone case that the user agrees explain the change. askConclusion
 * lets the user replace a slot's value, and init registers the and, or, not, fix_rdr and rdr
 * builtins.
 */
package unsw.cse.framescript;

import java.io.IOException;
import java.util.Enumeration;

public class RDR extends Term {

    Term                condition;
    Term               conclusion;
    Term                alternative;
    /**
     * Atom naming the instance this rule was made for; its value must be that Instance for fixRDR
     * to compare against it.
     */
    Atom   cornerstoneCase = null;
    /**
     * First of a chain of rules linked through alternative, tried when this rule's condition is
     * true.
     */
    RDR exception;
    String comment = null;

    /**
     * Set by eval: the last rule whose condition was tested, whether that condition was true, and
     * the last conclusion returned.
     */
    static RDR lastRule = null;
    static boolean wasTrue = false;
    static Term lastConclusion = null;

    static Atom newLine;

    RDR() {
	exception = null;
	alternative = null;
	conclusion = null;
	condition = null;
    }
    
    public RDR(Term c, Term cl) {
	condition = c;
	conclusion = cl;
	exception = null;
	alternative = null;
    }
    
    RDR(Term c, Term cl, Atom cc) {
	condition = c;
	conclusion = cl;
	exception = null;
	alternative = null;
	cornerstoneCase = cc;
    }
    
    /**
     * Walks the rules through the alternative links until a condition is true; a false condition
     * with no alternative ends the walk with Atom._null.
     */
    public Term eval(Instance self, StackFrame sf) throws FSException {

	RDR rule = this;

	while (rule != null) {
	RDR.lastRule = rule;

	    Term value = rule.condition.eval(self, sf);
	    RDR.wasTrue = (value == Atom._true);

	    if (RDR.wasTrue) {
		// An exception that yields anything but Atom._null overrides this rule's conclusion; when
		// none fires, lastRule and wasTrue are left at the last exception rule tested, not this
		// one.
		if (rule.exception != null) {
		    Term result = rule.exception.eval(self, sf);
		    if (result != Atom._null)
			return(result);
		}
		if (FrameScript.verbose)
		    System.err.println(new StringBuffer().append("MATCH: ").append(rule.condition).toString());
		return lastConclusion = rule.conclusion.eval(self, sf);
	    }
	    else if (value == Atom._false) {
		// A non-rule alternative is an else branch and is evaluated directly; a rule alternative
		// continues the walk.
		if (rule.alternative != null && !(rule.alternative instanceof RDR))
		    return lastConclusion = rule.alternative.eval(self, sf);
		else
		    rule = (RDR) rule.alternative;
	    }
	    else
		throw new FSException(new StringBuffer().append("condition for if statement did not evaluate to true or false, (").append(rule.condition).append(" = ").append(value).append(")").toString(), sf);
	}

	return Atom._null;
    }

    public boolean equals(Term t) {
	if (t instanceof RDR)
		return equals(this, (RDR) t);
	else
		return false;
    }
    
    private boolean equals(RDR r1, RDR r2 ) {
    	if (r1 == r2) return true;
    	if (r1 == null || r2 == null) return false;
    	// Cornerstone atoms are compared by identity, all other parts with equals, and the
    	// exception trees recursively.
    	if (r1.cornerstoneCase != r2.cornerstoneCase)
    		return false;
    	
    	if (r1.alternative == null) {
    		if (r2.alternative != null)
    			return false;
    	}
    	else {
    		if (r2.alternative == null)
    			return false;
    		if (!r1.alternative.equals(r2.alternative))
    			return false;
    	}
    	
    	if (!equals(r1.exception, r2.exception))
    		return false;
    	
    	if (!r1.condition.equals(r2.condition))
    		return false;
    	if (!r1.conclusion.equals(r2.conclusion))
    		return false;
    	
    	return true;
    	
    }
    
    public Term mapVars(FSList frameVars) throws SyntaxError {
	
	RDR tree = new RDR();
	
	tree.condition = condition.mapVars(frameVars);
	tree.conclusion = conclusion.mapVars(frameVars);
	tree.cornerstoneCase = cornerstoneCase;
        if (alternative != null)
	    tree.alternative = alternative.mapVars(frameVars);
        if (exception != null)
	    tree.exception = (RDR) exception.mapVars(frameVars);

	return(tree);
    }

	public String toString() {
		return(Utils.compress(asString(0, false)));
	}

	/**
	 * Prints the rule as if ... then ..., followed by because, except and else parts when present;
	 * an expression-list condition or branch prints without the added parentheses or extra indent.
	 */
	public String asString(int indent, boolean brackets) {
		String result = "if ";
		
		if (comment != null)
			result = new StringBuffer().append(Utils.formatComment(comment)).append(indents(indent)).append("if ").toString();
		
		if (condition instanceof ExprList)
			result = new StringBuffer().append(result).append(condition.asString(indent, brackets)).toString();
		else
			result = new StringBuffer().append(result).append("(").append(condition.asString(indent + 1, brackets)).append(")").toString();
		
		result = new StringBuffer().append(result).append(" then\n").toString();
		
		if (conclusion instanceof ExprList)
			result = new StringBuffer().append(result).append(indents(indent)).append(conclusion.asString(indent, brackets)).toString();
		
		else
			result = new StringBuffer().append(result).append(indents(indent + 1)).append(conclusion.asString(indent + 1, brackets)).toString();
		
		if (cornerstoneCase != null)
			result = new StringBuffer().append(result).append("\n").append(indents(indent)).append("because ").append(cornerstoneCase.asString(indent + 1, brackets)).toString();
		
		if (exception != null)
			result = new StringBuffer().append(result).append("\n").append(indents(indent)).append("except (\n").append(indents(indent + 1)).append(exception.asString(indent + 1, brackets)).append(")").toString();
		
		// A rule alternative prints as else if on the same line, chaining without further
		// indenting.
		if (alternative instanceof RDR)
			result = new StringBuffer().append(result).append("\n").append(indents(indent)).append("else ").append(alternative.asString(indent, brackets)).toString();
		
		else if (alternative != null) {
			result = new StringBuffer().append(result).append("\n").append(indents(indent)).append("else\n").toString();
			if (alternative instanceof ExprList)
				result = new StringBuffer().append(result).append(indents(indent)).append(alternative.asString(indent, brackets)).toString();
			else
				result = new StringBuffer().append(result).append(indents(indent + 1)).append(alternative.asString(indent + 1, brackets)).toString();
		}
		
		return(result);
	}
	
	/**
	 * Builds a rule that concludes the slot's current value for self and links it next to the last
	 * rule tested; returns null when the cornerstone already has an equal value for that slot, as
	 * there is then nothing to change.
	 */
	static RDR fixRDR(Instance self, Atom slot) throws FSException, IOException {

	    Instance cornerstone = null;
	    RDR rule = RDR.lastRule;

	    if (rule == null)
		throw new FSException("fix_rdr - no rule has been evaluated yet");

	    if (rule.cornerstoneCase != null) {
		if (rule.cornerstoneCase instanceof Atom && rule.cornerstoneCase.value instanceof Instance)
		    cornerstone = (Instance) rule.cornerstoneCase.value;
		else
		    throw Parser.InvalidName("case", rule.cornerstoneCase);
            }

	    // self's name must be bound to self, as it becomes the new rule's cornerstone case.
	    if (self.name == null || self.name.value != self)
		throw new FSException(new StringBuffer().append("fix_rdr - unable to find name for ").append(self).toString());

	    rule = RDR.lastRule;
	    boolean wasTrue = RDR.wasTrue;

	    Slot slotObject;
	    Term newValue = null, oldValue;
	    Term condition;
	    if ((slotObject = self.findSlot(slot)) == null || (newValue = slotObject.getValue(self)) == null)
		throw new FSException(new StringBuffer().append("fix_rdr - should only be called after a slot has a value, ").append(slot).append(" doesn't").toString());

	    // With no cornerstone, oldValue stays null and every other slot of self becomes a
	    // candidate equality test.
	    if (cornerstone != null) {
		if ((slotObject = cornerstone.findSlot(slot)) == null)
		    oldValue = null;
		else
		    oldValue = slotObject.getValue(cornerstone);
	    } else
		oldValue = null;

	    if (oldValue != null && oldValue.equals(newValue))
		return null;

	    FSList conditions = differences(slot, self, cornerstone);
	    condition = askConditions(conditions);

	    return addRDR(rule, wasTrue, new RDR(condition, newValue, self.name));
    }

    /**
     * Lists candidate tests for each slot, other than slot, where instance1 and instance2 differ:
     * slots in instance1 come first in the order of its table, then slots only instance2 has.
     */
    static FSList differences(Atom slot, Instance instance1, Instance instance2) {

    FSList result = FSList.nil;

	for (Enumeration e = instance1.slots.keys(); e.hasMoreElements();) {
	    Atom slot1 = (Atom) e.nextElement();

	    Slot value1 = (Slot) instance1.slots.get(slot1);
	    if (value1 == null || value1.name == slot)
		continue;
	    else {
		Slot value2 = null;
		if (instance2 != null)
		    value2 = (Slot) instance2.slots.get(slot1);

		// An equal value in both tells nothing apart, and its tests would be false for instance1.
		if (value2 != null && value1.value != null && value1.value.equals(value2.value))
		    continue;
		if (value2 == null)
		    result = result.append(makeConditions(slot1, value1.value, null));
		else
		    result = result.append(makeConditions(slot1, value1.value, value2.value));
            }
	}

	if (instance2 != null) {
	    for (Enumeration e = instance2.slots.keys(); e.hasMoreElements();) {
		Atom slot1 = (Atom) e.nextElement();
		Slot value2 = (Slot) instance2.slots.get(slot1);
		// A slot only the cornerstone has can only be tested as not equal to the cornerstone's
		// value.
		if (instance1.slots.get(slot1) == null && !(value2 == null || value2.name == slot))
		    result = result.append(makeConditions(slot1, null, value2.value));
	    }
	}
	return(result);
    }

    /**
     * value1 belongs to the instance being fixed and value2 to the cornerstone; a side with no
     * value gives a single test, otherwise both a not-equal and an equal test are offered,
     * not-equal first.
     */
    static FSList makeConditions(Atom slot, Term value1, Term value2) {

	if (value1 == null)
	    return new FSList(new Compound(Atom.ne, slot, value2));
	else if (value2 == null)
	    return new FSList(new Compound(Atom.eq, slot, value1));

	// Two numbers also get a midpoint threshold. For example, 10 against a cornerstone's 4 gives
	// slot > 7.
	if ((value1 instanceof FSNumber) && (value2 instanceof FSNumber)) {
	    FSList result = new FSList(new Compound(Atom.ne, slot, value2), new FSList(new Compound(Atom.eq, slot, value1)));
	    // When value1 is smaller the threshold test is less than, for example 3 against 8 gives
	    // slot < 5.5.
	    if (((FSNumber) value1).getValue() > ((FSNumber) value2).getValue())
		result = result.append(new FSList(new Compound(Atom.gt, slot, FSNumber.getNumber((((FSNumber) value1).getValue() + ((FSNumber) value2).getValue())/2.0))));
	    else
		result = result.append(new FSList(new Compound(Atom.lt, slot, FSNumber.getNumber((((FSNumber) value1).getValue() + ((FSNumber) value2).getValue())/2.0))));
	    return result;
        }

	else
	    return new FSList(new Compound(Atom.ne, slot, value2), new FSList(new Compound(Atom.eq, slot, value1)));
    }

    /**
     * Asks about each candidate in order and joins those accepted from the left with and:
     * accepting c1, c3 and c4 gives (c1 and c3) and c4. Any answer that is an atom starting with y
     * counts as yes.
     */
    static Term askConditions(FSList conditions) throws FSException, IOException {
		Term result = null, response;

		while (conditions != FSList.nil) {
	
		    FrameScript.out.println(new StringBuffer().append("Does ").append(conditions.first).append(" help explain the exception?").toString());
	
		    response = FrameScript.in.nextToken();
		    // The answer's newline is read too, or it would answer rdr's next question.
		    skipNewLine();
		    if (response == null)
			throw new FSException("fix_rdr - no response to query");
	
		    if (response instanceof Atom && ((Atom) response).name.charAt(0) == 'y') {
			if (result == null)
			    result = conditions.first;
			else
			    result = new Compound(Atom.and, result, conditions.first);
			}
			conditions = conditions.next;	
	    	}
		if (result == null)
		    throw new FSException("fix_rdr - no conditions given to explain the exception");
		return(result);
    }


    /**
     * After a true condition the new rule becomes the first exception and the earlier exceptions
     * its alternatives; after a false one it is put between the rule and its old alternative, so
     * it is tested next.
     */
    static RDR addRDR(RDR rule, boolean wasTrue, RDR newRule) {
		if (wasTrue) {
		    newRule.alternative = rule.exception;
		    rule.exception = newRule;
	    	}
		else {
		    newRule.alternative = rule.alternative;
		    rule.alternative = newRule;
		}
		return(newRule);
	}

    static void askConclusion(Instance self, Atom slot) throws FSException, IOException {

	Term value = self.getSlot(slot);
	if (value == null)
	    throw new FSException("rdr - no value given for slot");

	FrameScript.out.println(new StringBuffer().append("What is the correct conclusion for ").append(self.name != null && self.name.value == self ? self.name.name : self.toString()).append("? [").append(value).append("]").toString());

	Parser parser = new Parser(FrameScript.in);
	// End of line is a token only while the answer is read, to detect an empty answer and the
	// answer's end, and it is switched off again on every path.
	FrameScript.in.eolIsImportant(true);

	try {
	    // An answer of just a newline keeps the slot's value.
	    if (FrameScript.in.nextToken(RDR.newLine))
		FrameScript.in.eolIsImportant(false);
	    else {
		// The answer is read with end of line still a token, so the parser cannot look past it,
		// and its newline is read too.
		Term answer = parser.factor();
		skipNewLine();
		self.replaceSlot(slot, answer);
	    }
	}
	catch(FSException e) {
	    FrameScript.in.eolIsImportant(false);
	    throw e;
	}
	catch(IOException e) {
	    FrameScript.in.eolIsImportant(false);
	    throw e;
	}
    }
		    
    /** Reads the newline that ends the current input line, if nothing else is left on it. */
    static void skipNewLine() throws SyntaxError, IOException {
	FrameScript.in.eolIsImportant(true);
	try {
	    FrameScript.in.nextToken(RDR.newLine);
	} finally {
	    FrameScript.in.eolIsImportant(false);
	}
    }

    /**
     * Binds the newline atom used by skipNewLine and askConclusion, then registers the builtins;
     * the atom must be set before either reads input.
     */
    static void init() throws FSException {

	RDR.newLine = Atom.intern("\n");
	
	new Subr("and") {
		public Term apply(Instance self, Term[] args, StackFrame sf) throws FSException {
		// Arguments start at args[1]; three slots means two arguments, and the count reported
		// leaves out args[0].
		if (args.length != 3)
		    notForNArgs(args.length - 1, sf);
		Atom arg = check_boolean(self, args, 1, sf);
		// A false first argument gives false without the second being checked; otherwise the
		// result is the second argument's boolean.
		if (arg == Atom._false)
		    return(arg);
		else
		    return(check_boolean(self, args, 2, sf));
            }
	};


	new Subr("or") {
		public Term apply(Instance self, Term[] args, StackFrame sf) throws FSException {
		if (args.length != 3)
		    notForNArgs(args.length - 1, sf);
		Atom arg = check_boolean(self, args, 1, sf);
		// A true first argument gives true without the second being checked.
		if (arg == Atom._true)
		    return(arg);
		else
		    return(check_boolean(self, args, 2, sf));
        }
	};

	new Subr("not") {
		public Term apply(Instance self, Term[] args, StackFrame sf) throws FSException {
		if (args.length != 2)
		    notForNArgs(args.length - 1, sf);
		if (check_boolean(self, args, 1, sf) == Atom._false)
		    return Atom._true;
		else
		    return Atom._false;
	    }
	};


	new Subr("fix_rdr", 0) {
		public Term apply(Instance self, Term[] args, StackFrame sf) throws FSException {
		if (self == null)
		    noEnclosingInstance(sf);
		// The slot being worked on comes from the frame's current_slot variable, which must still
		// hold an atom other than Atom._null.
		Term  value = sf.values[Variable.current_slot.offset];
		if (!(value instanceof Atom))
		    throw new FSException("fix_rdr - current_slot has been over written", sf);
		else if (value == Atom._null)
		    throw new FSException("fix_rdr - no current slot", sf);
		else{
            RDR result;
		    try {
               	    result = RDR.fixRDR(self, (Atom) value);
			}
			catch(IOException e) {
			    throw Utils.IOError("fix_rdr", null, e);
			}
		    // Atom._null tells the caller that no new rule was needed.
		    if (result == null)
                    return Atom._null;
			else
                    return(result);
			}
        }
	};


	new Subr("rdr", 2) {
		public Term apply(Instance self, Term[] args, StackFrame sf) throws FSException {
		Generic g = check_generic(self, args, 1, sf);
                Atom slot = getSlotName(args[2], sf);
		// Typed at the prompt, the line's newline is still unread and would answer the first question.
		if (sf.file == null)
		    try { RDR.skipNewLine(); } catch(IOException e) { throw Utils.IOError("rdr", null, e); }
	
		// Asks for a conclusion for every instance of the generic in turn, replacing the slot
		// wherever the user types a new value.
		for (FSList instances = g.getInstances(); instances != FSList.nil; instances = instances.next) 
		    try {
			RDR.askConclusion((Instance) instances.first, slot);
		    }
		    catch(IOException e) {
			throw Utils.IOError("rdr", null, e);
		    }
		return(Atom._null);
        }
	};
    }
}
