/*
 * One node of the type hierarchy: a name, an optional persistence, and the sets of its direct
 * parent and child nodes. Links are one-way, so building an edge needs both addParent on the child
 * and addChild on the parent. getAncestors, getDescendants, hasAncestor and hasDescendant all
 * recurse along those links, upward through parents or downward through children. toString and
 * toXML render only the node and its direct parents, so a reader of the XML rebuilds the children
 * from the parent elements.
 */
package unsw.cse.mica.data;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unsw.cse.mica.util.MicaUtils;

/**
 * One node of the type hierarchy, linked to its parents and children.
 */
class Type implements Comparable {

	private String name;
	private String persistence;
	/**
	 * Held by identity, since Type does not override equals or hashCode.
	 */
	private Set parents;
	private Set children;

	Type(String name, String persistence) {
		this.name = name;
		this.persistence = persistence;
		this.parents = new HashSet();
		this.children = new HashSet();
	}

	String getTypeName() {
		return name;
	}

	String getPersistence() {
		return persistence;
	}

	/**
	 * Returns the live set, not a copy, so a caller's changes reach this node.
	 */
	Set getParents() {
		return parents;
	}

	Set getChildren() {
		return children;
	}

	/**
	 * Collects parents, then their ancestors, recursively. The HashSet merges repeats: if C has
	 * parents A and B, and both have parent mob, mob is reached twice but stored once, giving {A,
	 * B, mob}.
	 */
	Set getAncestors() {
		Set set = new HashSet();
		Iterator i = parents.iterator();
		while (i.hasNext()) {
			Type t = (Type)i.next();
			set.add(t);
			set.addAll(t.getAncestors());
		}
		return set;
	}

	Set getDescendants() {
		Set set = new HashSet();
		Iterator i = children.iterator();
		while (i.hasNext()) {
			Type t = (Type)i.next();
			set.add(t);
			set.addAll(t.getDescendants());
		}
		return set;
	}

	/**
	 * Compares names, not nodes, and never matches this node's own name. The search stops at the
	 * first parent whose name or ancestry matches.
	 */
	boolean hasAncestor(String typeName) {
		Iterator i = parents.iterator();
		while (i.hasNext()) {
			Type t = (Type)i.next();
			if (t.name.equals(typeName) || t.hasAncestor(typeName)) {
				return true;
			}
		}
		return false;
	}

	boolean hasDescendant(String typeName) {
		Iterator i = children.iterator();
		while (i.hasNext()) {
			Type t = (Type)i.next();
			if (t.name.equals(typeName) || t.hasDescendant(typeName)) {
				return true;
			}
		}
		return false;
	}

	void addParent(Type parent) {
		parents.add(parent);
	}

	void addChild(Type child) {
		children.add(child);
	}

	/**
	 * Orders by name alone, so a sorted collection lists types alphabetically.
	 */
	public int compareTo(Object o) {
		return name.compareTo(((Type)o).name);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(name);
		if (persistence != null) {
			buf.append(" (" + persistence + ")");
		}
		if (parents.size() > 0) {
			buf.append(" <");
			Iterator i = parents.iterator();
			while (i.hasNext()) {
				buf.append(" " + ((Type)i.next()).name);
			}
		}
		return buf.toString();
	}

	/**
	 * Only the name values are escaped. Children are not written.
	 */
	String toXML(String indent, String incIndent) {
		StringBuffer buf = new StringBuffer();
		buf.append(indent + "<" + LocalTypeManagerXMLHandler.ELEMENT_MOBDECL + " "
			+ LocalTypeManagerXMLHandler.ATTRIBUTE_NAME + "=\"" + MicaUtils.escape(name) + "\"");
		if (persistence != null) {
			buf.append(" " + LocalTypeManagerXMLHandler.ATTRIBUTE_PERSISTENCE + "=\"" + persistence + "\"");
		}
		buf.append(">\n");
		Iterator i = parents.iterator();
		while (i.hasNext()) {
			buf.append(indent + incIndent + "<" + LocalTypeManagerXMLHandler.ELEMENT_PARENT + " "
				+ LocalTypeManagerXMLHandler.ATTRIBUTE_NAME + "=\"" + MicaUtils.escape(((Type)i.next()).name) + "\"/>\n");
		}
		buf.append(indent + "</" + LocalTypeManagerXMLHandler.ELEMENT_MOBDECL + ">\n");
		return buf.toString();
	}
}
