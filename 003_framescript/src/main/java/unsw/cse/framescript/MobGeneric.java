/*
 * Represents a mob type as a frame-script Generic. It derives a mob name from the type's atom and
 * lists instances by querying the Mica store, through the current bot or its own. It forwards
 * instance additions and removals to each parent generic. It matches input pattern elements that
 * are instances inheriting from this type.
 */
package unsw.cse.framescript;

/**
 * Generics for MicaBot.
 */
public class MobGeneric extends Generic {
    /**
     * May be null, as for the placeholders created during unserialising.
     */
    MicaBot bot;

    MobGeneric(Atom name, MicaBot bot) {
        super(name);
        this.bot = bot;
    }

    /**
     * "mob$robot" gives "robot", "robot" stays "robot", and a null name gives "mob".
     */
    String getMobName() {
        if (name != null && name.name.startsWith("mob$")) {
            return name.name.substring("mob$".length());
        }
        if (name != null) {
            return name.name;
        } else {
            return "mob";
        }
    }

    public FSList getInstances() throws FSException {
        // the type name is quoted as a literal in the query and cannot contain the quote itself
        if (getMobName().indexOf('\'') >= 0) return FSList.nil;
        // For a type named mob$robot the query is: select * from mobs where typeof(mob, 'robot').
        String query = "select * from mobs where typeof(mob, '"+getMobName()+"')";
        FSMicaException error = null;
        // MicaBot.currentMB is tried first, then this type's own bot. The first success is
        // returned. If every available bot fails, the last error is rethrown, and with no bot at
        // all the result is nil.
        if (MicaBot.currentMB != null) {
            try {
                return MicaBot.currentMB.queryMica(query);
            } catch (FSMicaException e) { error = e; }
        }
        if (bot != null) {
            try {
                return bot.queryMica(query);
            } catch (FSMicaException e) { error = e; }
        }
        if (error != null) throw error;
        return FSList.nil;
    }

    void newInstance(Instance inst) {
        // Propagate to all parents...
        for(FSList parents = this.parents; parents != FSList.nil; parents = parents.next) {
            // A parent may be a Generic itself or an Atom whose value is a Generic. Any other
            // parent entry is skipped.
            if (parents.first instanceof Generic) {
                ((Generic) parents.first).newInstance(inst);
            } else if (parents.first instanceof Atom && ((Atom)parents.first).value instanceof Generic) {
                ((Generic) ((Atom)parents.first).value).newInstance(inst);
            }
        }
    }

    void removeInstance(Instance inst) throws FSException {
        // Propagate to all parents...
        for(FSList parents = this.parents; parents != FSList.nil; parents = parents.next) {
            if (parents.first instanceof Generic) {
                ((Generic) parents.first).removeInstance(inst);
            } else if (parents.first instanceof Atom && ((Atom)parents.first).value instanceof Generic) {
                ((Generic) ((Atom)parents.first).value).removeInstance(inst);
            }
        }
    }

    /**
     * Consumes exactly one input element, only when it is an Instance inheriting from this type,
     * and advances ip.current past it.
     */
    public boolean match(InputPattern ip, Instance inst, StackFrame bindings) 
	throws FSException 
    {
	// At current location in input pattern...
	if (ip.current != null && ip.current.first != null && 
	    ip.current.first instanceof Instance && ((Instance)ip.current.first).inHerits(this)) 
        {
	    ip.addMatchComponent(ip.current.first);
	    ip.current = ip.current.next;
	    return true;
	} else {
	    return false;
	}
    }
    
    /**
     * Succeeds only when the whole input is a single Instance inheriting from this type. It does
     * not move ip.current.
     */
    public boolean fullMatch(InputPattern ip, Instance inst, StackFrame bindings)
	throws FSException 
    {
	// NOT at current location in input pattern, but at the start.
	if (ip.start.first != null && ip.start.next == null && ip.start.first instanceof Instance && ((Instance)ip.start.first).inHerits(this)) {
	    ip.addMatchComponent(ip.start.first);
	    return true;
	} else {
	    return false;
	}
    }
    
}
