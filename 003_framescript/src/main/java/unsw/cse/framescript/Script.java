/*
 * Implements a conversational script: a frame whose trigger, recogniser, on-entry and on-exit
 * daemons and failsafe are taken from itself or, failing that, from its parents, searched
 * depth-first. To answer an input, the recogniser runs in a fresh stack frame whose reserved slots
 * hold the InputPattern and the top-level script, and the built-in subrs created by init read
 * those slots (match, ^, goto and others). init must run before any daemon runs, since it creates
 * the inputPattern variable whose offset names that slot. The nested Bot reads sentences from the
 * atomiser or from a TCP line connection and passes each one to a domain. When the domain answers
 * RECOGALT, Bot retries with any alternative readings and then with NOMOREALTS plus an optional
 * suffix.
 */
package unsw.cse.framescript;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Enumeration;

/** A FrameScript script
 *
 * A Script is a subclass of Instance. Its recogniser processes the input
 * patterns of the domains it is registered in.
 *
 * The <b>trigger</b> decides whether the script should be activated for an
 * input, and the <b>recogniser</b> produces the response.
 */
public class Script extends Instance
{
	// the daemons
	/*package*/ Term trigger = null;
	/*package*/ Term recogniser = null;
	/*package*/ Term onEntry = null;
	/*package*/ Term onExit = null;
	
	/*package*/ Atom failsafe = null;
	
	/*package*/ FSList domains = FSList.nil;
	
	
	/**
	 * The name atom is bound to this script only when it has no value yet, so an atom that already
	 * names another object keeps that binding; toString and asText test name.value == this to
	 * decide whether to print the name.
	 */
	Script(Atom name) {
		super(name);
		if (name != null && name.value == null) {
			name.value = this;
		}
	}
	
	/** Determines whether the domain bot should activate the topic
	 *
	 * @return true if the topic should be activated given this input
	 */
	boolean triggersOn(InputPattern input) throws FSException {
		// With no trigger on this script or any ancestor, the script accepts every input;
		// otherwise only the identical Atom._true result activates it, and any other result, such
		// as false or null, does not.
		Term t = getTrigger();
		if (t == null)
			return true;
		Term rval = runRecogDaemon(t, input, this);
		if (rval == Atom._true)
			return true;
		else
			return false;
	}
	
	Term getTrigger() throws FSException {
		if (trigger != null)
			return trigger;
		// Parents are searched in list order and depth-first, and the first non-null trigger found
		// wins; each parent must be a Script or an atom bound to one, or InvalidParent is thrown.
		for (FSList p = parents; p != FSList.nil; p = p.next) {
			Term inherited;
			if (p.first instanceof Script) {
				inherited = ((Script) p.first).getTrigger();
			} else if (p.first instanceof Atom && ((Atom) p.first).value instanceof Script) {
				inherited = ((Script) ((Atom) p.first).value).getTrigger();
			} else
				throw InvalidParent(p.first);
			if (inherited != null)
				return inherited;
		}
		return null;
	}

	Script getFailsafe() throws FSException {
		// A failsafe set on this script is used even when a parent has one, so if its atom is not
		// bound to a Script at lookup time this throws instead of falling back to the parents.
		if (failsafe != null) {
			if (failsafe.value instanceof Script)
				return (Script) failsafe.value;
			else
				throw new FSException(
					failsafe + " is not the name of a script"
				);
		}
		for (FSList p = parents; p != FSList.nil; p = p.next) {
			Script inherited;
			if (p.first instanceof Script) {
				inherited = ((Script) p.first).getFailsafe();
			} else if (p.first instanceof Atom && ((Atom) p.first).value instanceof Script) {
				inherited = ((Script) ((Atom) p.first).value).getFailsafe();
			} else
				throw InvalidParent(p.first);
			if (inherited != null)
				return inherited;
		}
		return null;
	}

	/** Runs the recogniser of this script, or else of its parents, on the input.
	 *
	 * @param input the input pattern to process
	 */
	public Term getResponse(InputPattern input) throws FSException {
		// The script asked is also the top-level script, so it becomes current_object even when an
		// ancestor's recogniser produces the answer.
		return getResponse(input, this);
	}
	
	/**
	 * topLevel is passed unchanged while climbing the parents, so an inherited recogniser runs
	 * with the child as current_object; the first non-null result stops the search, and null means
	 * no script in the chain answered.
	 */
	synchronized Term getResponse(InputPattern input, Script topLevel) throws FSException {
		Term result = runRecogniser(input, topLevel);
		if (result != null)
			return result;
		// search up the inheritance path
		for (
			FSList p = parents;
			result == null && p != FSList.nil;
			p = p.next
		) {
			if (p.first instanceof Script) {
				result = ((Script) p.first).getResponse(input, topLevel);
			} else if (p.first instanceof Atom && ((Atom) p.first).value instanceof Script) {
				result = ((Script) ((Atom) p.first).value).getResponse(input, topLevel);
			} else
				throw InvalidParent(p.first);
		}
		return result;
	}

	/**
	 * Atom._null from the daemon is turned into Java null so that getResponse goes on to the
	 * parents; for example, a recogniser returning the one-word pattern (hello) yields the atom
	 * hello itself.
	 */
	synchronized Term runRecogniser(InputPattern input, Script topLevel) throws FSException {
		if (recogniser == null)
			return null;
		Term rval = runRecogDaemon(recogniser, input, topLevel);
		if (rval == Atom._null)
			return null;
		if (
			rval instanceof Pattern && ((Pattern) rval).first != null &&
			((Pattern) rval).next == null
		)
			// a return statement that returns a single word, A, 
			// is treated like ^A
			return ((Pattern) rval).first;
		return rval;
	}
	
	/**
	 * The stack frame built here is the only link between the daemon and its input; subrs such as
	 * match and ^ find the input through the inputPattern slot rather than through a parameter.
	 */
	Term runRecogDaemon(Term daemon, InputPattern input, Script topLevel) throws FSException {
		// a daemon is either a normal expression, or an expression list
		// starting with the special command "var", which declares the
		// number of local variables
		int nVars = 0;
		Term body = daemon;
		// A var compound standing alone, with nothing after it, is not treated as a declaration
		// and is evaluated like any other expression.
		if (daemon instanceof ExprList &&
			((ExprList) daemon).first instanceof Compound &&
			((Compound) ((ExprList) daemon).first).functor == Atom.var &&
			((ExprList) daemon).next != null
		) {
			// The local count is args.length - 1; for example, a var compound whose args array has
			// length 3 reserves 2 locals.
			nVars = ((Compound) ((ExprList) daemon).first).args.length - 1;
			body = ((ExprList) daemon).next;
		}
		
		// create a new stack frame
		StackFrame stack = new StackFrame(Atom.match, null, nVars);
		// This relies on init having created inputPattern; the top-level script goes into the
		// current_object slot so the daemon sees the child script even when the daemon is
		// inherited.
		stack.values[inputPattern.offset] = input;
		
		stack.values[Variable.current_object.offset] = topLevel;
		
		return body.eval(topLevel, stack);
	}
	
	// slots are stored and removed directly
	public Term getSlot(Atom name) throws FSException
	{
		// Reads go through findSlot and Slot.getValue with this script as the owner; an unknown
		// name gives null, not an exception.
		Slot slot = findSlot(name);
		if (slot == null) {
			return null;
		} else {
			return slot.getValue(this);
		}
	}
	
	public Term putSlot(Atom name, Term value) throws FSException
	{
		// An existing slot of the same name is replaced by a new Slot, so putSlot and replaceSlot
		// behave identically here.
		slots.put(name, new Slot(name, value));
		return null;
	}
	
	public Term replaceSlot(Atom name, Term value) throws FSException
	{
		slots.put(name, new Slot(name, value));
		return null;
	}
	
	public Term removeSlot(Atom name) throws FSException
	{
		// The whole slot is removed whatever it holds; removing an absent name has no effect.
		slots.remove(name);
		return null;
	}
	
	public Term removeSlot(Atom name, Term value) throws FSException
	{
		// Removing a single value is always rejected, because script slots hold one value each.
		throw Facets.removeFromNonMultivaled(name);
	}
	
	/**
	 * Own daemon first, then the first one found depth-first among the parents; the loop stops as
	 * soon as a daemon is found.
	 */
	Term getOnEntryDaemon() throws FSException {
		if (onEntry != null)
			return onEntry;
		Term daemon = null;
		for (FSList p = parents; daemon == null && p != FSList.nil; p = p.next) {
			if (p.first instanceof Script) {
				daemon = ((Script) p.first).getOnEntryDaemon();
			} else if (p.first instanceof Atom && ((Atom) p.first).value instanceof Script) {
				daemon = ((Script) ((Atom) p.first).value).getOnEntryDaemon();
			} else
				throw InvalidParent(p.first);
		}
		return daemon;
	}
	
	/**
	 * Same lookup as getOnEntryDaemon, for the exit daemon.
	 */
	Term getOnExitDaemon() throws FSException {
		if (onExit != null)
			return onExit;
		Term daemon = null;
		for (FSList p = parents; daemon == null && p != FSList.nil; p = p.next) {
			if (p.first instanceof Script) {
				daemon = ((Script) p.first).getOnExitDaemon();
			} else if (p.first instanceof Atom && ((Atom) p.first).value instanceof Script) {
				daemon = ((Script) ((Atom) p.first).value).getOnExitDaemon();
			} else
				throw InvalidParent(p.first);
		}
		return daemon;
	}
	
	/**
	 * In both runOnEntry and runOnExit, the third argument to runDaemon is the script being
	 * entered and the fourth the script being left; with no daemon in the chain nothing runs and
	 * null is returned.
	 */
	Term runOnEntry(Script oldTopic) throws FSException
	{
		Term daemon = getOnEntryDaemon();
		if (daemon == null)
			return null;
		return runDaemon(Atom.on_entry, daemon, this, oldTopic);
	}
	
	Term runOnExit(Script newTopic) throws FSException
	{
		Term daemon = getOnExitDaemon();
		if (daemon == null)
			return null;
		return runDaemon(Atom.on_exit, daemon, newTopic, this);
	}
	
	/**
	 * Lets a script act as a sub-pattern inside another pattern: its recogniser runs on the rest
	 * of the input, or on an empty pattern when nothing remains, and on success the parser
	 * continues from where the sub-recogniser stopped.
	 */
	public boolean match(
		InputPattern input,
		Instance descendant, StackFrame stack
	) throws FSException
	{
		try {
			InputPattern rhs = new InputPattern(
				(input.current == null ? new Pattern() : input.current),
				input.domain
			);
			Term t = getResponse(rhs, this);
			if (t == null)
				return false;
			// This happens only on success, so after a failure input.current is untouched and the
			// caller can try other alternatives from the same place.
			input.current = rhs.current;    // replace parser's end of input pattern
			
			// For example, a response of the pattern (yes) is stored as the atom yes, so a later
			// ^N gives yes rather than (yes).
			if (Utils.isUnaryPattern(t)) {
				// a pattern of length one is disassembled, so that ^0 is not a
				// list of length one
				input.matchedComponents = input.matchedComponents.
					append(new FSList(((Pattern) t).first));
			} else {
				input.matchedComponents = input.matchedComponents.
					append(new FSList(t));
			}
			return true;
		} catch (FSException e) {
			// The error is given the caller's stack frame as its parent before being rethrown.
			throw e.setParentStackFrame(stack);
		}
	}
	
	/**
	 * Unlike match, the recogniser sees the whole input from its start and input.current is left
	 * as it was; only the matched component is recorded.
	 */
	public boolean fullMatch(InputPattern input,
				   Instance descendant, StackFrame stack)
	throws FSException
    {
        try {
			InputPattern rhs = new InputPattern( input.start, input.domain );
			Term t = getResponse(rhs, this);
			if (t == null)
				return false;
			
			if (Utils.isUnaryPattern(t)) {
				// a pattern of length one is disassembled, so that ^0 is not a
				// list of length one
				input.matchedComponents = input.matchedComponents.
					append(new FSList(((Pattern) t).first));
			} else {
				input.matchedComponents = input.matchedComponents.
					append(new FSList(t));
			}
			return true;
        } catch (FSException e)
		{
			throw e.setParentStackFrame(stack);
		}
    }
	

	/**
	 * Scripts can never be destroyed; every call throws.
	 */
	void destroy() throws FSException
	{
		throw new FSException(
			"destroy - scripts cannot be destroyed");
	}
	
    /** Do nothing
	 */
    public void initFrame() {
    }
	
	// ***************************** functions *******************************
	
	static boolean endsSentence(Term t) {
		// null counts as an end of sentence, so readSentence also stops when the token stream runs
		// out.
		return t == null || t == Atom.dot ||
		t == Atom.question || t == Atom.bang;
	}
	
	/**
	 * Anything other than an InputPattern in the reserved slot means it was overwritten, and the
	 * error is reported under the calling functor's name.
	 */
	static InputPattern getInputPattern(
		Atom functor, StackFrame stack
	) throws FSException {
		if (stack.values[inputPattern.offset] instanceof InputPattern)
			return (InputPattern) stack.values[inputPattern.offset];
		else
			throw new FSException(functor + " - corrupted input variable");
	}
	
	static Domain getCurrentDomain(
		Atom functor, StackFrame stack
	) throws FSException {
		InputPattern input = getInputPattern(functor, stack);
		if (input.domain == null)
			throw noDomain(functor, stack);
		else
			return input.domain;
	}
	
	static FSException noDomain(
		Atom functor, StackFrame stack
	) throws FSException {
		throw new FSException(functor + " - no active domain");
	}
	
	// **************************** the script printer ********************
	
	public String toString()
	{
		// Scripts bound to their name print that name; anonymous ones list their parents, and the
		// trailing ", " is cut off, so parents a and b print as <Script a, b>.
		if (name != null && name.value == this)
			return "<Script " + name + ">";
		else if (parents == FSList.nil)
			return "<Script >";
		else {
			String s = "<Script ";
			for (FSList p = parents; p != FSList.nil; p = p.next) {
				s += p.first + ", ";
			}
			s = s.substring(0, s.length() - 2) + ">";
			return s;
		}
	}
	
	/**
	 * Builds source-like text: the name and ::, the domain lines, a trigger line, inherits lines,
	 * a failsafe line, one line per slot, then the recogniser, ending with the terminator atom.
	 */
	public String asText()
	{
		String s = name + " ::";
		
		for (FSList p = domains; p != FSList.nil; p = p.next) {
			s += "\n\tdomain " + p.first;
		}
		
		// Only a trigger of the form match with a single-element pattern argument is printed; any
		// other trigger is left out of the text.
		if (trigger != null &&
			trigger instanceof Compound &&
			((Compound) trigger).functor == Atom.match &&
			((Compound) trigger).args.length == 2
		)
			if (Utils.isUnaryPattern(((Compound) trigger).args[1])) {
				s += "\n\ttrigger " +
				Utils.compress(
					((Pattern) ((Compound) trigger).args[1]).
					first.asString(1, true)
				);
		}
		
		// Parents given as atoms, or as scripts bound to their name, are printed; anonymous parent
		// scripts are skipped.
		for (FSList p = parents; p != FSList.nil; p = p.next) {
			if (p.first instanceof Atom) {
				s += "\n\tinherits " + p.first;
			} else if (
				p.first instanceof Script &&
				((Script) p.first).name != null &&
				((Script) p.first).name.value == p.first
			) {
				s += "\n\tinherits " + ((Script) p.first).name;
			}
		}
		
		if (failsafe != null) {
			s += "\n\tfailsafe " + failsafe;
		}
		
		// Frames and domains bound to their own name are printed by that name, so the text refers
		// to them instead of writing out their contents.
		for (Enumeration e = slots.keys(); e.hasMoreElements(); ) {
			Slot slot = (Slot)slots.get(e.nextElement());
			if (slot == null)
				continue;
			if (slot.value instanceof Frame &&
				((Frame) slot.value).name != null && // there should always be a name
				((Frame) slot.value).name.value == slot.value
			)
				// a symbol's reference should appear as that symbol
				s += "\n\t" + slot.name + " : " + ((Frame) slot.value).name.toString();
			else if (
				slot.value instanceof Domain &&
				((Domain) slot.value).name != null &&
				((Domain) slot.value).name.value == slot.value
			)
				// a symbol's reference should appear as that symbol
				s += "\n\t" + slot.name + " : " + ((Domain) slot.value).name.toString();
			else
				s += "\n\t" + slot.name + " : " + slot.value.asString(1, false);
		}
		
		// the recogniser is printed as rules when it has the simple RDR form
		if (isNormalScript())
			s += printRules((RDR) recogniser);
		else {
			// A recogniser that is not in the simple rule form is written out whole after a
			// separator line.
			s += "\n\t" + Atom.separator + "\n\t";
			s += recogniser.asString(1, false);
		}
		
		return s + "\n" + Atom._terminator;
	}

	
	/** Returns true if this script can be represented as an RDR.
	 */
	boolean isNormalScript() {
		// A missing recogniser counts as normal; printRules(null) returns "", so no rules are
		// printed for it.
		if (recogniser == null)
			return true;
		else if (!(recogniser instanceof RDR))
			return false;
		else
			return isNormalRule((RDR) recogniser);
	}
	
	/**
	 * A rule has the simple form only when it has no exception and no cornerstone case, its
	 * conclusion is a single-element pattern, and its condition is match with a non-empty pattern
	 * as its second argument; the alternatives are then checked recursively until the chain ends.
	 */
	static boolean isNormalRule(RDR rule) {
		if (rule.exception != null || rule.cornerstoneCase != null)
			return false;
		else if (!Utils.isUnaryPattern(rule.conclusion)) // the rule has to return one word
			return false;
		else if (!(rule.condition instanceof Compound) ||
				 ((Compound) rule.condition).functor != Atom.match ||
				 ((Compound) rule.condition).args.length != 2 ||
				 !(((Compound) rule.condition).args[1] instanceof Pattern) ||
				 ((Pattern) ((Compound) rule.condition).args[1]).first == null)
			return false;
		else if (rule.alternative == null)
			return true;
		else if (!(rule.alternative instanceof RDR))
			return false;
		else
			return isNormalRule((RDR) rule.alternative);
	}
	
	/**
	 * Each rule prints as an optional comment, its condition pattern, the double arrow and its
	 * conclusion, and then its alternative in turn; a null rule ends the recursion.
	 */
	String printRules(RDR rule) {
		if (rule == null)
			return "";
		String s = "\t\n\t";
		if (rule.comment != null)
			s += Utils.formatComment(rule.comment) + "\t";
		// isNormalRule has already required the condition to be a match compound with a pattern
		// second argument, which this cast relies on.
		String cond = Utils.compress(((Compound) rule.condition).args[1].asString(1, true));
		s += cond;
		if (rule.alternative == null &&
			rule.conclusion instanceof Compound &&
			((Compound) rule.conclusion).functor == Atom.hat &&
			((Compound) rule.condition).args.length == 2 &&
			((Compound) rule.condition).args[1] instanceof FSInteger &&
			((FSInteger) ((Compound) rule.conclusion).args[1]).iVal == 0)
			return s;
		s += " " + Atom.double_arrow + "\n\t\t" +
		rule.conclusion.asString(2, true) + "\n";
		return s + printRules((RDR) rule.alternative);
	}
   
	// **************************** the script subrs *************************
	
	// "inputPattern" holds the input queue. 
	// "this" holds the top-level script, if needed
	public static boolean useFullMatch=true; // true makes match like fullmatch 
	/**
	 * Created by init; its offset indexes the stack-frame slot that holds the current
	 * InputPattern, read by runRecogDaemon, getInputPattern, match and ^.
	 */
	static Variable inputPattern;
	
	/**
	 * Must run before any daemon is evaluated; the Subr objects below are constructed but not
	 * stored by this method.
	 */
	static void init() throws FSException {
		inputPattern = Variable.newCommonVariable(
			Atom.intern(" input ")
		);
		
		new Subr("script", 1) {
			public Term apply(Instance frame, Term[] args, StackFrame stack)
			throws FSException
			{
				// args[1] is the first argument; the result is true for a Script or for an atom
				// currently bound to one.
				Term t = args[1].eval(frame, stack);
				if (t instanceof Script)
					return Atom._true;
				if (t instanceof Atom && ((Atom) t).value instanceof Script)
					return Atom._true;
				else
					return Atom._false;
			}
		};		
		new Subr("domain", 1) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) 
			throws FSException
			{
				// The same test as script, for domains.
				Term t = args[1].eval(frame, stack);
				if (t instanceof Domain)
					return Atom._true;
				if (t instanceof Atom && ((Atom) t).value instanceof Domain)
					return Atom._true;
				else
					return Atom._false;
			}
		};		
		
		new Subr("pattern", 1) {
			public Term apply(Instance frame, Term[] args, StackFrame stack)
			throws FSException
			{
				// Only a value that is already a Pattern counts; strings are not parsed here.
				return args[1].eval(frame, stack) instanceof Pattern ?
				Atom._true : Atom._false;
			}
		};		
		
		new Subr("as_pattern", 1) {
			public Term apply(Instance frame, Term[] args, StackFrame stack)
			throws FSException
			{
				// Patterns are returned as they are, strings are parsed into patterns, and any
				// other term is wrapped as a one-element pattern; parse I/O errors become
				// FSExceptions.
				Term t = args[1].eval(frame, stack);
				try {
					if (t instanceof Pattern)
						return t;
					else if (t instanceof FSString)
						return Utils.getPattern(((FSString) t).str);
					else
						return new Pattern(t);
				} catch (IOException e) {
					throw new FSException(e);
				}
			}
		};
		new Subr("register", 2) {
			public Term apply(Instance frame, Term[] args, StackFrame stack)
			throws FSException
			{	
				Domain domain;
				// An unbound atom creates a new Domain with that name, so registering a script
				// under a new name makes the domain as well.
				Term t = args[1].eval(frame, stack);
				if (t instanceof Domain)
					domain = (Domain) t;
				else if (t instanceof Atom && ((Atom) t).value instanceof Domain)
					domain = (Domain) ((Atom) t).value;
				else if (t instanceof Atom && ((Atom) t).value == null) 
					domain = new Domain((Atom) t);
				else {
					String s = functor + " - argument 1 must be a domain.\n";
					s += "(" + args[1] + " == " + t + ")";
					throw new FSException(s, stack);
				}
				domain.registerTopic(check_script(frame, args, 2, stack));
				return Atom._null;
			}
		};		
		new Subr("goto", 1) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) 
			throws FSException
			{
				// Switches the active domain's topic to the named script and returns that script.
				Domain domain = getCurrentDomain(stack);
				Script script = check_script(frame, args, 1, stack);
				domain.gotoScript(script);
				return script;
			}
		};		
		new Subr("goto", 2) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
			{
				// After switching, the evaluated second argument is appended to the domain's input
				// queue.
				Domain domain = getCurrentDomain(stack);
				Script script = check_script(frame, args, 1, stack);
				domain.gotoScript(script);
				Term t = args[2].eval(frame, stack);
				domain.inputs = domain.inputs.append(
					new FSList(t)
					);
				return script;
			}
		};		
		new Subr("current_context", 0) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) 
			throws FSException
			{
				Domain domain = getCurrentDomain(stack);
				// A missing context is returned as Atom._null rather than Java null.
				if (domain.currentContext == null)
					return Atom._null;
				else
					return domain.currentContext;
			}
		};		
		new Subr("previous_topic", 0) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) 
			throws FSException
			{
				// Pops one entry off the topic history and goes back to it; with an empty history
				// this does nothing.
				Domain domain = getCurrentDomain(stack);
				if (domain.history != null) {
					Script script = domain.history.topic;
					domain.history = domain.history.next;
					domain.gotoTopic(script);
				}
				return Atom._null;
			}
		};		
		new Subr("previous_topic", 1) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) 
			throws FSException
			{
				// The input is queued even when the history is empty and the topic does not
				// change.
				Domain domain = getCurrentDomain(stack);
				if (domain.history != null) {
					Script script = domain.history.topic;
					domain.history = domain.history.next;
					domain.gotoTopic(script);
				}
				Term t = args[1].eval(frame, stack);
				domain.inputs = domain.inputs.append(
					new FSList(t)
					);
				return Atom._null;
			}
		};		
		new Subr("new_event", 2) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
			{
				// Sends one event to the named domain and returns the domain's response directly,
				// without a Bot or any console output.
				Domain domain = check_domain(frame, args, 1, stack);
				Term t = args[2].eval(frame, stack);
				Pattern input = (t instanceof Pattern) ?
				(Pattern) t : new Pattern(t);
				return domain.getResponse(input);
			}
		};
		
		/** Takes a sequence of sentences from the standard input channel, and
		 * passes them to the domain.
		 *
		 * An example of usage is <code>bot(foo)</code>.
		 *
		 * Sentences end with a period, question mark or exclamation mark.
		 */
		
		new Subr("bot", 1) {
			public Term apply(Instance frame, Term[] args, StackFrame stack)
			throws FSException
			{
				// Reads from FrameScript.in until readSentence returns null, which happens on a
				// sentence with no words or at the end of input.
				Domain domain = check_domain(frame, args, 1, stack);
				Bot b = new Bot(domain, FrameScript.in, null);
				try {
					b.readSentences();
				} catch (IOException e) {
					throw Utils.IOError("bot", null, e);
				}
				return Atom.intern("Bye!");
				}
		};

		new Subr("botTCP", 1) {
				public Term apply(Instance frame, Term[] args, StackFrame stack)
				throws FSException
				{
					Domain domain = check_domain(frame, args, 1, stack);
					// The atomiser is passed but readSentencesTCP reads from its own socket; I/O
					// errors are reported under the name bot.
					Bot b = new Bot(domain, FrameScript.in, null);
					try {
						b.readSentencesTCP();
					} catch (IOException e) {
						throw Utils.IOError("bot", null, e);
					}
					return Atom.intern("Bye!");
				}
			};
		
		/** Takes a sequence of sentences from the standard input channel, and
		 * passes them to the domain.
		 *
		 * An example of its use is <code>bot(foo, pattern(hello))</code>.
		 * The second argument is passed to the domain as the first input.
		 */
		
		new Subr("bot", 2) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
			{
				Domain domain = check_domain(frame, args, 1, stack);
				Term t = args[2].eval(frame, stack);
				// The initial input is processed inside the Bot constructor, before any sentence
				// is read.
				Bot b = new Bot(
					domain, FrameScript.in,
					(t instanceof Pattern) ?
					(Pattern) t : new Pattern(t)
				);
				try {
					b.readSentences();
				} catch (IOException e) {
					throw Utils.IOError("bot", null, e);
				}
				return Atom.intern("Bye!");
			}
		};
		// Same as botTCP/1, except that the second argument is processed first as the opening
		// input.
		new Subr("botTCP", 2) {
				public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
				{
					Domain domain = check_domain(frame, args, 1, stack);
					Term t = args[2].eval(frame, stack);
					Bot b = new Bot(
						domain, FrameScript.in,
						(t instanceof Pattern) ?
						(Pattern) t : new Pattern(t)
						);
					try {
						b.readSentencesTCP();
					} catch (IOException e) {
						throw Utils.IOError("bot", null, e);
					}
					return Atom.intern("Bye!");
				}
			};
		
		/** Passes the given question to the domain, then prompts for a
		 * sequence of sentences from the standard input channel.
		 *
		 * An example of usage is <code>question(foo, pattern(who are you))</code>.
		 * The conversation terminates when a return value is set or there
		 * are no more input sentences. The return value is returned, or null
		 * if there is none.
		 */
		new Subr("question", 2) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
			{
				Domain domain = check_domain(frame, args, 1, stack);
				Term t = args[2].eval(frame, stack);
				// clear the return value before the question
				domain.rval = null;
				Bot b = new Bot(
					domain, FrameScript.in,
					(t instanceof Pattern) ?
					(Pattern) t : new Pattern(t)
				);
				try {
					return b.question();
				} catch (IOException e) {
					throw Utils.IOError("bot", null, e);
				}
			}
		};
		
		/** Sets the return value of the current domain.
		 */
		new Subr("return", 1) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
			{
				Domain domain = getCurrentDomain(stack);
				// Setting rval ends a running question loop after the current input has been
				// handled.
				domain.rval = args[1].eval(frame, stack);
				return Atom._null;
			}
		};
		
		/** Returns true if the term matches the immediate input sentence.
		 */
		new Subr("match", 1) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
			{
				// A literal pattern is matched as written; useFullMatch, true by default, chooses
				// fullMatch from the start of the input over match from the parser's current
				// position.
				InputPattern input = getInputPattern(functor, stack);
				Term predicate = args[1];
				// patterns are matched as they are; other terms are evaluated first
				if (!(predicate instanceof Pattern))
					predicate = predicate.eval(frame, stack);
				boolean matched;
				if (useFullMatch)
					matched = predicate.fullMatch(input, frame, stack);
				else
					matched = predicate.match(input, frame, stack);
				return matched ? Atom._true : Atom._false;
			}
		};
		
		/** Returns true if arg1 matches the pattern in arg2.
		 */
		new Subr("match", 2) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
			{
				// The second argument becomes a separate input whose domain is taken from the
				// enclosing input when there is one, so domain-based subrs still work inside the
				// match.
				Term t = args[2].eval(frame, stack);
				InputPattern input = new InputPattern((t instanceof Pattern) ? 
				(Pattern) t : new Pattern(t),
				null);
				if (stack.values[inputPattern.offset] instanceof InputPattern) 
					// take the domain of the enclosing stack frame
					input.domain = getInputPattern(functor, stack).domain;
				// match in a special stack frame holding the new input pattern
				StackFrame subStack = new StackFrame(functor, stack, 0);
				subStack.values[inputPattern.offset] = input;
				boolean matched;
				Term predicate = args[1];
				if (!(predicate instanceof Pattern))
					predicate = predicate.eval(frame, stack);
				if (useFullMatch)
					matched = predicate.fullMatch(input, frame, subStack);
				else
					matched = predicate.match(input, frame, subStack);
				return matched ? Atom._true : Atom._false;
			}
		};
		
		/** Possible return values are input 0, or matched components 1 thru 
		 * N. Otherwise returns the entire argument.
		 */
		new Subr("^") {
			public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
			{
				// ^0 returns the whole input; ^N returns the Nth matched component, counting from
				// 1; for example, with two components recorded, ^3 throws "there are only 2
				// matched components."; a non-integer argument is simply evaluated.
				if (args.length != 2)
					throw notForNArgs(args.length - 1, stack);
				if (args[1] instanceof FSInteger) {
					if (!(stack.values[inputPattern.offset] instanceof InputPattern))
						throw new FSException("^ - no available input pattern");
					FSInteger i = (FSInteger) args[1];
					int size;
					if (i.iVal == 0L)
						return ((InputPattern)
							stack.values[inputPattern.offset]).
							start.deref();
					else if ((size = ((InputPattern)
						stack.values[inputPattern.offset]).
						matchedComponents.size()) < i.iVal
					) {
						String s = "^" + i + " - ";
						if (size == 0)
							s += "there are no matched components";
						else
							s += "there are only " + size +
							" matched components." +
							((InputPattern)
							stack.values[inputPattern.offset]).
							matchedComponents;
						throw new FSException(s);
					} else
						return ((InputPattern)
							stack.values[inputPattern.offset]).
							matchedComponents.
							get(i.iVal - 1L);
				} else {
					return args[1].eval(frame, stack);
				}
				}
		};

		/** Returns null after evaluating the argument
		 */
		new Subr("#") {
			public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
			{
				if (args.length != 2)
					notForNArgs(args.length - 1, stack);
				// The argument is evaluated only for its side effects.
				args[1].eval(frame, stack);
				return Atom._null;
			}
		};

		/** Evaluates the second argument if the first evaluates to the
		 * single word true; otherwise returns null.
		 */
		new Subr("->") {
			public Term apply(Instance frame, Term[] args, StackFrame stack) throws FSException
			{
				if (args.length != 3)
					throw notForNArgs(args.length - 1, stack);
				// The condition must evaluate to a one-element pattern holding true; a bare
				// Atom._true is not a Pattern, so it gives Atom._null.
				Term t = args[1].eval(frame, stack);
				if (t instanceof Pattern && ((Pattern) t).first == Atom._true && ((Pattern) t).next == null)
					return args[2].eval(frame, stack);
				return Atom._null;
			}
		};
		
		/** Sets the failsafe script of a domain.
		 *
		 * Usage: failsafe(domainname, failsafe_scriptname)
		 */
		new Subr("failsafe", 2) {
			public Term apply(Instance frame, Term[] args, StackFrame stack) 
			throws FSException
			{
				// Sets the domain's own failsafe, which is separate from the failsafe field of a
				// script.
				Domain domain = check_domain(frame, args, 1, stack);
				Script script = check_script(frame, args, 2, stack);
				domain.failsafe = script;
				return script;
			}
		};
		
		/** Sets the suffix appended to NOMOREALTS in the active conversation.
		 *
		 * Usage: set_NOMOREALTS_suffix(suffix)
		 */
		new Subr("set_NOMOREALTS_suffix", 1) {
			public Term apply(
				Instance frame, Term[] args, StackFrame stack
			) throws FSException {
				// Bot.processInput resets the suffix at the start of each input, so a suffix set
				// while an input is being handled applies only to that input's NOMOREALTS retry;
				// with no active conversation, the value is only returned.
				Domain domain = getCurrentDomain(stack);
				Conversation bot = domain.getActiveConversation();
				Term suffix= args[1].eval(frame, stack);
				if (bot != null)
					bot.setNoMoreAltsSuffix(suffix);
				return suffix;
			}
		};
		
	}

	/*package*/ static class Bot
		implements Conversation
		{
			/**
			 * The domain that every input is sent to; the constructor also makes this bot its
			 * active conversation.
			 */
			Domain domain;
			Atomiser atomiser;
			/**
			 * Set through setNoMoreAltsSuffix while the domain handles an input, and read after a
			 * RECOGALT answer.
			 */
			Term suffix = null;
			
			/**
			 * The bot becomes the active conversation before the first input is processed, so a
			 * suffix set during that input reaches this bot.
			 */
			Bot(Domain domain, Atomiser atomiser, Pattern input) throws FSException
			{
				this.domain = domain;
				this.atomiser = atomiser;
				domain.setActiveConversation(this);
				if (input != null)
					processInput(input);
			}
			
			/**
			 * Prompts, processes each sentence until readSentence returns null, then clears the
			 * active conversation only if no other conversation has since taken its place.
			 */
			void readSentences() throws FSException, IOException
			{
				FrameScript.out.print("? ");
				Pattern input = readSentence();
				while (input != null) {
					processInput(input);
					FrameScript.out.print("? ");
					input = readSentence();
				}
				if (domain.getActiveConversation() == this)
					domain.setActiveConversation(null);
			}

			/**
			 * Connects as a client to port 6789 on localhost and treats each line as one input
			 * until the server closes the connection; unlike readSentences, it does not clear the
			 * active conversation.
			 */
			void readSentencesTCP() throws FSException, IOException
			{
				Socket clientSocket = new Socket("localhost", 6789);
				try {
					// One reader for the whole connection, so lines that arrive together are all read.
					BufferedReader inFromClient =
						new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
					// The loop ends when the line server closes the connection.
					while (true) {
						FrameScript.out.print("? ");
						String s = inFromClient.readLine();
						if (s == null)
							break;
						processInputTCP(s);
					}
				} finally {
					// an error ends the bot too, and closes the connection as well
					clientSocket.close();
				}
			}
			
			/**
			 * Builds a linked Pattern one token at a time; the ending token is consumed but not
			 * included, so hi there . gives (hi there), and a lone . gives null.
			 */
			Pattern readSentence()
				throws SyntaxError, IOException
			{
				Term t = atomiser.nextToken();
				if (endsSentence(t))
					return null;
				Pattern input = new Pattern(t);
				Pattern p = input;
				t = atomiser.nextToken();
				while (!endsSentence(t)) {
					p.next = new Pattern(t);
					p = p.next;
					t = atomiser.nextToken();
				}
				return input;
			}
			
			
			/**
			 * Loops until the return subr sets rval or the input runs out; with no return value
			 * set, Atom._null is returned.
			 */
			Term question()
				throws FSException, IOException
			{
				Pattern input;
				while (domain.rval == null) {
					FrameScript.out.print("? ");
					input = readSentence();
					if (input == null)
						break;
					processInput(input);
				}
				if (domain.getActiveConversation() == this)
					domain.setActiveConversation(null);
				if (domain.rval == null)
					return Atom._null;
				else
					return domain.rval;
			}
			
			public void processInput(String source)
				throws FSException
			{
				processInput(source, null);
			}
			
			/**
			 * A RECOGALT answer asks for the next reading, so alternatives are tried in order
			 * until another answer comes; for example, with alternatives a and b, if the input and
			 * a both give RECOGALT and b gives hello, hello is printed.
			 */
			public void processInput(
				String source, 
				String[] strAlternatives
			) throws FSException
			{	
				// Reset so that a suffix from an earlier input does not carry over to this one.
				suffix = null;
				try {
					Pattern input = Utils.getPattern(source);
					String s = Utils.getMessage(domain.getResponse(input));
					
					// try the alternatives while the response asks for one
					if (strAlternatives != null) {
						int i = 0;
						Pattern alternative = null;
						while (s.equals("RECOGALT") && i < strAlternatives.length) {
							alternative = Utils.getPattern(strAlternatives[i]);
							s = Utils.getMessage(domain.getResponse(alternative));
							i++;
						}
					}
					
					// If every reading gave RECOGALT, NOMOREALTS is sent, extended by any suffix
					// the domain set during the attempts above.
					if (s.equals("RECOGALT")) {
						input = Utils.getPattern("NOMOREALTS");
						if (suffix != null)
							input = input.append(new Pattern(suffix));
						s = Utils.getMessage(domain.getResponse(input));
					}
					
					// An empty message prints nothing.
					if (! s.equals(""))
						FrameScript.out.println(s);

				} catch (IOException e) {
					throw Utils.IOError("bot", null, e);
				}
			}
			
			public void processInput(Pattern input)
				throws FSException
			{
				suffix = null;
				// Same steps as the string form, with no alternatives to try.
				String s = Utils.getMessage(domain.getResponse(input));
				
				if (s.equals("RECOGALT")) {
					try {
						input = Utils.getPattern("NOMOREALTS");
						if (suffix != null)
							input = input.append(new Pattern(suffix));
						s = Utils.getMessage(domain.getResponse(input));
					} catch (IOException e) {
						throw Utils.IOError("bot", null, e);
					}
				}
				if (! s.equals(""))
					FrameScript.out.println(s);
			}

		public void processInputTCP(String source) throws FSException
			{
				processInputTCP(source, null);
			}

		/**
		 * Like processInput, but each response, ended by a newline, is also written to a new
		 * connection to port 1234 on localhost, opened once per input; intermediate RECOGALT
		 * answers are sent as well.
		 */
		public void processInputTCP(
			String source, 
			String[] strAlternatives
			) throws FSException
			{	
				suffix = null;
				try {
					Pattern input = Utils.getPattern(source);
					String s = Utils.getMessage(domain.getResponse(input));
					String line=s+'\n';

					// The first response is written before any alternative is tried; for example,
					// a RECOGALT answer with no alternatives writes RECOGALT and then the
					// NOMOREALTS response.
					Socket clientSocket = new Socket("localhost", 1234);
					DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
					outToServer.writeBytes(line);

					if (strAlternatives != null) {
						int i = 0;
						while (s.equals("RECOGALT") && i < strAlternatives.length) {
							input = Utils.getPattern(strAlternatives[i]);
							s = Utils.getMessage(domain.getResponse(input));
							line=s+'\n';
							FrameScript.out.println(line);
							outToServer.writeBytes(line);
							i++;
						}
					}
					
					if (s.equals("RECOGALT")) {
						input = Utils.getPattern("NOMOREALTS");
						if (suffix != null)
							input = input.append(new Pattern(suffix));
						s = Utils.getMessage(domain.getResponse(input));
						line=s+'\n';
						FrameScript.out.println(line);
						outToServer.writeBytes(line);	
					}
					
					if (! s.equals(""))
						FrameScript.out.println(s);
					// closing hands the responses on to the listener, which then takes the next connection
					clientSocket.close();
				} catch (IOException e) {
					throw Utils.IOError("bot", null, e);
				}
			}

			/**
			 * Called by the set_NOMOREALTS_suffix subr while this bot is the domain's active
			 * conversation.
			 */
			public void setNoMoreAltsSuffix(Term suffix) {
				this.suffix = suffix;
			}
		}
}
