/*
 * Answers input patterns with scripts: a script's recogniser daemon is run against the input and,
 * when it gives no answer, each parent is tried in order, depth first. Triggers, failsafes and
 * entry and exit daemons are inherited the same way, and the first one found wins. The current
 * input travels in one common-variable slot of each StackFrame, where match, ^ and the topic
 * subroutines read it through getInputPattern. init creates that variable and builds the built-in
 * subroutines, so it must run before any recogniser is evaluated. Bot reads token sentences from
 * FrameScript.in, passes each one to a domain and prints the reply, retrying with NOMOREALTS when
 * the reply is RECOGALT.
 */
package unsw.cse.framescript;

import java.io.IOException;
import java.util.Enumeration;

// A parent must be a Script or an Atom referring to a script.
// A non-atomic script or frame can have multiple parents.
public class Script extends Instance {
    /**
     * Condition tested by triggersOn; null means the trigger is taken from the parents.
     */
    Term trigger = null;
    /**
     * Either a plain daemon term or an ExprList whose first element is a var(...) compound that
     * sizes the frame; asText prints it as rules when it is an RDR chain in normal form.
     */
    Term recogniser = null;
    Term onEntry = null;
    Term onExit = null;
    // A failsafe is a script.
    Atom failsafe = null;
    /**
     * Read here only by asText, which prints one domain line per element.
     */
    FSList domains = FSList.nil;
    /**
     * Its offset indexes the slot in every StackFrame's values array that holds the current
     * InputPattern; it stays null until init runs.
     */
    static Variable inputPattern;
    
    /**
     * When true, the match subroutines call fullMatch against the whole input; when false, they
     * call match, which consumes from the input's current position.
     */
    public static boolean useFullMatch = true;

    // The atom is the name of the script - not always the same as the local name.
    Script(Atom name) {
        // Binds an unbound name atom to this script so the atom resolves to it; an atom already
        // bound elsewhere keeps its value, and toString then lists parents instead of the name.
        super(name);
        if (name != null && name.value == null) 
            name.value = this;
    }
    
    /**
     * True when no trigger exists in this script or any ancestor; otherwise true only when the
     * daemon returns the Atom._true object itself, so _false, _null or a pattern all count as not
     * triggered.
     */
    boolean triggersOn(InputPattern in) throws FSException {
        Term trigger = getTrigger();
        if (trigger == null)
            return true;
        if (runRecogDaemon(trigger,in,this) == Atom._true) {
            return true;
        }
        return false;
    }
    
    // -- there is only ONE trigger; the first one found in the script or its parents is taken.
    Term getTrigger() throws FSException {
        // A local trigger wins; otherwise parents are searched left to right, each fully before
        // the next: with parents [A,B], where A has none but A's parent C does, C's trigger is
        // returned before B is looked at.
        if (trigger != null)
            return trigger;
        Term t;
        for (FSList p = parents; p != FSList.nil; p = p.next) {
            if (p.first instanceof Script)
                t = ((Script)p.first).getTrigger();
            else if (p.first instanceof Atom && ((Atom)p.first).value instanceof Script)
                t = ((Script)((Atom)p.first).value).getTrigger();
            else throw InvalidParent(p.first);
            if (t != null)
                return t;
        }
        return null;
    }
    
    // -- there can be only one failsafe. If there are multiple parents defining failsafes,
    // then the first failsafe is taken.
    Script getFailsafe() throws FSException {
        // A local failsafe atom that is not bound to a script throws at once; the search does not
        // fall back to the parents.
        if (failsafe != null)
            if (failsafe.value instanceof Script)
                return (Script)failsafe.value;
            else throw new FSException(failsafe+" is not the name of a script");
        Script s;
        for (FSList p = parents; p != FSList.nil; p = p.next) {
            if (p.first instanceof Script)
                s = ((Script)p.first).getFailsafe();
            else if (p.first instanceof Atom && ((Atom)p.first).value instanceof Script)
                s = ((Script)((Atom)p.first).value).getFailsafe();
            else throw InvalidParent(p.first);
            if (s != null)
                return s;
        }
        return null;
    }

    /**
     * Passes this script as current, so daemons found in ancestors still run with the script that
     * was asked as their current object.
     */
    public Term getResponse(InputPattern input) throws FSException {
        return getResponse(input,this);
    }

    /**
     * Locks each script on the path, since every ancestor's own synchronized call is entered in
     * turn; returns the first non-null answer, or null when no script in the hierarchy answers.
     */
    synchronized Term getResponse(InputPattern input,Script current) throws FSException {
        Term result = runRecogniser(input,current); // -- does not follow parents!
        if (result != null) {
            return result;
        }
            
        // Stops at the first parent that answers, so later parents are never asked.
        for (FSList p = parents; result == null && p != FSList.nil; p = p.next) {
            if (p.first instanceof Script)
                result = ((Script)p.first).getResponse(input,current);
            else if (p.first instanceof Atom && ((Atom)p.first).value instanceof Script)
                result = ((Script)((Atom)p.first).value).getResponse(input,current);
            else throw InvalidParent(p.first);
        }
        return result;
    }
    
    /**
     * Returns null both when there is no recogniser and when the daemon returns _null; a
     * one-element Pattern is unwrapped, so (hello) gives hello while (hello world) is returned
     * unchanged.
     */
    synchronized Term runRecogniser(InputPattern input,Script current) throws FSException {
        if (recogniser == null)
            return null;

        Term result = runRecogDaemon(recogniser,input,current);
        if (result == Atom._null) return null;
        if (result instanceof Pattern && ((Pattern)result).first != null && ((Pattern)result).next == null)
            return ((Pattern)result).first;    // if there's only one element, return it.
        return result;
    }
    
    Term runRecogDaemon(Term recog, InputPattern input,Script current) throws FSException {
        // Frame size comes from an optional leading var(...); args[0] is not an argument here, as
        // subroutines read their first argument at args[1], so var(X,Y) gives nVars 2 and the rest
        // of the list becomes the daemon.
        int nVars = 0;
        Term daemon = recog;

        if (recog instanceof ExprList) {
            Term t = ((ExprList)recog).first;
            if (t instanceof Compound && ((Compound)t).functor == Atom.var
            && ((ExprList)recog).next != null) {
                nVars = ((Compound)t).args.length-1;
                daemon = ((ExprList)recog).next;
            }
        }
        // The new frame has no parent; the input and the current script go into the
        // common-variable slots so that ^, match and current-object lookups inside the daemon find
        // them.
        StackFrame frame = new StackFrame(Atom.match, null, nVars);
        frame.values[inputPattern.offset] = input;
        frame.values[Variable.current_object.offset] = current;
        // run the daemon.
        return daemon.eval(current, frame);
    }

    public Term getSlot(Atom name) throws FSException {
        // Null when no slot is found; otherwise the value is produced by Slot.getValue with this
        // script as the instance.
        Slot slot = findSlot(name);
        if (slot == null) return null;
        return slot.getValue(this);
    }
    
    // -- when modifying a slot, slots in parents (including the slot in the current script
    // if the current slot is a slot in a parent) are not changed. However, any slot created will
    // take precedence over slots in parents.
    public Term putSlot(Atom name,Term value) throws FSException {
        // Always installs a fresh Slot in this script's own table, overwriting any local slot of
        // that name; returns null.
        slots.put(name, new Slot(name, value));
        return null;
    }

    public Term replaceSlot(Atom name,Term value) throws FSException {
        // Same effect as putSlot: the local entry is overwritten with a new Slot.
        slots.put(name, new Slot(name, value));
        return null;
    }

    public Term removeSlot(Atom name) throws FSException {
        // Removes only the entry in this script's own table.
        slots.remove(name);
        return null;
    }

    public Term removeSlot(Atom name,Term value) throws FSException {
        // Script slots hold a single value, so removing one value always throws.
        throw Facets.removeFromNonMultivaled(name);
    }

    /**
     * The local daemon wins; otherwise the first one found in the parents, depth first, is used,
     * and null means none exists anywhere.
     */
    Term getOnEntryDaemon() throws FSException {
        if (onEntry != null)
            return onEntry;
        Term daemon = null;
        for (FSList p = parents; daemon == null && p != FSList.nil; p = p.next) {
            if (p.first instanceof Script)
                daemon = ((Script)p.first).getOnEntryDaemon();
            else if (p.first instanceof Atom && ((Atom)p.first).value instanceof Script)
                daemon = ((Script)((Atom)p.first).value).getOnEntryDaemon();
            else throw InvalidParent(p.first);
        }
        return daemon;
    }
    
    Term getOnExitDaemon() throws FSException {
        if (onExit != null)
            return onExit;
        Term daemon = null;
        for (FSList p = parents; daemon == null && p != FSList.nil; p = p.next) {
            if (p.first instanceof Script)
                daemon = ((Script)p.first).getOnExitDaemon();
            else if (p.first instanceof Atom && ((Atom)p.first).value instanceof Script)
                daemon = ((Script)((Atom)p.first).value).getOnExitDaemon();
            else throw InvalidParent(p.first);
        }
        return daemon;
    }
    
    Term runOnEntry(Script current) throws FSException {
        Term daemon = getOnEntryDaemon();
        if (daemon == null)
            return null;
        // On entry this script is passed before current; runOnExit passes them the other way
        // round.
        return runDaemon(Atom.on_entry,daemon,this,current);
    }
    
    Term runOnExit(Script current) throws FSException {
        Term daemon = getOnExitDaemon();
        if (daemon == null)
            return null;
        return runDaemon(Atom.on_exit,daemon,current,this);
    }    
    
    /**
     * Runs the script on a copy that starts at in.current, using an empty Pattern when the input
     * is exhausted. Only on success is in.current advanced to where the copy stopped and the
     * response appended to matchedComponents, unwrapped when unary, so ^n can return it; on
     * failure in is left untouched.
     */
    public boolean match(InputPattern in,Instance current,StackFrame frame) throws FSException {
        try {
            InputPattern input = new InputPattern(in.current == null ? new Pattern() : in.current,in.domain);
            Term response = getResponse(input,this);
            if (response == null)
                return false;
            in.current = input.current;
            if (Utils.isUnaryPattern(response))
                in.matchedComponents = in.matchedComponents.append(new FSList(((Pattern)response).first));
            else in.matchedComponents = in.matchedComponents.append(new FSList(response));
            return true;
        }
        catch (FSException e) {
            // Attaches the caller's frame so the error can be traced back through the rule that
            // matched.
            throw e.setParentStackFrame(frame);
        }
    }
    
    /**
     * Runs against the whole input from input.start and never moves input.current; on success it
     * only records the response as the next matched component.
     */
    public boolean fullMatch(InputPattern input,Instance current,StackFrame frame) throws FSException {
        try {
            Term response = getResponse(new InputPattern(input.start,input.domain),this);
            if (response == null)
                return false;
            if (Utils.isUnaryPattern(response))
                input.matchedComponents = input.matchedComponents.append(new FSList(((Pattern)response).first));
            else input.matchedComponents = input.matchedComponents.append(new FSList(response));
            return true;
        }
        catch (FSException e) {
            throw e.setParentStackFrame(frame);
        }
    }
    
    void destroy() throws FSException {
        // Always throws, whatever the script.
        throw new FSException("destroy - scripts cannot be destroyed");
    }
 
    // Scripts cannot be initialised.
    public void initFrame() {
    }
    
    /**
     * A null token, at the end of the stream, also ends a sentence.
     */
    static boolean endsSentence(Term t) {
        return t == null || t == Atom.dot || t == Atom.question || t == Atom.bang;
    }
    
    static InputPattern getInputPattern(Atom relation,StackFrame frame) throws FSException {
        // Any non-InputPattern in the slot, including a daemon evaluated outside a match, gives
        // the corrupted input error.
        if (!(frame.values[inputPattern.offset] instanceof InputPattern))
            throw new FSException(relation+" - corrupted input variable");
        return (InputPattern)frame.values[inputPattern.offset];
    }
   
    static Domain getCurrentDomain(Atom relation,StackFrame frame) throws FSException {
        InputPattern in = getInputPattern(relation,frame);
        if (in.domain == null)
            throw noDomain(relation,frame);
        return in.domain;
    }

    /**
     * Throws the exception itself; the FSException return type lets callers write it as a throw
     * expression, as getCurrentDomain does.
     */
    static FSException noDomain(Atom relation,StackFrame frame) throws FSException {
        throw new FSException(relation+" - no active domain");
    }
    
    public String toString() {
        if (name != null && name.value == this)
            return "<Script "+name+">";
        if (parents == FSList.nil)
            return "<Script >";
        // Unnamed scripts list their parents: parents A and B give "<Script A, B>", with the final
        // ", " cut off by substring.
        String r = "<Script ";
        for (FSList p = parents; p != FSList.nil; p = p.next)
            r = r + p.first + ", ";
        return r.substring(0,r.length()-2) + ">";
    }
    
    /**
     * Builds the script's source text: the name, then domain lines, the trigger only when it is
     * match on a one-element pattern, inherits lines for atom parents or named script parents
     * (anonymous script parents are left out), the failsafe, the slots and then the recogniser.
     */
    public String asText() {
        String r = name+" ::";
        for (FSList domains = this.domains; domains != FSList.nil; domains = domains.next) 
            r = r + "\n\tdomain " + domains.first;
        if (trigger != null && trigger instanceof Compound && ((Compound)trigger).functor == Atom.match
          && ((Compound)trigger).args.length == 2 && Utils.isUnaryPattern(((Compound)trigger).args[1])) 
            r = r + "\n\ttrigger " + Utils.compress(((Pattern)((Compound)trigger).args[1]).first.asString(1,true));
        for (FSList p = parents; p != FSList.nil; p = p.next) {
            if (p.first instanceof Atom) 
                r = r + "\n\tinherits "+p.first;
            else if (p.first instanceof Script && ((Script)p.first).name != null && ((Script)p.first).name.value == p.first)
                r = r + "\n\tinherits "+((Script)p.first).name;
            }
        if (failsafe != null)
            r = r + "\n\tfailsafe "+failsafe;

        // slots is enumerated through keys(), so slot lines follow the table's own order, not the
        // order of definition.
        Enumeration slotVals = slots.keys();
        while (slotVals.hasMoreElements()) {
            Slot slot = (Slot)slots.get(slotVals.nextElement());
            if (slot == null) continue;

            // if the value is a frame or domain with a name, print the slot value as the name.
            if (slot.value instanceof Frame && ((Frame)slot.value).name != null 
                    && ((Frame)slot.value).name.value == slot.value)
                r = r + "\n\t" + slot.name + " : "+((Frame)slot.value).name.toString();
            else if (slot.value instanceof Domain && ((Domain)slot.value).name != null 
                    && ((Domain)slot.value).name.value == slot.value)
                r = r + "\n\t" + slot.name + " : "+((Domain)slot.value).name.toString();
            else r = r + "\n\t" + slot.name + " : "+slot.value.asString(1,false);
        }
        // A null recogniser counts as normal and printRules(null) returns "", so no rules are
        // printed at all.
        if (isNormalScript())
            r = r + printRules((RDR)recogniser);
        else {
            // A recogniser not in normal form is printed whole after the separator.
            r = r + "\n\t" + Atom.separator+"\n\t";
            r = r + recogniser.asString(1,false);
        }
        return r + "\n" + Atom._terminator;
    }
    
    boolean isNormalScript() {
        if (recogniser == null) return true;
        if (!(recogniser instanceof RDR)) return false;
        RDR rule = (RDR)recogniser;
        return isNormalRule(rule);
    }
    
    /**
     * Normal means that every rule along the alternative chain has no exception and no cornerstone
     * case, a one-element pattern as conclusion, and a match condition on a non-empty Pattern; any
     * alternative that is not an RDR disqualifies the whole chain.
     */
    static boolean isNormalRule(RDR rule) {
        if (rule.exception != null || rule.cornerstoneCase != null) return false;
        if (!Utils.isUnaryPattern(rule.conclusion)) return false;
        if (!(rule.condition instanceof Compound && ((Compound)rule.condition).functor == Atom.match &&
                ((Compound)rule.condition).args.length == 2 && ((Compound)rule.condition).args[1] instanceof Pattern
                && ((Pattern)((Compound)rule.condition).args[1]).first != null))
            return false;
        if (rule.alternative == null)
            return true;
        if (!(rule.alternative instanceof RDR)) return false;
        return isNormalRule((RDR)rule.alternative);
    }
    
    /**
     * The casts depend on isNormalRule having accepted the chain; each rule prints its comment,
     * its compressed pattern, the arrow and its conclusion, then recurses into its alternative.
     */
    String printRules(RDR rule) {
        if (rule == null) 
            return "";
        String r = "\t\n\t";
        if (rule.comment != null)
            r = r + Utils.formatComment(rule.comment)+"\t";
        r = r + Utils.compress(((Compound)rule.condition).args[1].asString(1,true));
        // A last rule answering ^0 is written as its bare pattern (a normal rule's conclusion is a
        // one-element Pattern).
        Term c = ((Pattern)rule.conclusion).first;
        // Example: a last rule concluding ^0, the whole input, is printed as its pattern alone,
        // with no arrow or conclusion.
        if ((rule.alternative == null) && c instanceof Compound && ((Compound)c).functor == Atom.hat
                && ((Compound)c).args.length == 2 && ((Compound)c).args[1] instanceof FSInteger
                && ((FSInteger)((Compound)c).args[1]).iVal == 0)
            return r;
        r = r + " " + Atom.double_arrow +"\n\t\t" + rule.conclusion.asString(2,true) + "\n";
        
        return r+printRules((RDR)rule.alternative);
    }

    static void init() throws FSException {
        // The leading and trailing spaces keep this name apart from any variable written in a
        // script.
        inputPattern = Variable.newCommonVariable(Atom.intern(" input "));
        // script as a test.
        new Subr("script",1) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Term t = args[1].eval(current,frame);
                if (t instanceof Script) return Atom._true;
                else if (t instanceof Atom && ((Atom)t).value instanceof Script)
                    return Atom._true;
                return Atom._false;
            }
        };
        new Subr("domain",1) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Term t = args[1].eval(current,frame);
                if (t instanceof Domain)
                    return Atom._true;
                else if (t instanceof Atom && ((Atom)t).value instanceof Domain)
                    return Atom._true;
                return Atom._false;
            }
        };
        new Subr("pattern",1) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Term t = args[1].eval(current,frame);
                if (t instanceof Pattern)
                    return Atom._true;
                return Atom._false;
            }
        };
        // Patterns come back unchanged, strings are tokenised by Utils.getPattern, with
        // IOException wrapped as FSException, and anything else is wrapped as a one-element
        // pattern.
        new Subr("as_pattern",1) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Term t = args[1].eval(current,frame);
                try {
                    if (t instanceof Pattern)
                        return t;
                    else if (t instanceof FSString)
                        return Utils.getPattern(((FSString)t).str);
                    else return new Pattern(t);
                }
                catch (IOException e) { throw new FSException(e); }
            }
        };
        // The first argument may be a Domain, an atom bound to one, or an unbound atom, for which
        // a new Domain named by that atom is created; check_script validates the second argument.
        new Subr("register",2) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Term t = args[1].eval(current,frame);
                Domain domain;
                if (t instanceof Domain)
                    domain = (Domain)t;
                else if (t instanceof Atom && ((Atom)t).value instanceof Domain)
                    domain = (Domain)((Atom)t).value;
                else if (t instanceof Atom && ((Atom)t).value == null) {
                    domain = new Domain((Atom)t);
                }
                else throw new FSException(functor+" - argument 1 must be a domain.\n"
                        + "("+args[1]+" == "+t+")",frame);
                domain.registerTopic(check_script(current,args,2,frame));
                return Atom._null;
            }
        };
        new Subr("goto",1) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Domain domain = getCurrentDomain(frame);
                Script script = check_script(current,args,1,frame);
                domain.gotoScript(script);
                return script;
            }
        };
        // After the switch, the evaluated second argument is queued on domain.inputs.
        new Subr("goto",2) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Domain domain = getCurrentDomain(frame);
                Script script = check_script(current,args,1,frame);
                domain.gotoScript(script);
                Term t = args[2].eval(current,frame);
                domain.inputs = domain.inputs.append(new FSList(t));
                return script;
            }
        };
        new Subr("current_context",0) {
            public Term apply(Instance current,Term[] args,StackFrame frame) throws FSException {
                Domain domain = getCurrentDomain(frame);
                // Maps a missing context to _null so daemons always get a term back.
                if (domain.currentContext == null)
                    return Atom._null;
                return domain.currentContext;
            }
        };
        // Pops the top history entry and goes to that topic; with an empty history nothing
        // changes.
        new Subr("previous_topic",0) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Domain domain = getCurrentDomain(frame);
                if (domain.history != null) {
                    Script s = domain.history.topic;
                    domain.history = domain.history.next;
                    domain.gotoTopic(s);
                }
                return Atom._null;
            }
        };
        new Subr("previous_topic",1) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Domain domain = getCurrentDomain(frame);
                if (domain.history != null) {
                    Script s = domain.history.topic;
                    domain.history = domain.history.next;
                    domain.gotoTopic(s);
                }
                // The second argument is evaluated and queued even when the history was empty.
                Term t = args[1].eval(current,frame);
                domain.inputs = domain.inputs.append(new FSList(t));
                return Atom._null;
            }
        };
        // The event is handed to the domain directly, wrapped as a one-element pattern unless it
        // already is one, and the domain's response is returned.
        new Subr("new_event",2) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Domain domain = check_domain(current,args,1,frame);
                Term t = args[2].eval(current,frame);
                return domain.getResponse((t instanceof Pattern  ? (Pattern)t : new Pattern(t)));
            }
        };
        
        // Runs an interactive session on FrameScript.in until an empty sentence, then returns the
        // atom Bye!.
        new Subr("bot",1) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Domain domain = check_domain(current,args,1,frame);
                Bot bot = new Bot(domain,FrameScript.in,null);
                try {
                    bot.readSentences();
                }
                catch (IOException e) { throw Utils.IOError("bot",null,e); }
                return Atom.intern("Bye!");
            }
        };
        
        new Subr("bot",2) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Domain domain = check_domain(current,args,1,frame);
                Term t = args[2].eval(current,frame);
                // The second argument is processed as the opening input before any line is read.
                Bot bot = new Bot(domain,FrameScript.in,(t instanceof Pattern  ? (Pattern)t : new Pattern(t)));
                try {
                    bot.readSentences();
                }
                catch (IOException e) { throw Utils.IOError("bot",null,e); }
                return Atom.intern("Bye!");
            }
        };
        
        new Subr("question",2) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Domain domain = check_domain(current,args,1,frame);
                Term t = args[2].eval(current,frame);
                // Cleared so that an earlier return does not end the new question at once.
                domain.rval = null;
                Bot bot = new Bot(domain,FrameScript.in,(t instanceof Pattern  ? (Pattern)t : new Pattern(t)));
                try {
                    return bot.question();
                }
                catch (IOException e) { throw Utils.IOError("bot",null,e); }
            }
        };
        
        // Stores the value where Bot.question checks for it after each input.
        new Subr("return",1) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Domain domain = getCurrentDomain(frame);
                domain.rval = args[1].eval(current,frame);
                return Atom._null;
            }
        };
        
        new Subr("match",1) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                InputPattern input = getInputPattern(functor,frame);
                
                // A literal pattern is not evaluated, so its elements stay unevaluated and are
                // matched as written.
                Term pattern = args[1];
                // a literal pattern is used as is; anything else is evaluated first
                if (pattern instanceof Pattern) {
                } 
                else pattern = pattern.eval(current,frame);

                boolean result;
                if (useFullMatch)
                    result = pattern.fullMatch(input,current,frame);
                else result = pattern.match(input,current,frame);
                if (result)
                    return Atom._true;
                return Atom._false;
            }
        };
        // Matches against the second argument instead of the current input; the domain is carried
        // over only when the frame already holds an input.
        new Subr("match",2) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                InputPattern input;
                Term pattern;
                Term t;
                t = args[2].eval(current,frame);
                input = new InputPattern(t instanceof Pattern ? (Pattern)t : new Pattern(t), null);
                if (frame.values[inputPattern.offset] instanceof InputPattern)
                    input.domain = getInputPattern(functor,frame).domain;
                // The child frame holds the temporary input while matching, so components are
                // recorded in that input and ^n in the calling rule still reads the outer input.
                StackFrame ruleFrame = new StackFrame(functor, frame, 0);
                ruleFrame.values[inputPattern.offset] = input;

                pattern = args[1];
                // a literal pattern is used as is; anything else is evaluated first
                if (pattern instanceof Pattern) {
                } 
                else pattern = pattern.eval(current,frame);

                boolean result;
                if (useFullMatch)
                    result = pattern.fullMatch(input,current,ruleFrame);
                else result = pattern.match(input,current,ruleFrame);

                if (result)
                    return Atom._true;
                return Atom._false;
            }
        };
        
        // With a literal integer, ^0 returns the dereferenced whole input and ^k the k-th matched
        // component, counted from 1. Example: after two components, ^2 is the second and ^3 throws
        // "there are only 2 matched components". Any other argument is evaluated and returned.
        new Subr("^") {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                if (args.length != 2) 
                    throw notForNArgs(args.length-1,frame);
                if (args[1] instanceof FSInteger) {
                    if (!(frame.values[inputPattern.offset] instanceof InputPattern))
                        throw new FSException("^ - no available input pattern");
                    FSInteger n = (FSInteger)args[1];
                    if (n.iVal == 0) {
                        return ((InputPattern)frame.values[inputPattern.offset]).start.deref();
                    }
                    int size = ((InputPattern)frame.values[inputPattern.offset]).matchedComponents.size();
                    if (size < n.iVal) {
                        String s = "^"+n+" - ";
                        if (size == 0)
                            s = s + "there are no matched components";
                        else s = s + "there are only "+size+" matched components."
                            + ((InputPattern)frame.values[inputPattern.offset]).matchedComponents;
                        throw new FSException(s);
                    }
                    return (((InputPattern)frame.values[inputPattern.offset]).matchedComponents.get(n.iVal-1));
                }
                return args[1].eval(current,frame);
            }
        };

        // Evaluates its argument only for its effects and returns _null.
        new Subr("#") {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                if (args.length != 2) 
                    notForNArgs(args.length-1,frame);
                args[1].eval(current,frame);
                return Atom._null;
            }
        };
        
        // Evaluates the second argument only when the first gives the one-element pattern (true);
        // a bare _true atom is not a Pattern and yields _null.
        new Subr("->") {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                if (args.length != 3) 
                    throw notForNArgs(args.length-1,frame);
                Term t = args[1].eval(current,frame);
                if (t instanceof Pattern && ((Pattern)t).first == Atom._true && ((Pattern)t).next == null) 
                    return args[2].eval(current, frame);
                return Atom._null;
            }
        };
        
        new Subr("failsafe",2) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                // Sets the domain's failsafe and returns the script.
                Domain domain = check_domain(current, args, 1, frame);
                Script failsafe = check_script(current, args, 2, frame);
                domain.failsafe = failsafe;
                return failsafe;
            }
        };

        // Reaches the active conversation only; Bot clears the suffix at the start of each
        // processInput, so it must be set while the current input is handled.
        new Subr("set_NOMOREALTS_suffix",1) {
            public Term apply(Instance current,Term args[],StackFrame frame) throws FSException {
                Conversation cvt = getCurrentDomain(frame).getActiveConversation();
                Term suffix = args[1].eval(current, frame);
                if (cvt != null)
                    cvt.setNoMoreAltsSuffix(suffix);
                return suffix;
            }
        };
    }
    
    // Deal with matches against the input string.
    static class Bot implements Conversation {
        Domain domain;
        Atomiser atomiser;
        Term suffix = null;
        
        Bot(Domain domain,Atomiser ins,Pattern first) throws FSException {
            this.domain = domain;
            atomiser = ins;
            domain.setActiveConversation(this);
            if (first != null)
                processInput(first);
        }
        
        /**
         * Prompts, then handles sentences until an empty one; the active conversation is cleared
         * only if it is still this Bot.
         */
        void readSentences() throws FSException, IOException {
            Pattern pattern;
            FrameScript.out.print("? ");
            for (pattern = readSentence(); pattern != null; pattern = readSentence()) {
                processInput(pattern);
                FrameScript.out.print("? ");
            }
            if (domain.getActiveConversation() == this)
                domain.setActiveConversation(null);
        }
        
        /**
         * Returns null when the first token already ends the sentence; the ending token is
         * consumed but never included, and tokens are linked by appending at the tail.
         */
        Pattern readSentence() throws SyntaxError, IOException {
            Pattern pattern;
            Term t = atomiser.nextToken();
            if (endsSentence(t))
                return null;       // end sentence
            pattern = new Pattern(t);
            Pattern next = pattern;
            
            for (t = atomiser.nextToken(); !endsSentence(t); t = atomiser.nextToken()) {
                next.next = new Pattern(t);
                next = next.next;
            }
            return pattern;
        }
   
        /**
         * Stops once a daemon has called return or the input ends with an empty sentence; yields
         * the returned value or _null.
         */
        Term question() throws FSException, IOException {
            while (domain.rval == null) {
                FrameScript.out.print("? ");
                Pattern input = readSentence();
                if (input == null) break;
                processInput(input);
            }
            if (domain.getActiveConversation() == this)
                domain.setActiveConversation(null);
            if (domain.rval == null)
                return Atom._null;
            return domain.rval;
        }
        
        public void processInput(String ins) throws FSException {
                processInput(ins,null);
        }
        
        /**
         * While the reply is RECOGALT, each alternative is tried in order. Example: with two
         * alternatives, where the first also gives RECOGALT and the second answers, the loop stops
         * there. If all are used up, NOMOREALTS followed by any suffix is sent; an empty reply
         * prints nothing.
         */
        public void processInput(String ins,String[] alternatives) throws FSException {
            // the NOMOREALTS suffix should be deleted at the beginning of processInput.
            suffix = null;
            try {
                Pattern input = Utils.getPattern(ins);
                // getResponse may run set_NOMOREALTS_suffix, which is why the suffix was cleared
                // first.
                String result = Utils.getMessage(domain.getResponse(input));
                int i = 0;
                if (alternatives != null) {
                    while (result.equals("RECOGALT") && i < alternatives.length) {
                        input = Utils.getPattern(alternatives[i]);
                        result = Utils.getMessage(domain.getResponse(input));
                        i++;
                    }
                }
                if (result.equals("RECOGALT")) {
                    input = Utils.getPattern("NOMOREALTS");
                    if (suffix != null)
                        input = input.append(new Pattern(suffix));
                    result = Utils.getMessage(domain.getResponse(input));
                }
                if (!result.equals(""))
                    FrameScript.out.println(result);
            }
            catch (IOException e) { throw Utils.IOError("bot",null,e); }
        }
        
        /**
         * Same sequence for a ready pattern, with no alternatives: one attempt, then the
         * NOMOREALTS retry if the reply is RECOGALT.
         */
        public void processInput(Pattern input) throws FSException {
            // the NOMOREALTS suffix should be deleted at the beginning of processInput.
            suffix = null;
            String result = Utils.getMessage(domain.getResponse(input));
            if (result.equals("RECOGALT")) {
                try {
                    input = Utils.getPattern("NOMOREALTS");
                    if (suffix != null)
                        input = input.append(new Pattern(suffix));
                    result = Utils.getMessage(domain.getResponse(input));
                }
                catch (IOException e) { throw Utils.IOError("bot",null,e); }
            }
            if (!result.equals(""))
                FrameScript.out.println(result);
        }
        
        public void setNoMoreAltsSuffix(Term term) {
            suffix = term;
        }
    }
}
