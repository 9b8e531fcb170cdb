package unsw.cse.framescript;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Abstract superclass for frames.
 **/
public abstract class Frame extends Term {
	
	Atom name;

	/**
	 * Slots that belong to the object. Slot name -> Slot.
	 **/
	Hashtable slots;

	/**
	 * Parent frames.
	 **/
	FSList parents;

	String comment;

	/**
	 * Creates an unnamed frame.
	 **/
	Frame() {
		slots = new Hashtable();
		parents = FSList.nil;
	}

	Frame(Atom name) {
		this.name = name;
		slots = new Hashtable();
		parents = FSList.nil;
	}

	/**
	 * Second-stage set up: binds the frame name to this frame if it is unbound.
	 **/
	public void initFrame() throws FSException {
		if (name!=null && name.value==null)
			name.value = this;
	}

	/**
	 * Always throws; it names the frame only when the name is still bound to this frame.
	 */
	FSException InvalidParent(Term p) throws FSException {
		if (name!=null && name.value==this)
			throw new FSException(p+" is not a valid parent of "+name);
		else
			throw new FSException(p+" is not a valid parent");
	}

	public Term eval(Instance frame,StackFrame stackFrame) throws FSException {
		return this;
	}

	/**
	 * A frame is equal to anything that has this frame name as its value.
	 **/
	public boolean equals(Term t) {
		// An atom counts as equal when it is bound to this frame, so a frame and its name can be
		// used in place of each other.
		return this==t || (t instanceof Atom && ((Atom)t).value==this);
	}

	/**
	 * Checks for a cycle, this frame itself included, before appending. The new parent may be a
	 * frame, an atom bound to a frame or this frame's own name; any other term is added without a
	 * check.
	 */
	void addParent(Term parent) throws FSException {
		if (parent instanceof Frame && (parent == this || ((Frame)parent).inHerits(this))) {
			throw cyclicDependancy((Frame)parent);
		} else if (parent instanceof Atom && ((Atom)parent).value instanceof Frame &&
			(((Atom)parent).value == this || ((Frame)((Atom)parent).value).inHerits(this))) {
			throw cyclicDependancy(((Frame)((Atom)parent).value));
		} else if (parent == name && name.value == null) {
			// initFrame binds this frame's still unbound name to this frame.
			throw cyclicDependancy(this);
		}
		// Appends, so parents keep the order they were added in, and findSlot searches them in
		// that order.
		parents = parents.append(new FSList(parent));
	}
	
	/**
	 * Always throws; the return type lets callers write "throw cyclicDependancy(...)".
	 */
	FSException cyclicDependancy(Frame newParent) throws FSException {	
		throw new FSException("Adding "+newParent+" as a parent of "+this+" would create a dependancy cycle.");
	}
	
	/**
	 * Does the frame inherit from parent. Valid parent types : Frame, or an atom
	 * whose value is a frame.
	 **/
	boolean inHerits(Frame parent) throws FSException {
		for (FSList f=parents;f!=FSList.nil;f=f.next) {
			if (f.first==parent)
				return true;
			else if (f.first instanceof Frame) {
				if ( ((Frame)f.first).inHerits(parent) )
					return true;
			}
			else if (f.first instanceof Atom && ((Atom)f.first).value==parent)
				return true;
			else if (f.first instanceof Atom && ((Atom)f.first).value instanceof Frame) {
				// The first test here can never be true, because the branch above has already
				// handled that case.
				if ( ((Atom)f.first).value==parent ||
					 ((Frame)((Atom)f.first).value).inHerits(parent) )
					return true;
			} else
				throw InvalidParent(f.first);
		}
		return false;
	}
	
	/**
	 * Look in frame, then parents to find property.
	 **/
	Slot findSlot(Atom property) throws FSException {
		Slot val = (Slot)slots.get(property);
		if (val!=null)
			return val;
		
		for (FSList f=parents;f!=FSList.nil; f=f.next) {
			if (f.first instanceof Frame)
				val = ((Frame)f.first).findSlot(property);
			else if (f.first instanceof Atom && ((Atom)f.first).value instanceof Frame) 
				val = ((Frame)((Atom)f.first).value).findSlot(property);
			else 
				throw InvalidParent(f.first);
			if (val!=null)
				return val;
		}
		return null;
	}

	/**
	 * Names of the slots of this frame and its parents.
	 **/
	FSList getSlotNames() {
		FSList names = FSList.nil;
		
		// Add direct slots
		Enumeration e = slots.keys();
		while (e.hasMoreElements())
			names = new FSList((Atom)e.nextElement(),names);
		
		// Add parent slots, ignoring duplicates.
		FSList parentNames;
		for (FSList f=parents;f!=FSList.nil; f=f.next) {
			parentNames = FSList.nil;
			if (f.first instanceof Frame) 
				parentNames = ((Frame)f.first).getSlotNames();
			else if (f.first instanceof Atom && ((Atom)f.first).value instanceof Frame) 
				parentNames = ((Frame)((Atom)f.first).value).getSlotNames();
			for (;parentNames!=FSList.nil; parentNames=parentNames.next)
				if (!names.member(parentNames.first))
					names = new FSList(parentNames.first,names);
		}
		return names;
	}

	public String toString() {
		if (name!=null && name.value==this)
			return "<Frame "+name+">";
		else
			return "<Frame >";
	}

	public abstract String asText();

	/*************************************************************************************************
	 * Initialisation code for general frame operations
	 *************************************************************************************************/

	static void init() throws FSException {

		/**
		 * instances_of(+Generic)
		 *
		 * instances_of/1 - {SUBR}
		 *
		 * Return all the instances of the generic.
		 **/
		new Subr("instances_of",1) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				// Throws if not a generic
				return check_generic(self,args,1,nestedCall).getInstances();
			}
		};

		/**
		 * of(+Slot,+Instance) -> Value
		 *
		 * of/2 - {SUBR}
		 *
		 * Return the value of the slot of the instance.
		 **/
		new Subr("of") {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				// Registered without a fixed arity, so the count is checked by hand; args[0] holds
				// the functor, so 3 means two arguments.
				if (args.length!=3)
					notForNArgs(args.length-1,nestedCall);
				Atom slot = getSlotName(args[1],nestedCall);
				Instance obj = this.check_instance(self,args,2,nestedCall);
				try {
					Term val = obj.getSlot(slot);
					// getSlot returning null means there is no such slot; that becomes an error
					// here rather than a $null result.
					if (val==null)
						throw new FSException("of - no "+args[1]+" slot");
					else
						return val;
				} catch (FSException e) {
					throw e.setParentStackFrame(nestedCall);
				}
			}
		};

		/**
		 * frame(+Anything) -- succeeds if the value of its argument is a Frame
		 *
		 * frame/1 - {SUBR}
		 *
		 * Return $true if the first argument is a frame.
		 **/
		new Subr("frame",1) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				Term obj = args[1].eval(self,nestedCall);
				if (obj instanceof Frame)
					return Atom._true;
				if (obj instanceof Atom && ((Atom)obj).value instanceof Frame)
					return Atom._true;
				return Atom._false;
			}
		};

		/**
		 * generic(+Anything) -- succeeds if the value of its argument is a Generic
		 *
		 * generic/1 - {SUBR}
		 *
		 * Return $true if the first argument is a generic.
		 **/
		new Subr("generic",1) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				Term obj = args[1].eval(self,nestedCall);
				if (obj instanceof Generic)
					return Atom._true;
				if (obj instanceof Atom && ((Atom)obj).value instanceof Generic)
					return Atom._true;
				return Atom._false;
			}
		};

		/**
		 * instance(+Anything) -- succeeds if the value of its argument is an Instance
		 *
		 * instance/1 - {SUBR}
		 *
		 * Return $true if the first argument is an instance.
		 **/
		new Subr("instance",1) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				Term obj = args[1].eval(self,nestedCall);
				if (obj instanceof Instance)
					return Atom._true;
				if (obj instanceof Atom && ((Atom)obj).value instanceof Instance)
					return Atom._true;
				return Atom._false;
			}
		};

		/**
		 * put(+Slot,+Value)
		 *
		 * put/2 - {SUBR}
		 *
		 * Put the value into the slot of the enclosing instance.
		 *
		 * Return the value.
		 **/
		new Subr("put",2) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				// noEnclosingInstance is expected to throw, since self is used straight
				// afterwards.
				if (self==null)
					noEnclosingInstance(nestedCall);
				Atom slot = getSlotName(args[1],nestedCall);
				Term obj = args[2].eval(self,nestedCall);
				try {
					self.putSlot(slot,obj);
					return obj;
				} catch (FSException e) {
					throw e.setParentStackFrame(nestedCall);
				}
			}
		};

		/**
		 * put(+Instance,+Slot,+Value)
		 *
		 * put/3 - {SUBR}
		 *
		 * Put the value into the slot of the given instance.
		 *
		 * Return the value of the third argument.
		 **/
		new Subr("put",3) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				Instance frame = check_instance(self,args,1,nestedCall);
				Atom slot = getSlotName(args[2],nestedCall);
				Term obj = args[3].eval(self,nestedCall);
				try {
					frame.putSlot(slot,obj);
					return obj;
				} catch (FSException e) {
					throw e.setParentStackFrame(nestedCall);
				}
			}
		};

		/**
		 * remove(+Slot)
		 * 
		 * remove/1 - {SUBR}
		 * 
		 * Remove the value of the slot of the enclosing instance.
		 * Return the value removed, or $null if there was none.
		 **/
		new Subr("remove",1) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				if (self==null)
					noEnclosingInstance(nestedCall);
				Atom slot = getSlotName(args[1],nestedCall);
				try {
					Term o = self.removeSlot(slot);
					if (o!=null)
						return o;
					else
						return Atom._null;
				} catch (FSException e) {
					throw e.setParentStackFrame(nestedCall);
				}
			}
		};

		/**
		 * remove(+Instance,+Slot)
		 *
		 * remove/2 - {SUBR}
		 *
		 * Remove the value of the slot of the given instance.
		 *
		 * Return the value removed, or $null if there was none.
		 **/
		new Subr("remove",2) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				Instance frame = check_instance(self,args,1,nestedCall);
				Atom slot = getSlotName(args[2],nestedCall);
				try {
					Term res = frame.removeSlot(slot);
					if (res!=null)
						return res;
					else
						return Atom._null;
				} catch (FSException e) {
					throw e.setParentStackFrame(nestedCall);
				}
			}
		};

		/**
		 * remove(+Instance,+Slot,+Value)
		 *
		 * remove/3 - {SUBR}
		 *
		 * Remove the value from the slot of the given instance.
		 *
		 * Return the value requested to be removed. (Third Arg.)
		 **/
		new Subr("remove",3) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				Instance frame = check_instance(self,args,1,nestedCall);
				Atom slot = getSlotName(args[2],nestedCall);
				Term obj = args[3].eval(self,nestedCall);
				try {
					frame.removeSlot(slot,obj);
					return obj;
				} catch (FSException e) {
					throw e.setParentStackFrame(nestedCall);
				}
			}
		};

		/**
		 * replace(+Slot,+Value)
		 *
		 * replace/2 - {SUBR}
		 *
		 * Replace the value of the slot of the enclosing instance.
		 *
		 * Return the value.
		 **/
		new Subr("replace",2) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				if (self==null)
					noEnclosingInstance(nestedCall);
				Atom slot = getSlotName(args[1],nestedCall);
				Term obj = args[2].eval(self,nestedCall);
				try {
					self.replaceSlot(slot,obj);
					return obj;
				} catch (FSException e) {
					throw e.setParentStackFrame(nestedCall);
				}
			}
		};

		/**
		 * replace(+Instance,+Slot,+Value)
		 *
		 * replace/3 - {SUBR}
		 *
		 * Replace the value of the slot of the given instance.
		 *
		 * Return the value.
		 **/
		new Subr("replace",3) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				Instance frame = check_instance(self,args,1,nestedCall);
				Atom slot = getSlotName(args[2],nestedCall);
				Term obj = args[3].eval(self,nestedCall);
				try {
					frame.replaceSlot(slot,obj);
					return obj;
				} catch (FSException e) {
					throw e.setParentStackFrame(nestedCall);
				}
			}
		};

		/**
		 * new(+Generic,+SlotVals)	
		 * 
		 * new/1+ - {SUBR}
		 * 
		 * Creates a new instance of the generic.
		 * If extra args are specified these are slot defs of the form slot = value.
		 * The slot values are set before initFrame is called.
		 **/
		new Subr("new") {
			SyntaxError invalidSlotDef(Term t) throws SyntaxError {
				throw new SyntaxError("new - slot values must be defined by slot = value, "+t+" is not a valid definition");
			}
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				// At least the generic is required; any further arguments are slot = value terms.
				if (args.length==1)
					notForNArgs(0,nestedCall);

				Generic g = check_generic(self,args,1,nestedCall);
				// The parent is added before the slots are filled and initFrame is called, so
				// inherited facets are already in place when initFrame runs.
				Instance inst = new Instance();
				inst.addParent(g);
				try {
					Atom slot;
					for (int i=2; i<args.length; i++) {
						if (!(args[i] instanceof Compound))
							invalidSlotDef(args[i]);
						Compound clz = (Compound)args[i];
						// A well-formed slot = value term has args.length 3: the functor plus two
						// operands.
						if (clz.functor!=Atom.assign || clz.args.length!=3)
							invalidSlotDef(args[i]);
						slot = null;
						// The slot name may be written as an atom or as a variable; a variable
						// gives its name and is not evaluated.
						if (clz.args[1] instanceof Atom)
							slot = (Atom)clz.args[1];
						else if (clz.args[1] instanceof Variable)
							slot = ((Variable)clz.args[1]).name;
						else
							invalidSlotDef(clz);
						Slot v = new Slot(slot,clz.args[2].eval(self,nestedCall));
						// Stored directly in the slot table, so no put checks or if_added demons
						// run for these starting values.
						inst.slots.put(slot,v);
					}
					// Runs after all slot values are set, as the doc comment above promises.
					inst.initFrame();
					return inst;
				} catch (FSException e) {
					throw e.setParentStackFrame(nestedCall);
				}
			}
		};

		/**
		 * destroy(+Instance) --- destroys the object
		 *
		 * destroy/1 - {SUBR}
		 *
		 * Call the Instance destroy method, checking that its argument is an instance.
		 *
		 * Returns $null
		 **/
		new Subr("destroy",1) {
			public Term apply(Instance self,Term[] args,StackFrame nestedCall) throws FSException {
				Instance inst = check_instance(self,args,1,nestedCall);
				try {
					inst.destroy();
					return Atom._null;
				} catch (FSException e) {
					throw e.setParentStackFrame(nestedCall);
				}
			}
		};
	}
}
