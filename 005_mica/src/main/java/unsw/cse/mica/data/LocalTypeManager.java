/*
 * Keeps a hierarchy of named mob types rooted at the built-in "mob" type, answers subtype and
 * ancestry queries by name, and loads declarations from XML type files. addType registers a type
 * and links it to its parents through addParent, which refuses links that would form a cycle. Type
 * files are parsed by LocalTypeManagerXMLHandler, which calls back into addType and, for include
 * elements, into readTypeFile or loadTypesDirectory. The files set stops a file being read twice,
 * and the currentFiles stack tells the handler which file it is inside.
 */
package unsw.cse.mica.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.MicaProperties;
import unsw.cse.mica.util.XMLFilter;

public class LocalTypeManager implements TypeManager {
	
	/**
	 * Maps each type name to its Type, including "mob"; names stay unique because addType ignores
	 * a name already present.
	 */
	private Map name2type;
	/**
	 * Files already read, plus directories already loaded; readTypeFile consults it to skip
	 * repeats.
	 */
	private HashSet files;
	/**
	 * Files being parsed, innermost on top; a nested include pushes onto it while the including
	 * file is still open.
	 */
	private Stack currentFiles;
	
	public LocalTypeManager() {
		this.name2type = new HashMap();
		Debug.dp(Debug.FN_CALLS,"TypeManager: Adding type \"mob\"...");
		// "mob" is registered first because addType falls back to it as the parent and addParent
		// must find it in the map.
		Type type = new Type("mob", null);
		name2type.put("mob", type);
		files = new HashSet();
		currentFiles = new Stack();
	}
	
	public boolean hasType(String typeName) {
		return name2type.containsKey(typeName);
	}
	
	/**
	 * Also true when both names are equal, even if neither is a known type; an unknown first name
	 * otherwise gives false.
	 */
	public boolean isATypeOf(String typeName1, String typeName2) {
		// trivial case
		if (typeName1.equals(typeName2)) {
			return true;
		}
		
		Type type = (Type)name2type.get(typeName1);
		// type not known?
		if (type != null) {
			return type.hasAncestor(typeName2);
		}
		return false;
	}
	
	public boolean isATypeOf(Mob mob, String typeName) {
		return isATypeOf(mob.getType(), typeName);
	}	

	public String getPersistence(String typeName) {
		Type type = (Type)name2type.get(typeName);
		if (type != null) {
			return type.getPersistence();
		} else {
			return null;
		}
	}

	/**
	 * Returned as a copy, so changes by the caller do not touch the registered types.
	 */
	public Set getAllTypeNames() {
		HashSet set = new HashSet();
		set.addAll(name2type.keySet());
		return set;
	}

	/**
	 * Turns a set of Type objects into a new set of their names, which is what getParents,
	 * getChildren, getAncestors and getDescendants return.
	 */
	private Set getTypeNameSet(Set set) {
		Set names = new HashSet();
		Iterator i = set.iterator();
		while (i.hasNext()) {
			Type type = (Type)i.next();
			names.add(type.getTypeName());
		}
		return names;
	}

	/**
	 * Null means the type is unknown, as opposed to a set of names for a known type.
	 */
	public Set getParents(String typeName) {
		Type type = (Type)name2type.get(typeName);
		if (type != null) {
			return getTypeNameSet(type.getParents());
		} else {
			return null;
		}
	}

	public Set getChildren(String typeName) {
		Type type = (Type)name2type.get(typeName);
		if (type != null) {
			return getTypeNameSet(type.getChildren());
		} else {
			return null;
		}
	}	
	
	public Set getAncestors(String typeName) {
		Type type = (Type)name2type.get(typeName);
		if (type != null) {
			return getTypeNameSet(type.getAncestors());
		} else {
			return null;
		}
	}	
	
	public Set getDescendants(String typeName) {
		Type type = (Type)name2type.get(typeName);
		if (type != null) {
			return getTypeNameSet(type.getDescendants());
		} else {
			return null;
		}
	}
	
	/**
	 * Returns false and leaves the existing type untouched for a duplicate name. The type is put
	 * in the map before its parents are linked, since addParent looks it up there.
	 */
	public boolean addType(String typeName, String persistence, String[] parents) throws TypeException {
		Debug.dp(Debug.FN_CALLS, "TypeManager: Adding type \"" + typeName + "\" with parents " + parents);
		if (hasType(typeName)) {
			Debug.dp(Debug.FN_CALLS, "TypeManager: Type already exists and will be ignored!");
			return false;
		}
		Type type = new Type(typeName, persistence);
		name2type.put(typeName, type);
		if (parents != null && parents.length > 0) {
			for (int i = 0; i < parents.length; i++) {
				addParent(typeName, parents[i]);
			}
		} else {
			// if no parents are given, assume that the given type is derived directly from "mob"
			addParent(typeName, "mob");
		}
		return true;
	}
	
	private void addParent(String typeName, String parentName) throws TypeException {
		Debug.dp(Debug.FN_CALLS, "TypeManager: Adding parent \"" + parentName + "\" for type \"" + typeName + "\"");

		Type type = (Type)name2type.get(typeName);
		if (type == null) {
			throw new TypeException("Error: unknown type " + typeName);
		}
		
		Type parent = (Type)name2type.get(parentName);
		if (parent == null) {
			throw new TypeException("Error: unknown type " + parentName);
		}
		
		if (typeName.equals(parentName)) {
			throw new TypeException("Error: cannot add " + parentName + " as its own parent");
		}
				
		// Rejects cycles: with b already a child of a, addParent("a", "b") fails here because b is
		// a descendant of a.
		if (type.hasDescendant(parent.getTypeName())) {
			throw new TypeException("Error: cannot add " + parentName + " as parent of " + typeName + " as it is aready a descendant");
		}
		
		type.addParent(parent);
		parent.addChild(type);
	}

	public void loadTypesDirectory() throws TypeException {
		// Relative to the working directory; unlike loadTypesDirectory(String), a missing
		// directory here is silently skipped.
		String path = "." + File.separator + "config/type";
		File dir = new File(path);
		if (dir.exists() == false) {
			return;
		}

		loadTypesDirectory(path);
	}

	public void loadTypesDirectory(MicaProperties props)
		throws TypeException {
		if (!props.hasParam("micaHome") && !props.hasParam("typePath")) {
			loadTypesDirectory();
		} else {
			// Once either parameter is set, the other takes its default, e.g. only micaHome
			// "/opt/m" gives "/opt/m/config/type".
			String micaHome = props.getValue("micaHome", ".");
			String path = props.getValue("typePath", "config/type");
			path = micaHome + File.separator + path;
			loadTypesDirectory(path);
		}
	}

	public void loadTypesDirectory(String path)
		throws TypeException {
		Debug.dp(Debug.PROGRESS, "Loading types from directory '" + path + "'");

		File dir = new File(path);

		if (dir.exists() == false) {
			throw new TypeException("Directory " + path + " not found");
		} else if (dir.isDirectory() == false) {
			throw new TypeException("File " + path + " is not a directory");
		}

		File dirFile = new File(path);

		// retrieve only the xml files in dirFile
		File[] children = dirFile.listFiles(new XMLFilter());
		// Each file goes through readTypeFile, so files already read, by an include or an earlier
		// load, are skipped.
		for (int i = 0; i < children.length; i++) {
			readTypeFile(children[i]);
		}
		files.add(dirFile);
	}
	
	/**
	 * The file at the top of the stack, used by the XML handler to resolve relative include paths;
	 * null when no file is being parsed.
	 */
	protected File getCurrentFile() {
		if (currentFiles.size() > 0) {
			return (File)currentFiles.peek();
		} else {
			return null;
		}
	}

	public synchronized void readTypeFile(File file)
		throws TypeException {
			// A file is marked as read before parsing, so an include cycle such as a.xml including
			// b.xml including a.xml stops at the second visit instead of recursing.
			if (files.contains(file)) {
				Debug.dp(Debug.PROGRESS, "Already read file" + file);
				return;
			}
			files.add(file);
			Debug.dp(Debug.PROGRESS, "Reading type file" + file);
			try {
				try {
					currentFiles.push(file);
					FileReader fr = new FileReader(file);
					InputSource in = new InputSource(fr);
					// A fresh handler per file keeps each file's declaration state separate when
					// includes nest.
					LocalTypeManagerXMLHandler handler = new LocalTypeManagerXMLHandler(this);
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// do not resolve external entities or DTDs
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					SAXParser parser = spf.newSAXParser();
					parser.parse(in, handler);
				} finally {
					// Popped in finally so the stack stays matched to the open files even when
					// parsing fails.
					currentFiles.pop();
				}
			} catch (FileNotFoundException fnfe) {
				throw new TypeException(fnfe);
			} catch (ParserConfigurationException pce) {
				throw new TypeException(pce);
			} catch (SAXException se) {
				throw new TypeException(se);
			} catch (java.io.IOException ioe) {
				throw new TypeException(ioe);
			}
	}

	/**
	 * Orders types so each follows all its parents, by repeated passes that move every type whose
	 * parents are already placed. E.g. with b (parent a), a (parent mob) and mob listed in that
	 * order, pass one moves mob, pass two a, pass three b. Types left when a pass moves nothing
	 * are logged and left out.
	 */
	private ArrayList getSortedList() {
		// add to the sorted list in descending level order, i.e. deeper levels last
		ArrayList list1 = new ArrayList();
		ArrayList list2 = new ArrayList();
		list1.addAll(name2type.values());
		boolean noChange = false;
		// keep doing this until there are no elements left in list1
		// and make sure we only do it at most once without a change being made
		while (list1.size() > 0 && !noChange) {
			// assume no change will be made during this pass
			noChange = true;
			// loop through each element in list1 and remove those
			// elements whose parent(s) exist in list2
			for (int i = 0; i < list1.size(); i++) {
				Type t = (Type)list1.get(i);
				// if list2 contains all of the parents of t, then move t
				if (list2.containsAll(t.getParents())) {
					// bring i back one so the next element is not missed
					i--;
					// move element
					list1.remove(t);
					list2.add(t);
					noChange = false;
				}
			}
		}
		if (list1.size() > 0) {
			Debug.dp(Debug.IMPORTANT, "LocalTypeManager: Error: unable to write all type specifications (are there circularities?)");
		}
		return list2;
	}

	public String toString() {
		ArrayList list = new ArrayList();
		list.addAll(name2type.values());
		Collections.sort(list);
		
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			buf.append(list.get(i) + "\n");
		}
		return buf.toString();
	}
	
	public String toXML() {
		return toXML("", "\t");
	}
	
	public String toXML(String indent, String incIndent) {
		ArrayList list = getSortedList();
		StringBuffer buf = new StringBuffer();
		buf.append(indent + "<" + LocalTypeManagerXMLHandler.ELEMENT_TYPEDESC + ">\n");
		// Starts at index 1, so the first type in the sorted order, normally the parentless
		// built-in "mob", is not written out; parents come before children, so each type can be
		// re-added after its parents.
		for (int i = 1; i < list.size(); i++) {
			buf.append(((Type)list.get(i)).toXML(indent+incIndent, incIndent));
		}
		buf.append(indent + "</" + LocalTypeManagerXMLHandler.ELEMENT_TYPEDESC + ">" + "\n");
		return buf.toString();	
	}
}
