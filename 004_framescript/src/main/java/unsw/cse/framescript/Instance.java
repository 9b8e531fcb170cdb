/*
 * Instance frames hold their own slot values and take every facet from their parent generic
 * frames: the range, if-new, if-added, if-needed, if-replaced, if-removed, if-destroyed, default
 * and help daemons, and the cached and multivalued flags. Each facet lookup walks the parents list
 * in order, accepts a parent that is a Generic or an Atom whose value is one, throws for any other
 * parent it reaches, and stops at the first parent that answers. The slot operations check a value
 * with inRange, change the slots table, then run the matching daemon through runDaemon. initFrame
 * and destroy attach the instance to its parents and detach it again, and a static weak-reference
 * table maps lazily made ids back to instances.
 */
package unsw.cse.framescript;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public
class Instance extends unsw.cse.framescript.Frame {

    /**
     * An instance gets an id of 24 hex digits, usable as a database object id, when it is first
     * asked for, and is found by it through instanceLookup until instanceRemove drops it. The
     * registry does not keep an instance alive.
     */
    private static final Hashtable ids = new Hashtable();
    /**
     * Masking keeps the low 40 bits, so this part is always 10 hex digits; it is picked once per
     * run and shared by every id made in that run.
     */
    private static final long idBase = new Random().nextLong() & 0xffffffffffL;
    /**
     * Only its low 24 bits reach an id, so after 0xffffff ids the counter part starts again from
     * 000000 within the same second.
     */
    private static int idCount = 0;
    /**
     * Stays null until getId or the String constructor sets it.
     */
    private String id;

    public Instance(){
        super();
    }

    public Instance(Atom name) {
        super(name);
    }

    /** An instance carrying the given id, such as one read back from a database. */
    public Instance(String id) {
        super();
        // Hashtable.put replaces any mapping already held for this id, so a later instance built
        // with the same id is the one instanceLookup returns.
        register(id);
    }

    /**
     * Each part is padded by setting a bit just above it and dropping the first hex digit: seconds
     * 0x1234 give 0x100001234, which prints as 100001234 and becomes 00001234. That gives 8 + 10 +
     * 6 = 24 digits.
     */
    private static synchronized String newId() {
        // seconds, a per-run random part and a counter, as in a database object id; a leading 1
        // bit keeps each part's leading zeros and is then cut off
        return Long.toHexString(0x100000000L | System.currentTimeMillis() / 1000).substring(1)
            + Long.toHexString(0x10000000000L | idBase).substring(1)
            + Integer.toHexString(0x1000000 | idCount++ & 0xffffff).substring(1);
    }

    private void register(String id) {
        this.id = id;
        // The weak reference lets the instance be collected; the table entry itself stays until
        // instanceRemove, and a lookup after collection yields null.
        ids.put(id, new WeakReference(this));
    }

    /**
     * Synchronized so that two threads asking at once cannot each register a different new id for
     * the same instance.
     */
    public synchronized String getId() {
        if (id == null)
            register(newId());
        return id;
    }

    public static Instance instanceLookup(String id) {
        WeakReference ref = (WeakReference)ids.get(id);
        // Null both for an id never registered and for one whose instance has been collected.
        return (ref == null) ? null : (Instance)ref.get();
    }

    public static void instanceRemove(String id) {
        ids.remove(id);
    }

    public void addParent(Generic parent) throws FSException {
        super.addParent(parent);
    }

    private Term getRangeDaemon(Atom slotName) throws FSException {
        Term result = null;
        FSList p = parents;
        // Parents earlier in the list take precedence: the first parent giving a non-null range
        // daemon ends the walk, and a bad parent only throws if the walk reaches it. The other
        // facet getters below follow the same pattern.
        while(result == null && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getRangeDaemon(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getRangeDaemon(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        return result;
    }

    private Term getIfNewDaemon(Atom slotName) throws FSException {
        Term result = null;
        FSList p = parents;
        while(result == null && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getIfNewDaemon(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getIfNewDaemon(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        return result;
    }

    private Term getIfAddedDaemon(Atom slotName) throws FSException {
        Term result = null;
        FSList p = parents;
        while(result == null && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getIfAddedDaemon(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getIfAddedDaemon(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        return result;
    }

    private Term getIfNeededDaemon(Atom slotName) throws FSException {
        Term result = null;
        FSList p = parents;
        while(result == null && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getIfNeededDaemon(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getIfNeededDaemon(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        return result;
    }

    private Term getIfReplacedDaemon(Atom slotName) throws FSException {
        Term result = null;
        FSList p = parents;
        while(result == null && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getIfReplacedDaemon(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getIfReplacedDaemon(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        return result;
    }

    private Term getIfRemovedDaemon(Atom slotName) throws FSException {
        Term result = null;
        FSList p = parents;
        while(result == null && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getIfRemovedDaemon(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getIfRemovedDaemon(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        return result;
    }

    private Term getIfDestroyedDaemon(Atom slotName) throws FSException {
        Term result = null;
        FSList p = parents;
        while(result == null && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getIfDestroyedDaemon(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getIfDestroyedDaemon(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        return result;
    }

    /**
     * Unlike the other daemon getters this one is package-visible, so other classes in the package
     * can ask an instance for an inherited default.
     */
    Term getDefaultDaemon(Atom slotName) throws FSException {
        Term result = null;
        FSList p = parents;
        while(result == null && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getDefaultDaemon(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getDefaultDaemon(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        return result;
    }

    private Term getHelpDaemon(Atom slotName) throws FSException {
        Term result = null;
        FSList p = parents;
        while(result == null && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getHelpDaemon(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getHelpDaemon(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        return result;
    }

    private boolean isCached(Atom slotName) throws FSException {
        // INHERITED means a parent has no setting of its own; the walk moves on until a parent
        // gives any other value.
        int result = Facets.INHERITED;
        FSList p = parents;
        while(result == Facets.INHERITED && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getCachedValue(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getCachedValue(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        //default cached value is F
        return(result == Facets.TRUE);
    }

    private boolean isMultivalued(Atom slotName) throws FSException {
        int result = Facets.INHERITED;
        FSList p = parents;
        while(result == Facets.INHERITED && p != FSList.nil) {
            if(p.first instanceof Generic)
                result = ((Generic)p.first).getMultivaluedValue(slotName);
            else if(p.first instanceof Atom && ((Atom)p.first).value instanceof Generic)
                result = ((Generic)(((Atom)p.first).value)).getMultivaluedValue(slotName);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        //default multivalued value is f
        return(result == Facets.TRUE);
    }

    /**
     * The if-new daemons run first so that slots they fill are also seen by sendIfAdded; the
     * parents are told of the new instance only after both have run, and the superclass init comes
     * last.
     */
    public synchronized void initFrame() throws FSException {

        sendNew();
        sendIfAdded();

        FSList p = parents;
        while(p != FSList.nil) {
            if(p.first instanceof Generic)
                ((Generic)p.first).newInstance(this);
            else if(p.first instanceof Atom &&
                    ((Atom)p.first).value instanceof Generic)
                ((Generic)(((Atom)p.first).value)).newInstance(this);
            else throw InvalidParent(p.first);
            p = p.next;
        }
        super.initFrame();
    }

    synchronized Term runDaemon(Atom slotName, Term daemon, Term newValue, Term oldValue) throws FSException {

        // a leading var(...) declares the daemon's local variables
        int numVars = 0;
        Term code = daemon;
        if(daemon instanceof ExprList &&
           ((ExprList)daemon).first instanceof Compound &&
           ((Compound)(((ExprList)daemon).first)).functor == Atom.var) {
            // The local count is one less than the number of arguments of the var compound.
            numVars = ((Compound)(((ExprList)daemon).first)).args.length - 1;
            // If nothing follows the var declaration, the whole daemon, declaration included, is
            // still what gets evaluated.
            if(((ExprList)daemon).next != null) code = ((ExprList)daemon).next;
        }

        StackFrame argStack = new StackFrame(slotName, null, numVars);
        // A null new or old value leaves that variable's cell unset.
        if(newValue != null) argStack.values[Variable.newValue.offset] = newValue;
        if(oldValue != null) argStack.values[Variable.oldValue.offset] = oldValue;
        argStack.values[Variable.current_slot.offset] = slotName;
        argStack.values[Variable.current_object.offset] = this;

        if(FrameScript.trace) FrameScript.traceCall(slotName, null, argStack);
        // The daemon is evaluated with this instance as context, so its code sees current_object,
        // current_slot, new_value and old_value through the stack frame.
        Term result = code.eval(this, argStack);
        if(FrameScript.trace) FrameScript.traceExit(slotName, result);
        return result;
    }

    private boolean inRange(Atom slotName, Term value) throws FSException {

        Term rangeDaemon = getRangeDaemon(slotName);
        // With no range facet on any parent, every value is accepted.
        if(rangeDaemon == null) return true;
        Slot slot = (Slot)slots.get(slotName);
        if(rangeDaemon instanceof FSList) {
            // A list range accepts only its members: a range of (red green) accepts green, and
            // blue falls through to the next checks.
            if(((FSList)rangeDaemon).member(value)) return true;
        } else
        if(rangeDaemon instanceof Atom &&
           (((Atom)rangeDaemon).value instanceof Generic  ||
            ((Atom)rangeDaemon).getSubrForNArgs(1) != null)) {
            Term[] args = new Term[2];
            args[0] = rangeDaemon;
            args[1] = Variable.newValue;
            StackFrame argStack = new StackFrame();
            argStack.values[Variable.current_object.offset] = this;
            argStack.values[Variable.current_slot.offset] = slotName;
            argStack.values[Variable.newValue.offset] = value;
            if(slot != null)
                argStack.values[Variable.oldValue.offset] = slot.value;
            if(((Atom)rangeDaemon).apply(this, args, argStack) == Atom._true)
                return true;
        }
        // Reached whenever the earlier checks did not return, whatever form the range takes, so
        // the range is also evaluated as daemon code and accepts only on a result of Atom._true.
        if(Atom._true == runDaemon(slotName, rangeDaemon, value, (slot==null)?null:slot.value))
            return true;

        // On rejection, the help daemon, given the same new and old values, is run in place of the
        // printed failure message, and the result is false either way.
        Term helpDaemon = getHelpDaemon(slotName);
        if(helpDaemon != null)
            runDaemon(slotName, helpDaemon, value, (slot==null)?null:slot.value);
        else
            FrameScript.out.println("put(" + (name!=null?name.toString():this.toString()) +
                                         ", " + slotName + ", " + value + ") failed");
        return false;
   }

    private void sendNew() throws FSException {
        FSList slotNames = getSlotNames();
        while(slotNames != FSList.nil) {
            Atom slotName = (Atom)slotNames.first;
            // Only slots with no stored value get an if-new value, so values already present are
            // kept.
            if(slots.get(slotNames.first) == null) {
                Term daemon = getIfNewDaemon(slotName);
                if(daemon != null) {
                    Term value = null;
                    // The daemon is rerun until inRange accepts its result; each rejection may
                    // also run the help daemon or print a failure line.
                    do {
                        value = runDaemon(slotName, daemon, null, null);
                    } while(!inRange(slotName, value));
                    // An uncached value is computed but not stored; a cached multivalued value is
                    // stored as a one-element list.
                    if(isCached(slotName)) {
                        if(isMultivalued(slotName)) {
                            value = new FSList(value);
                        }
                        slots.put(slotName, new Slot(slotName, value));
                    }
                }
            }
            slotNames = slotNames.next;
        }
    }

    private void sendIfAdded() throws FSException {
        Enumeration e = slots.keys();
        while(e.hasMoreElements()) {
            Atom slotName = (Atom)e.nextElement();
            Term daemon = getIfAddedDaemon(slotName);
            if(daemon != null) {
                Slot slot = (Slot)slots.get(slotName);
                // Each stored slot's current value is passed as new_value, with no old value.
                runDaemon(slotName, daemon, ((slot != null)?slot.value:null), null);
            }
        }
    }

    public synchronized Term getSlot(Atom slotName) throws FSException {

        Slot slot = (Slot)slots.get(slotName);
        // A stored value always wins over daemons and defaults.
        if(slot != null) return slot.value;

        Term daemon = getIfNeededDaemon(slotName);
        // With no if-needed daemon, an inherited default facet gives the value; without one, a
        // multivalued slot reads as the empty list and any other slot as null.
        Term dflt = (daemon == null) ? getDefaultDaemon(slotName) : null;
        if(dflt != null) return dflt;
        if(daemon == null)
            if(isMultivalued(slotName))
                return FSList.nil;
            else
                return null;

        Term value = null;
        // For a multivalued slot an empty list is accepted as is; any other result is retried
        // until inRange accepts it.
        do {
            value = runDaemon(slotName, daemon, null, null);
        } while(!(value.equals(FSList.nil) && isMultivalued(slotName)) &&
                !inRange(slotName, value));

        // Only a cached value is stored, and the if-added daemon below then runs only in that
        // case.
        if(isCached(slotName)) {
            if(isMultivalued(slotName)) {
                if(value.equals(FSList.nil)) {
                    slots.put(slotName, new Slot(slotName, value));
                } else {
                    // A single computed value x is stored as the list (x), while the caller still
                    // gets x itself.
                    slots.put(slotName, new Slot(slotName, new FSList(value)));
                }
            } else {
                slots.put(slotName, new Slot(slotName, value));
            }

            daemon = getIfAddedDaemon(slotName);
            if(daemon != null)
                runDaemon(slotName, daemon, value, null);
        }
        return value;
    }

    public synchronized Term putSlot(Atom slotName, Term value) throws FSException {

        Slot slot = (Slot)slots.get(slotName);
        // Putting adds rather than overwrites, so a second put on a single-valued slot is an
        // error; replaceSlot is the way to overwrite.
        if(slot != null && !isMultivalued(slotName))
            throw Facets.addToNonMultivaled(slotName, value);
        // A rejected value leaves the slot untouched and returns null, as does a successful put
        // with no if-added daemon.
        if(!inRange(slotName, value)) return null;

            // The new value is put at the front: putting c into (a b) gives (c a b), and into a
            // lone value x gives (c x).
            if(slot != null)
                if(slot.value instanceof FSList) {
                    slots.put(slotName,
		              new Slot(slotName,
                                       new FSList(value,(FSList)slot.value)));
                } else {
                    slots.put(slotName,
                              new Slot(slotName,
                                       new FSList(value,
                                                  new FSList(slot.value))));
                }
            else
                if(isMultivalued(slotName)) {
                slots.put(slotName, new Slot(slotName, new FSList(value)));
            } else {
                slots.put(slotName, new Slot(slotName, value));
            }

        Term daemon = getIfAddedDaemon(slotName);
        if(daemon != null)
            return runDaemon(slotName, daemon, value, (slot==null)?null:slot.value);
        return null;
    }

    public synchronized Term replaceSlot(Atom slotName, Term value) throws FSException {

        Slot slot = (Slot)slots.get(slotName);
        if(!inRange(slotName, value)) return null;
            // Whatever was stored before is dropped: replacing (a b) with c in a multivalued slot
            // leaves (c).
            if(isMultivalued(slotName))
                slots.put(slotName, new Slot(slotName, new FSList(value)));
            else
                slots.put(slotName, new Slot(slotName, value));

        Term daemon = getIfReplacedDaemon(slotName);
        if(daemon != null)
            return runDaemon(
                slotName, daemon, value, (slot==null)?null:slot.value);
        return null;
    }

    public synchronized Term removeSlot(Atom slotName) throws FSException {

        Slot slot = (Slot)slots.get(slotName);
        // Removing a slot that holds nothing runs no daemon and returns null.
        if(slot == null) return null;
        slots.remove(slotName);

        Term daemon = getIfRemovedDaemon(slotName);
        if(daemon != null)
            runDaemon(slotName, daemon, null, slot.value);
        return slot.value;
    }

    public synchronized Term removeSlot(Atom slotName, Term value) throws FSException {

        if(!isMultivalued(slotName))
            Facets.removeFromNonMultivaled(slotName);

        Slot slot = (Slot)slots.get(slotName);
        // Null is returned when the slot is empty or does not hold the value, and no daemon runs
        // then.
        if(slot == null) return null;
        if(slot.value instanceof FSList)
            if(!((FSList)slot.value).member(value))
                return null;
            else {
                // Removing b from (a b c) leaves (a c); removing the last member leaves the empty
                // list and drops the slot.
                slot.value = ((FSList)slot.value).without(value);
                if(slot.value == FSList.nil)
                    slots.remove(slotName);
                    }
        else
            if(!((slot.value).equals(value)))
                return null;
            else {
                slots.remove(slotName);
                // A single value equal to the one removed clears the slot, and the empty list then
                // serves as what remains.
                slot.value = FSList.nil;
            }

        Term daemon = getIfRemovedDaemon(slotName);
        if(daemon != null)
            runDaemon(slotName, daemon, slot.value, value);
        return value;
    }

    synchronized void destroy() throws FSException {
        // Each stored slot gets its if-destroyed daemon with its value as old_value; the slot
        // values themselves are left in place.
        Enumeration e = slots.keys();
        while(e.hasMoreElements()) {
            Atom slotName = (Atom)e.nextElement();
            Slot slot = (Slot)slots.get(slotName);
            Term daemon = getIfDestroyedDaemon(slotName);
            if(daemon != null)
                runDaemon(slotName, daemon, null, slot.value);
        }

        FSList p = parents;
        // The parents list is emptied before the parents are notified, and here a parent that is
        // neither a Generic nor an atom naming one is skipped instead of raising an error.
        parents = FSList.nil;
        while(p != FSList.nil) {
            if(p.first instanceof Generic)
                ((Generic)p.first).removeInstance(this);
            else if(p.first instanceof Atom &&
                    ((Atom)p.first).value instanceof Generic)
                ((Generic)(((Atom)p.first).value)).removeInstance(this);
            p = p.next;
        }
    }

    // Object methods

    public String toString() {
        // The name is shown only when the atom's value is still this instance.
        if (name != null && name.value == this)
            return "<Instance Frame " + name + ">";
        if (parents == FSList.nil) return "<Instance Frame >";
        String result = "<Instance Frame of ";
        FSList p = parents;
        while (p != FSList.nil) {
            result += Utils.getName(p.first) + ", ";
            p = p.next;
        }
        // The loop leaves a trailing ", " which is cut off: parents a and b give "<Instance Frame
        // of a, b>".
        return result.substring(0, result.length() - 2) + ">";
    }

    public String asText() {
        String result;
        if (name != null && name.value == this)
            result = name + " isa ";
        else
            result = toString() + " isa ";
        if (parents == FSList.nil)
            result += "object";
        else {
            result += Utils.getName(parents.first);
            FSList p = parents.next;
            while (p != FSList.nil) {
                result += ", " + Utils.getName(p.first);
                p = p.next;
            }
        }
        Enumeration e = slots.keys();
        if (e.hasMoreElements()) {
            result += " with\n";
            // Slot names are gathered into a list so that Utils.sortAtomList can order them, and
            // each stored slot is then printed on its own indented line.
            FSList slotNames = FSList.nil;
            while (e.hasMoreElements()) {
                Atom slotName = (Atom) e.nextElement();
                slotNames = new FSList(slotName,slotNames);
            }
            Utils.sortAtomList(slotNames);
            while(slotNames != FSList.nil) {
                Slot slot = (Slot) slots.get(slotNames.first);
                result += indents(1) + slot.asText() + "\n";
                slotNames = slotNames.next;
            }
        }
        // The text always ends with the terminator atom, whether or not any slots were printed.
        result += Atom._terminator;
        return result;
    }
}
