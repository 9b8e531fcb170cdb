package unsw.cse.framescript;

/**
 * The class <tt>InputPattern</tt> holds an input pattern being matched,
 * the current position in it and the components matched so far.
 */

class InputPattern
  extends Term
{
  /**
   * start stays on the first element for fullMatch and toString. current is the cursor that match
   * advances past consumed elements.
   */
  Pattern start;
  Pattern current;
  /**
   * Components are appended as they match, so the list keeps match order.
   */
  FSList matchedComponents = FSList.nil;

  Domain domain;

  /**
   * Creates an input pattern starting at the given pattern.
   *
   * @param current the pattern to be matched
   * @param domain the domain in which the input pattern is defined
   */

  InputPattern(Pattern current, Domain domain)
  {
    this.current = current;
    this.start = current;
    this.domain = domain;
  }

  public Term eval(Instance instance, StackFrame bindings)
    throws FSException
  {
    return null; 
  }

  public boolean equals(Term t)
  {
    // Equality is identity, so two patterns with the same content are not equal.
    return this == t;
  }

  /**
   * Returns a <tt>String</tt> representation of this input pattern.
   *
   * @return this <tt>InputPattern</tt> represented as a <tt>String</tt>
   */

  public String toString()
  {
    return "<Input " + start + ">"; //Don't print current, domain
  }
  /**
   * Adds a term to the list of matched components.
   *
   * @param p a <tt>Term</tt> to be added to the list of input pattern matches
   */
  void addMatchComponent(Term p)
  {
    matchedComponents = matchedComponents.append(new FSList(p)); // Add this item
  }
}
