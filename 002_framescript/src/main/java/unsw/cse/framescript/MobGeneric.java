package unsw.cse.framescript;

/**
 * Special generic to keep track of instances (mobs)
 */

public class MobGeneric extends Generic {

	MicaBot bot;

	MobGeneric(Atom name, MicaBot bot) {
		super(name);
		this.bot = bot;
	}

	/**
	 * Strip mob$ off the type name if present.
	 * Again, a hack, but it is usually present.
	 */
	String getMobName() {
		// For example, "mob$person" gives "person", "person" stays "person", and no name gives
		// "mob".
		if(name!=null && name.name.startsWith("mob$"))
			return name.name.substring("mob$".length());
		else if(name!=null) return name.name;
		else return "mob"; // default type
	}

	public FSList getInstances() throws FSException {

		// figure out which bot we're interested in
		// queue up query for this mobtype
		String mobName = getMobName();
		// the type name is quoted as a literal in the query and cannot contain the quote itself
		if(mobName.indexOf('\'') >= 0)
			return FSList.nil;
		String query = "select * from mobs where typeof(mob, '"+mobName+"')";
		FSMicaException error = null;
		try {
			// The current bot is tried first; a failure or missing bot falls through to this
			// generic's own bot, then to the last failure, and with no bot to nil.
			if(MicaBot.currentMB!=null)
				return MicaBot.currentMB.queryMica(query);
		} catch(FSMicaException e) { error = e; }
		// if that fails, try local bot
		try {
			if(bot!=null)
				return bot.queryMica(query);
		} catch(FSMicaException e) { error = e; }

		// didn't work
		if(error!=null) throw error;
		return FSList.nil;
	}

	// inform the mobgeneric of a new instance
	void newInstance(Instance inst) {

		// This only forwards to parents, whether given directly as Generics or as Atoms whose
		// value is a Generic; other parent entries are skipped.
		for(FSList parents = this.parents; parents != FSList.nil; parents = parents.next) {
			if(parents.first instanceof Generic)
				((Generic)parents.first).newInstance(inst);
			else if(parents.first instanceof Atom && ((Atom)parents.first).value instanceof Generic)
				((Generic)((Atom)parents.first).value).newInstance(inst);
		}
	}

	// inform the mobgeneric of a removed instance
	void removeInstance(Instance inst) throws FSException {

		for(FSList parents = this.parents; parents != FSList.nil; parents = parents.next) {
			if(parents.first instanceof Generic)
				((Generic)parents.first).removeInstance(inst);
			else if(parents.first instanceof Atom && ((Atom)parents.first).value instanceof Generic)
				((Generic)((Atom)parents.first).value).removeInstance(inst);
		}
	}

	public boolean match(InputPattern pattern, Instance inst,
			StackFrame bindings) throws FSException {
		// It consumes exactly one pattern element, and only when that element is an Instance that
		// inherits from this type.
		if(pattern.current !=null && pattern.current.first != null
				&& pattern.current.first instanceof Instance && ((Instance)pattern.current.first).inHerits(this)) {
			pattern.addMatchComponent(pattern.current.first);
			pattern.current = pattern.current.next;
			return true;
		}
		return false;
	}

	public boolean fullMatch(InputPattern pattern, Instance inst,
			StackFrame bindings) throws FSException {
		// It succeeds only when the whole pattern is a single Instance of this type.
		if(pattern.start.first != null && pattern.start.next == null
				&& pattern.start.first instanceof Instance && ((Instance)pattern.start.first).inHerits(this)) {
			pattern.addMatchComponent(pattern.start.first);
			return true;
		}
		return false;
	}


}
