/*
 * Extends the XML serialiser with support for mob types and the global mob frame. On writing, the
 * mob frame is emitted as a static. Each MobGeneric is written as a mobtype element, and its id is
 * collected so declareReferences can list all of them in a mobtypes block. On reading, the
 * mobtypes block creates an empty MobGeneric placeholder under each id. Each mobtype element then
 * fills its placeholder and registers named types in MicaBot.TypeGenerics, and mobframe restores
 * MicaBot.mobFrame. The id list and the type table are reset at the start of each serialise or
 * unserialise run.
 */
package unsw.cse.framescript;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MicaBotSerialiser extends XMLSerialiser {
    static final String MOBFRAME = "mobframe";
    static final String MOBTYPE = "mobtype";
    static final String MOBTYPES = "mobtypes";

    /**
     * Ids of mob types written in the current serialiseTo run: filled by serialiseMobGeneric and
     * read by declareReferences.
     */
    Vector mobtypeIDs;

    public MicaBotSerialiser() {
    }

    /**
     * Synchronized because mobtypeIDs is shared per instance; two concurrent runs on one
     * serialiser would mix their ids.
     */
    public synchronized void serialiseTo(String filename) throws IOException {
        mobtypeIDs = new Vector();
        super.serialiseTo(filename);
    }

    public String serialiseStatics(int indent) {
        String res = super.serialiseStatics(indent);
        // On reading, parseNode uses the first reference child found inside this element.
        res += indent(indent) + "<" + MOBFRAME + ">\n" + serialise(MicaBot.mobFrame, indent+1) + indent(indent) + "</" + MOBFRAME + ">\n";
        return res;
    }

    public String declareReferences(int indent) {
        String res = "";
        // The block is written only if at least one mob type was recorded. For example, ids 3 and
        // 7 give a mobtypes element holding reference id="3" and reference id="7", followed by the
        // base class declarations.
        if (mobtypeIDs.size() > 0) {
            String typeDecls = indent(indent)+"<"+MOBTYPES+" >\n";
            for(int i=0; i<mobtypeIDs.size(); i++)
                typeDecls += indent(indent+1)+"<reference id=\"" + mobtypeIDs.get(i) + "\" />\n";
            res = typeDecls + indent(indent) + "</" + MOBTYPES + ">\n";
        }
        res += super.declareReferences(indent);
        return res;
    }

    public String serialiseReferredTerm(Term t, long ref, int indent) {
        // MobGeneric is tested before deferring to the base class, so mob types get their own
        // mobtype element.
        if (t instanceof MobGeneric) {
            return serialiseMobGeneric((MobGeneric) t, ref, indent);
        }
        return super.serialiseReferredTerm(t,ref,indent);
    }

    public String serialiseMobGeneric(MobGeneric f, long ref, int indent) {
        // Recording the id lets declareReferences announce it, which on load makes declareMobTypes
        // create the placeholder this element later fills.
        mobtypeIDs.add(new Long(ref));
        String res = indent(indent) + "<" + MOBTYPE + " id=\"" + ref + "\" ";
        if (f.name != null) {
            res += "name=\"" + mapName(f.name.name) + "\" ";
        }
        res += ">\n";
        if (f.comment != null) {
            res += serialiseComment(f.comment, indent+1);
        }
        // The parents element is omitted for a type with no parents; parsing then leaves the
        // placeholder's parents as constructed.
        if (f.parents != FSList.nil) {
            res += serialiseParents(f.parents, indent+1);
        }
        // Slots are written in Hashtable enumeration order, so their order in the file is not
        // fixed.
        for(Enumeration e = f.slots.keys(); e.hasMoreElements(); ) {
            Facets fs = (Facets) f.slots.get(e.nextElement());
            res += serialise(fs, indent+1);
        }
        res += indent(indent)+"</"+MOBTYPE+">\n";
        return res;
    }

    public synchronized void unserialiseFrom(String filename) throws IOException, SerialisationException {
        // Starts a fresh type registry, so only types named in this file are found by name after
        // loading.
        MicaBot.TypeGenerics = new Hashtable();
        super.unserialiseFrom(filename);
    }

    public Term parseNode(Node n) {
        if (n.getNodeName().equals(MOBFRAME)) {
            // Use the first reference found
            Node frameRef = null;
            NodeList children = n.getChildNodes();
            // The loop stops at the first reference child; any later ones are ignored.
            for(int i=0; frameRef == null && i<children.getLength(); i++)
                if (children.item(i).getNodeName().equals("reference")) {
                    frameRef = children.item(i);
                }
            // Cleared first so that a missing reference or a non-mob-type result reaches the
            // fallback below.
            MicaBot.mobFrame = null;
            if (frameRef != null) {
                Term t = parseNode(frameRef); // the reference...
                if (t instanceof MobGeneric) {
                    MicaBot.mobFrame = (MobGeneric) t;
                } else {
                    System.err.println("Invalid mobframe definition.");
                }
            }
            if (MicaBot.mobFrame == null) { // Fallback...
                // Falls back to the type named "mob", looked up with no bot.
                MicaBot.mobFrame = MicaBot.getMobType("mob", null, null);
            }
            return MicaBot.mobFrame;
        }
        else if (n.getNodeName().equals(MOBTYPES)) {
            return declareMobTypes(n);
        }
        else if (n.getNodeName().equals(MOBTYPE)) {
            return parseMobTypeNode(n);
        }
        else {
            return super.parseNode(n);
        }

    }

    public Term declareMobTypes(Node typesNode) {
        if (typesNode.getNodeName().equals(MOBTYPES)) { 
            NodeList children = typesNode.getChildNodes();
            for(int i=0; i<children.getLength(); i++) {
                Node child = children.item(i);
                // Each valid id gets an empty MobGeneric with null name and bot. An id that fails
                // to parse is reported and skipped. The method always returns null.
                if (child.getNodeName().equals("reference") && child instanceof Element && ((Element)child).hasAttribute("id")) {
                    try {
                        putReference(Long.parseLong(((Element)child).getAttribute("id")), new MobGeneric(null,null));
                    } catch (NumberFormatException nfe) {
                        idParseError(((Element)child).getAttribute("id"), nfe);
                    }
                }
            }
        } else {
            System.err.println("Invalid mobtypes node.");
        }
        return null;
    }

    public Term parseMobTypeNode(Node typeNode) {
        long ref;
        if (typeNode.getNodeName().equals(MOBTYPE) && typeNode instanceof Element && ((Element)typeNode).hasAttribute("id")) {
            try {
                ref = Long.parseLong(((Element)typeNode).getAttribute("id"));
            } catch (NumberFormatException e) {
                idParseError(((Element)typeNode).getAttribute("id"), e);
                return null;
            }
            // The id must already map to a MobGeneric placeholder from the mobtypes block;
            // otherwise the element is rejected with a message.
            Term typeNodeT = lookUpReference(ref);
            if (!(typeNodeT instanceof MobGeneric)) {
                System.err.println("ID "+ref+" is not a mobtype.");
                return null;
            }
            MobGeneric m = (MobGeneric) typeNodeT;
            if (((Element)typeNode).hasAttribute("name"))
                m.name = Atom.intern(unMapName(((Element)typeNode).getAttribute("name")));
            NodeList children = typeNode.getChildNodes();
            for(int i=0; i<children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeName().equals("comment")) {
                    m.comment = parseCommentNode(child);
                }
                else if (child.getNodeName().equals("parents")) {
                   m.parents = parseParentsNode(child);
                }
                else if (child.getNodeName().equals("facet")) {
                    Facets fs = parseFacetsNode(child);
                    if (fs != null) {
                        m.slots.put(fs.name, fs);
                    }
                }
                else if (!child.getNodeName().equals("#text")) {
                    System.err.println("Unknown child node in mobtype: "+child.getNodeName());
                }
            }
            // Only named types are registered; a later type with the same name replaces the
            // earlier entry.
            if (m.name != null)
                MicaBot.TypeGenerics.put(m.name.name, m);
            return m;
        } else {
            System.err.println("Invalid mobtype node.");
            return null;
        }
    }

}
