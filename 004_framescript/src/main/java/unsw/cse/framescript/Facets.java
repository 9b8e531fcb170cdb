/*
 * Holds the facet settings of one slot and prints them back as source text. These are the daemon
 * terms run on slot events, range and help terms, the multivalued and cache flags, and a comment
 * string for each. The default value and the slot's own comment reuse the value and comment
 * inherited from Slot. getValue reads through the instance, and the two static helpers raise the
 * errors for put and remove on single-valued slots.
 */
package unsw.cse.framescript;

/**
 * Internal representation of slot facets.
 **/
public class Facets extends Slot {
	
	/**
	 * Tri-state flag values. INHERITED means the facet is not set here, so asText prints only
	 * flags that are TRUE or FALSE.
	 */
	public static final int INHERITED = 0;
	public static final int FALSE = 1;
	public static final int TRUE = 2;
	
	Term if_new = null;
	Term if_added = null;
	Term if_replaced = null;
	Term if_removed = null;
	Term if_destroyed = null;
	Term if_needed = null;
	Term range = null;
	Term help = null;
	/**
	 * Starts as INHERITED, so a flag that is never set is left out of asText.
	 */
	int multivalued = INHERITED;
	int cache = INHERITED;

	//comment parts
	String if_new_comment = null;
	String if_added_comment = null;
	String if_replaced_comment = null;
	String if_removed_comment = null;
	String if_destroyed_comment = null;
	String if_needed_comment = null;
	String range_comment = null;
	String help_comment = null;
	String multivalued_comment = null;
	String cache_comment = null;
	String default_comment;
	
	Facets(Atom name) {
		// Passes null as the Slot value. That value later holds the default facet, which asText
		// prints only when it is non-null.
		super(name,null);
	}

	Term getValue(Instance frame) throws FSException {
		// Returns whatever the instance's getSlot gives for this slot name, not the stored
		// default.
		return frame.getSlot(name);
	}
	
	/**
	 * During a put, if there are multiple values and the slot is single valued.
	 **/
	static FSException addToNonMultivaled(Atom slot,Term newValue) throws FSException {
		// Always throws; the FSException return type only lets callers write "throw
		// addToNonMultivaled(...)" so the compiler sees the branch end. newValue is not used.
		throw new FSException("put - cannot add multiple values to non-multivalued slots, slot "+slot+" is not multivalued");
	}

	/**
	 * If a remove of a specific value is performed and the slot is single valued.
	 **/
	static FSException removeFromNonMultivaled(Atom slot) throws FSException {
		// Always throws, like addToNonMultivaled. The return type exists only so callers can write
		// a throw statement.
		throw new FSException("remove - cannot remove specific values from non-multivalued slots, slot "+slot+" is not multivalued");
	}

	public String asText() {
		// Puts the slot name at indent 1, each facet keyword at indent 2, and the facet's term on
		// the next line at indent 3. Each facet's own comment goes just above its keyword.
		String s = Term.indents(1)+name+" :\n";
		
		if (multivalued!=INHERITED) {
			if (multivalued_comment!=null)
				s = s + Utils.formatComment(multivalued_comment,2);
			s = s+Term.indents(2)+Atom.multivalued+(multivalued==TRUE?" true\n":" false\n");
		}
		
		if (cache!=INHERITED) {
			if (cache_comment!=null)
				s = s + Utils.formatComment(cache_comment,2);
			s = s+Term.indents(2)+Atom.cache+(cache==TRUE?" true\n":" false\n");
		}
		
		if (value!=null) {
			if (default_comment!=null)
				s = s + Utils.formatComment(default_comment,2);
			// For a default of 5 this gives the default keyword line at indent 2, then "5" on its
			// own line at indent 3.
			s = s+Term.indents(2)+Atom._default+"\n"+Term.indents(3)+value.asString(3,false)+"\n";
		}

		if (if_new!=null) {
			if (if_new_comment!=null)
				s = s + Utils.formatComment(if_new_comment,2);
			s = s+Term.indents(2)+Atom.if_new+"\n"+Term.indents(3)+if_new.asString(3,false)+"\n";
		}
		
		if (if_needed!=null) {
			if (if_needed_comment!=null)
				s = s + Utils.formatComment(if_needed_comment,2);
			s = s+Term.indents(2)+Atom.if_needed+"\n"+Term.indents(3)+if_needed.asString(3,false)+"\n";
		}
		
		if (if_added!=null) {
			if (if_added_comment!=null)
				s = s + Utils.formatComment(if_added_comment,2);
			s = s+Term.indents(2)+Atom.if_added+"\n"+Term.indents(3)+if_added.asString(3,false)+"\n";
		}
		
		if (if_replaced!=null) {
			if (if_replaced_comment!=null)
				s = s + Utils.formatComment(if_replaced_comment,2);
			s = s+Term.indents(2)+Atom.if_replaced+"\n"+Term.indents(3)+if_replaced.asString(3,false)+"\n";
		}
		
		if (if_removed!=null) {
			if (if_removed_comment!=null)
				s = s + Utils.formatComment(if_removed_comment,2);
			s = s+Term.indents(2)+Atom.if_removed+"\n"+Term.indents(3)+if_removed.asString(3,false)+"\n";
		}
		
		if (if_destroyed!=null) {
			if (if_destroyed_comment!=null)
				s = s + Utils.formatComment(if_destroyed_comment,2);
			s = s+Term.indents(2)+Atom.if_destroyed+"\n"+Term.indents(3)+if_destroyed.asString(3,false)+"\n";
		}
		
		if (range!=null) {
			if (range_comment!=null)
				s = s + Utils.formatComment(range_comment,2);
			s = s+Term.indents(2)+Atom.range+"\n"+Term.indents(3)+range.asString(3,false)+"\n";
		}
		
		if (help!=null) {
			if (help_comment!=null)
				s = s + Utils.formatComment(help_comment,2);
			s = s+Term.indents(2)+Atom.help+"\n"+Term.indents(3)+help.asString(3,false)+"\n";
		}
		
		// The slot-level comment goes before the name line, at indent 1.
		if (comment==null) {
			return s;
		}
		return Utils.formatComment(comment,1)+s;
	}
	
}
