package unsw.cse.framescript;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The class <tt>Generic</tt> represents generic frames.  A <tt>Generic</tt>
 * object inherits from <tt>Frame</tt>.  In addition to the methods
 * that the superclass <tt>Frame</tt> has, it also defines some methods that
 * permit access to and manipulation of its instances, and lookup of slot
 * daemons through its parents.
 * <p>
 */

public class Generic extends Frame
{
  /**
   * Holds every instance recorded for this frame, including those added through a child frame by
   * newInstance. It starts empty and may hold an instance only once when filled through
   * newInstance.
   */
  FSList instances;

  /**
   * Creates a <tt>Generic</tt> frame given its name.
   *
   * @param name the name of this new generic frame.
   */

  public Generic(Atom name)
  {
    super(name);
    instances = FSList.nil;
    if (name != null)
      generics.put(name.name, this);
  }

  /**
   * Generic frames by name (the latest made under each name), for genericLookup; genericRemove
   * drops one.
   */
  private static Hashtable generics = new Hashtable();

  public static Generic genericLookup(String name)
  {
    return (Generic)generics.get(name);
  }

  public static void genericRemove(String name)
  {
    generics.remove(name);
  }

  /**
   * Add a new parent to this frame.
   *
   * @param p a <tt>Generic</tt> object to add as the parent of this frame.
   *
   * @exception FSException raised if the parent cannot be added.
   */

  public void addParent(Generic p)
    throws FSException
  {
    // The parameter type means only Generic frames can be added as parents through this method.
    super.addParent(p);
  }

  /**
   * Adds a new instance to the list of instances of this frame.
   * Does not check that the instance is not already a member
   * of the instances of this frame.
   *
   * @param np the <tt>Instance</tt> object to be added.
   */

  protected void addInstance(Instance np)
  {
    // The instance goes at the end, so the list keeps the order of addition. Callers must rule out
    // duplicates themselves.
    this.instances = instances.append(new FSList(np));
  }

  /**
   * Adds a new instance to the list of instances of this frame.
   * Checks that the instance is not already a member
   * of the instances of this frame.
   * If not, also adds it as an instance of all parents of this frame.
   * Does <i>not</i> check that frame is valid instance starutory or otherwise.
   *
   * @param np the <tt>Instance</tt> object to be added.
   */

  void newInstance(Instance np)
  {
    // Stops here if the instance is already listed. This keeps a frame reached by two inheritance
    // paths from listing it twice, and ends the upward recursion.
    if (instances.member(np)) return;
    addInstance(np);
    // A parent entry may be a Generic or an Atom whose value is a Generic. Any other entry is
    // passed over here, while the daemon lookups below throw on it.
    for (FSList p = parents; p != FSList.nil; p = p.next)
      if (p.first instanceof Generic) ((Generic)p.first).newInstance(np);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	        ((Generic)((Atom)p.first).value).newInstance(np);
  }

  /**
   * Removes an instance from this frame and its parents, unless the
   * instance still inherits from this frame.
   *
   * @param np the <tt>Instance</tt> object to be removed.
   */

  void removeInstance(Instance np)
    throws FSException
  {
    // Nothing to do if the instance was never listed. This also ends the upward recursion.
    if (!instances.member(np)) return;
    // If the instance still inherits from this frame by another path, it stays listed here and in
    // every ancestor.
    if (np.inHerits(this)) return;
    // The instance is dropped here before the parents are visited. Each parent then makes its own
    // inheritance check.
    this.instances = instances.without(np);
    for (FSList p = parents; p != FSList.nil; p = p.next)
      if (p.first instanceof Generic) ((Generic)p.first).removeInstance(np);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	        ((Generic)((Atom)p.first).value).removeInstance(np);
  }


  /**
   * Returns the list of instances of this frame.
   * Returns an <tt>FSList</tt> of <tt>Instance</tt>
   * objects, which can be empty.
   *
   * @return the list of instances of this generic
   */

  public FSList getInstances() throws FSException
  {
    // This is the field itself, so callers see later additions and removals.
    return this.instances;
  }

  /** Daemon dereferencers *************************************************/

  /**
   * Returns the range daemon of the slot, searching the parents
   * if it is not defined in this frame.
   */

  Term getRangeDaemon(Atom slot)
    throws FSException
  {
    // Search order: this frame's own facet first, then the parents depth-first in list order. The
    // first non-null result wins and ends the loop. The result is null if no frame defines the
    // daemon. A parent that is neither a Generic nor an Atom bound to one raises InvalidParent.
    // The other daemon getters below follow the same rules.
    Facets f = (Facets)slots.get(slot);
    if ((f != null) && (f.range != null)) return f.range;
    Term result = null;
    // The loop test stops at the first parent whose subtree yields a non-null daemon.
    for (FSList p = parents; (result == null) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getRangeDaemon(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getRangeDaemon(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /**
   * Returns the if_new daemon of the slot, searching the parents
   * if it is not defined in this frame.
   */

  Term getIfNewDaemon(Atom slot)
    throws FSException
  {
    Facets f = (Facets)slots.get(slot);
    if ((f != null) && (f.if_new != null)) return f.if_new;
    Term result = null;
    for (FSList p = parents; (result == null) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getIfNewDaemon(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getIfNewDaemon(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /**
   * Returns the if_added daemon of the slot, searching the parents
   * if it is not defined in this frame.
   */

  Term getIfAddedDaemon(Atom slot)
    throws FSException
  {
    Facets f = (Facets)slots.get(slot);
    if ((f != null) && (f.if_added != null)) return f.if_added;
    Term result = null;
    for (FSList p = parents; (result == null) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getIfAddedDaemon(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getIfAddedDaemon(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /**
   * Returns the if_needed daemon of the slot, searching the parents
   * if it is not defined in this frame.
   */

  Term getIfNeededDaemon(Atom slot)
    throws FSException
  {
    Facets f = (Facets)slots.get(slot);
    if ((f != null) && (f.if_needed != null)) return f.if_needed;
    Term result = null;
    for (FSList p = parents; (result == null) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getIfNeededDaemon(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getIfNeededDaemon(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /**
   * Returns the if_replaced daemon of the slot, searching the parents
   * if it is not defined in this frame.
   */

  Term getIfReplacedDaemon(Atom slot)
    throws FSException
  {
    Facets f = (Facets)slots.get(slot);
    if ((f != null) && (f.if_replaced != null)) return f.if_replaced;
    Term result = null;
    for (FSList p = parents; (result == null) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getIfReplacedDaemon(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getIfReplacedDaemon(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /**
   * Returns the if_removed daemon of the slot, searching the parents
   * if it is not defined in this frame.
   */

  Term getIfRemovedDaemon(Atom slot)
    throws FSException
  {
    Facets f = (Facets)slots.get(slot);
    if ((f != null) && (f.if_removed != null)) return f.if_removed;
    Term result = null;
    for (FSList p = parents; (result == null) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getIfRemovedDaemon(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getIfRemovedDaemon(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /**
   * Returns the if_destroyed daemon of the slot, searching the parents
   * if it is not defined in this frame.
   */

  Term getIfDestroyedDaemon(Atom slot)
    throws FSException
  {
    Facets f = (Facets)slots.get(slot);
    if ((f != null) && (f.if_destroyed != null)) return f.if_destroyed;
    Term result = null;
    for (FSList p = parents; (result == null) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getIfDestroyedDaemon(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getIfDestroyedDaemon(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /**
   * Returns the default value of the slot, searching the parents
   * if it is not defined in this frame.
   */

  Term getDefaultDaemon(Atom slot)
    throws FSException
  {
    Facets f = (Facets)slots.get(slot);
    // The default is read from the facet's value field, so a value stored on this frame hides any
    // parent default.
    if ((f != null) && (f.value != null)) return f.value;
    Term result = null;
    for (FSList p = parents; (result == null) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getDefaultDaemon(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getDefaultDaemon(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /**
   * Returns the help value of the slot, searching the parents
   * if it is not defined in this frame.
   * Returns <tt>null</tt> if there is none.
   */

  Term getHelpDaemon(Atom slot)
    throws FSException
  {
    Facets f = (Facets)slots.get(slot);
    if ((f != null) && (f.help != null)) return f.help;
    Term result = null;
    for (FSList p = parents; (result == null) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getHelpDaemon(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getHelpDaemon(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /**
   * Returns the cache setting of the slot, searching the parents
   * if it is not set in this frame.
   * Returns 0 if it is not set anywhere.
   */

  int getCachedValue(Atom slot)
    throws FSException
  {
    Facets f = (Facets)slots.get(slot);
    // Zero means "not set", so a facet holding 0 cannot override a non-zero setting inherited from
    // a parent.
    if ((f != null) && (f.cache != Facets.INHERITED)) return f.cache;
    int result = Facets.INHERITED;
    // Stops at the first parent that returns a non-zero setting.
    for (FSList p = parents; (result == Facets.INHERITED) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getCachedValue(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getCachedValue(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /**
   * Returns the multivalued setting of the slot, searching the parents
   * if it is not set in this frame.
   * Returns 0 if it is not set anywhere.
   */

  int getMultivaluedValue(Atom slot)
    throws FSException
  {
    Facets f = (Facets)slots.get(slot);
    if ((f != null) && (f.multivalued != Facets.INHERITED)) return f.multivalued;
    int result = Facets.INHERITED;
    for (FSList p = parents; (result == Facets.INHERITED) && (p != FSList.nil); p = p.next)
      if (p.first instanceof Generic) result = ((Generic)p.first).getMultivaluedValue(slot);
      else if ((p.first instanceof Atom) && (((Atom)p.first).value instanceof Generic))
	     result = ((Generic)((Atom)p.first).value).getMultivaluedValue(slot);
           else throw InvalidParent(p.first); // Should never happen.
    return result;
  }

  /** Rules matching methods to permit <tt>Generic</tt> object
    * to be used as an special atom to notate matching against
    * <tt>Instances</tt> of themselves.
    */

  /**
   * Matches the next field of an input pattern list to the <tt>Instance</tt>
   * objects that are instances of this generic frame.
   *
   * @param ip the input pattern to be matched
   * @param bindings the stack frame containing variable bindings
   * @return a boolean flag to indicate whether match succeeded or
   *         failed
   */

  public boolean match(InputPattern ip, Instance inst, StackFrame bindings)
    throws FSException
  {
    // Consumes exactly one element at the current position, and only if it is an Instance of this
    // frame. On failure the cursor and the matched components are left unchanged.
    if ((ip.current != null) &&
        (ip.current.first != null) && (ip.current.first instanceof Instance) &&
        instances.member(ip.current.first)){
        ip.addMatchComponent(ip.current.first); // Add next item
        ip.current = ip.current.next; // Advance to next item
      return true;
    }
    else return false;
  }

  /**
   * Matches the whole of an input pattern list to the <tt>Instance</tt>
   * objects that are instances of this generic frame.
   *
   * @param ip the input pattern to be matched
   * @param bindings the stack frame containing variable bindings
   * @return a boolean flag to indicate whether match succeeded or
   *         failed
   */

  public boolean fullMatch(InputPattern ip, Instance inst, StackFrame bindings)
    throws FSException
  {
    // Succeeds only when the whole pattern is a single element that is an instance of this frame.
    // It reads from start and never moves current.
    if ((ip.start.first != null) && (ip.start.next == null) &&
        (ip.start.first instanceof Instance) &&
        instances.member(ip.start.first)){
        ip.addMatchComponent(ip.start.first); // Add this item
      return true;
    }
    else return false;
  }

  /** Override default methods ***********************************/

  /**
   * Returns a <tt>String</tt> representation of this frame.
   *
   * @return this generic represented as a <tt>String</tt>
   */

  public String toString()
  {
    if ((name != null) && (name.value == this)) // Don't get stuck in infinite recursion printing myself out
      return "<Generic Frame " + name + ">";
    // A frame with no parents and no self-bound name prints as "<Generic Frame >".
    if (parents == FSList.nil) return "<Generic Frame >";
    else {
      String s = "<Generic Frame ";
      for (FSList p = parents; p != FSList.nil; p = p.next)
        s = s + p.first + ", "; // Use toString
      // Removes the trailing ", " after the last parent. For parents a and b this gives "<Generic
      // Frame a, b>".
      return s.substring(0, s.length() - 2) + ">";
    }
  }

  /**
   * Returns a text <tt>String</tt> representation of this frame.
   *
   * @return this frame represented as a text <tt>String</tt>
   */

  public String asText()
  {
    String s;
    if ((name != null) && (name.value == this)) // Don't get stuck in infinite recursion printing myself out
      s = name + " ako ";
    else s = this + " ako ";
    // A frame with no parents is written as a kind of "object".
    if (parents == FSList.nil) s += "object";
    else {
      s += Utils.getName(parents.first);
      for (FSList p = parents.next; p != FSList.nil; p = p.next)
        s += ", " + Utils.getName(p.first);
    }
    Enumeration slotNames = slots.keys();
    if (slotNames.hasMoreElements()) {
      s += " with\n";
      FSList s_list = FSList.nil;
      while (slotNames.hasMoreElements()) s_list = new FSList((Atom)slotNames.nextElement(), s_list);
      // Sorting makes the slot order in the text independent of the table's enumeration order.
      Utils.sortAtomList(s_list);
      while (s_list != FSList.nil) {
        Facets f = (Facets)slots.get(s_list.first);
        // Each slot's facets are written on a new line after one level of indent.
        s += (indents(1) + "\n" + f.asText());
        s_list = s_list.next;
      }
    }
    return s + Atom._terminator;
  }

}
