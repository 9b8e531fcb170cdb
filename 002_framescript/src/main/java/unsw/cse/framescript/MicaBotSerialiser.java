package unsw.cse.framescript;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serialise and unserialise a mica bot to XML.
 */
public class MicaBotSerialiser extends XMLSerialiser {

	/**
	 * mobframe - parent of mobtypes
	 */
	static final String MOBFRAME = "mobframe";
	/**
	 * mobtype - mobtype def
	 */
	static final String MOBTYPE = "mobtype";
	/**
	 * mobtypes - list of mobtype defs
	 */
	static final String MOBTYPES = "mobtypes";

	//	 list of mobtypes with ids
	Vector mobtypeIDs;

	/**
	 * Resets the mobtype ids, then serialises to the given file.
	 */
	public synchronized void serialiseTo(String filename) throws IOException {
		// The id list is rebuilt on every call, so entries from an earlier serialisation never
		// leak into this file's mobtypes block.
		mobtypeIDs = new Vector();
		super.serialiseTo(filename);
	}

	/**
	 * Just serialises static stuff (declarations / facets) plus mobframes
	 */
	public String serialiseStatics(int indentLevel) {
		String result = super.serialiseStatics(indentLevel);

		// write mobframe def
		result += indent(indentLevel) + "<" + MOBFRAME + ">\n";
		// The mobframe is written inside the statics so that parseNode finds it under MOBFRAME and
		// rebinds MicaBot.mobFrame on load.
		result += serialise(MicaBot.mobFrame,indentLevel+1);
		result += indent(indentLevel) + "</" + MOBFRAME + ">\n";

		return result;
	}

	/**
	 * Write out all mobtype references declared
	 */
	public String declareReferences(int indentLevel) {
		String result = "";
		// With no mobtype ids, no empty MOBTYPES enclosure is written at all.
		if(mobtypeIDs.size() > 0) {
			// write out enclosure for all mobtypes
			result += indent(indentLevel) + "<" + MOBTYPES + " >\n";
			// One reference element is written per entry in mobtypeIDs, carrying that id.
			for(int i = 0; i < mobtypeIDs.size(); i++)
				result += indent(indentLevel+1) + "<" + "reference" + " id=\"" + mobtypeIDs.get(i)
				+ "\" />\n";
			result += indent(indentLevel) + "</" + MOBTYPES + ">\n";
		}
		// execute superclass operation for remaining references
		result += super.declareReferences(indentLevel);
		return result;
	}

	public String serialiseReferredTerm(Term val, long id, int indentLevel) {

		// MobGeneric must be checked here, before the superclass gets the term; otherwise it is
		// written as an ordinary term and loses its MOBTYPE element.
		if(val instanceof MobGeneric) {
			return serialiseMobGeneric((MobGeneric)val,id,indentLevel);
		}
		return super.serialiseReferredTerm(val,id,indentLevel);
	}

	public String serialiseMobGeneric(MobGeneric gen, long id,
			int indentLevel) {

		String result;
		// The id goes into mobtypeIDs, so the mobtypes block declares it as a MobGeneric.
		mobtypeIDs.add(new Long(id));

		result = indent(indentLevel) + "<"+MOBTYPE+" "+"id"+"=\"" + id + "\" ";

		// write out name (if available)
		if (gen.name!=null)
			result += "name=\""+mapName(gen.name.name)+"\" ";

		result += ">\n";

		// write out comment (if available)
		if (gen.comment!=null)
			result += serialiseComment(gen.comment,indentLevel+1);

		// write out parents (if any)
		if (gen.parents != FSList.nil)
			result += serialiseParents(gen.parents,indentLevel+1);

		// write out facets...
		for(Enumeration e = gen.slots.keys();e.hasMoreElements();) {
			// make facets visitable
			Facets slt = (Facets)gen.slots.get(e.nextElement());
			// Facets are written in hashtable key order, so the slot order in the output can
			// differ from run to run.
			result += serialise(slt,indentLevel+1);
		}

		result += indent(indentLevel) + "</"+MOBTYPE+">\n";
		return result;
	}

	// parsing methods

	/**
	 * Resets the mobtype table, then unserialises from the given file.
	 */
	public synchronized void unserialiseFrom(String filename) throws IOException, SerialisationException {

		// The table is replaced before parsing because parseMobTypeNode fills it by name during
		// the parse; stale names would otherwise survive a reload.
		MicaBot.TypeGenerics = new Hashtable();
		super.unserialiseFrom(filename);
		// and mobframe is retrieved along the way
		// mobtypes are put (with name) in the MicaBot's typeGenerics
	}

	public Term parseNode(Node node) {
		// look for mobframe node
		if(node.getNodeName().equals(MOBFRAME)) {
			Node framenode = null;
			NodeList children = node.getChildNodes();
			// Only the first "reference" child is used; any later ones are ignored.
			for(int i = 0; framenode == null && i < children.getLength(); i++) {
				if(children.item(i).getNodeName().equals("reference"))
					framenode = children.item(i);
			}
			// tried to unserialise at framenode
			MicaBot.mobFrame = null;
			if(framenode!=null) {
				Term frame = parseNode(framenode);
				if(frame instanceof MobGeneric)
					MicaBot.mobFrame = (MobGeneric)frame;
				else
					System.err.println("Invalid mobframe definition.");
			}
			// no frame? at least create blank one
			if(MicaBot.mobFrame==null)
				MicaBot.mobFrame = MicaBot.getMobType("mob",null,null);
			return MicaBot.mobFrame;
		} else if(node.getNodeName().equals(MOBTYPES))
			// mobtypes node - just an enclosure for mobtypes
			return declareMobTypes(node);
		else if(node.getNodeName().equals(MOBTYPE))
			// unserialise a mobtype
			return parseMobTypeNode(node);
		// otherwise the superclass will do
		else return super.parseNode(node);
	}

	public Term declareMobTypes(Node node) {
		if(!node.getNodeName().equals(MOBTYPES)) {
			System.err.println("Invalid mobtypes node.");
			return null;
		}
		// just declare all mobtypes
		NodeList children = node.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Node dec = children.item(i);
			if(dec.getNodeName().equals("reference") && dec instanceof Element) {
				if(((Element)dec).hasAttribute("id"))
					// map id with a blank mobgeneric (not bound to a micabot)
					try {
						// The blank MobGeneric is bound to no bot; parseMobTypeNode later fills
						// this same object in when the body with this id arrives.
						putReference(Long.parseLong(((Element)dec).getAttribute("id")),new MobGeneric(null,null));
					} catch(NumberFormatException e) { idParseError(((Element)dec).getAttribute("id"),e); }
			}
		}
		// It always returns null; the enclosure yields no term of its own.
		return null;
	}

	/**
	 * parse mobtype node... put mobtype into typeGenerics if it has a name.
	 */
	public Term parseMobTypeNode(Node node) {
		if(!(node.getNodeName().equals(MOBTYPE) && node instanceof Element
				&& ((Element)node).hasAttribute("id"))) {
			System.err.println("Invalid mobtype node.");
			return null;
		}
		long id = 0;
		try {
			id = Long.parseLong(((Element)node).getAttribute("id"));
		} catch(NumberFormatException e) { idParseError(((Element)node).getAttribute("id"),e); return null; }

		// This relies on declareMobTypes having already registered the id; a body whose id was
		// never declared, or was declared as another kind of term, is rejected.
		Term gen = lookUpReference(id);
		if(!(gen instanceof MobGeneric)) {
			System.err.println("ID "+id+" is not a mobtype.");
			return null;
		}

		MobGeneric result = (MobGeneric)gen;

		// get name if possible
		if(((Element)node).hasAttribute("name"))
			result.name = Atom.intern(unMapName(((Element)node).getAttribute("name")));

		// parse comments/parents/facets
		NodeList children = node.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if(child.getNodeName().equals("comment"))
				result.comment = parseCommentNode(child);
			else if(child.getNodeName().equals("parents"))
				result.parents = parseParentsNode(child);
			else if(child.getNodeName().equals("facet")) {
				Facets fc = parseFacetsNode(child);
				if(fc!=null)
					result.slots.put(fc.name,fc);
			} else if(!child.getNodeName().equals("#text"))
				System.err.println("Unknown child node in mobtype: "+child.getNodeName());
		}

		// put in the typegenerics if it has a name
		if(result.name!=null) {
			// A later mobtype with the same name replaces the earlier one in the table.
			MicaBot.TypeGenerics.put(result.name.name,result);
		}
		return result;
	}
}
