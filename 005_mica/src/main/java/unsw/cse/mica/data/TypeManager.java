package unsw.cse.mica.data;

import java.util.Set;

/**
 * Read access to a type hierarchy rooted at "mob". The set-valued queries return null for an
 * unknown type.
 */
public interface TypeManager {

	public boolean hasType(String typeName);

	/**
	 * True if typeName1 is typeName2 or one of its descendants.
	 */
	public boolean isATypeOf(String typeName1, String typeName2);

	public boolean isATypeOf(Mob mob, String typeName);

	/**
	 * The persistence declared for the type, or null.
	 */
	public String getPersistence(String typeName);

	public Set getAllTypeNames();

	/**
	 * Like the other set queries, this gives null rather than an empty set for an unknown type, so
	 * test hasType or check for null before iterating.
	 */
	public Set getParents(String typeName);

	public Set getChildren(String typeName);

	public Set getAncestors(String typeName);

	public Set getDescendants(String typeName);

	/**
	 * The hierarchy as a typedesc element, as read by LocalTypeManagerXMLHandler.
	 */
	public String toXML();
}
