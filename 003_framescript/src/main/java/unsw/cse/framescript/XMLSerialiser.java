/*
 * Writes a whole Framescript world to an XML file and rebuilds it from such a file. Writing starts
 * from the atom table. Each atom becomes an atomdef and its values are written inline, while
 * frames, subrs and exprs found along the way are written only as numbered reference elements,
 * with their numbers kept in referenceIDs. serialiseReferences then writes one body per number,
 * making repeated passes until no new numbers appear, and declareReferences lists the frame
 * numbers by kind. The file puts these declarations first, then the static flags, then the bodies
 * with subrs leading, then the atomdefs, because reading walks the root's children in document
 * order. Reading creates an empty generic, instance, script or domain for each declared number,
 * lets parseNode fill them in and resolve references through lookUpReference, and registers subrs
 * and exprs as their bodies are read.
 */
package unsw.cse.framescript;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Serialiser to store the state of a complete Framescript world to an XML file,
  * and to restore it from such a file.
  */
public class XMLSerialiser implements Serialiser {
	/** IDs correspondingly to the referenced terms served up.
	  */
	private Hashtable referenceIDs;

	/** References correspondingly to Terms served up. This is used by the unserialiser
	  * to properly place references in an XML file.
	  */
	private Hashtable references;

	/*** XML TAG CONSTANTS *********************************************************/

	public static final String ALTERNATIVE = "alternative";
	/**
	 * Element and attribute names used by both the writer and the reader. Renaming one changes
	 * both sides at once, so files that use the old name are no longer recognised when read.
	 */
	public static final String ALTERNATIVES = "alternatives";
	public static final String ATOM = "atom";
	public static final String ATOMDEF = "atomdef";
	public static final String BECAUSE = "because";
	public static final String CACHE = "cache";
	public static final String CLASS = "class";
	public static final String COMMENT = "comment";
	public static final String COMMONVARIABLES = "commonVariables";
	public static final String COMPOUND = "compound";
	public static final String CONCLUSION = "conclusion";
	public static final String CONDITION = "condition";
	public static final String CORNERSTONE = "cornerstoneCase";
	public static final String CURRENTCONTEXT = "currentContext";
	public static final String CURRENTTOPIC = "currentTopic";
	public static final String DAEMON = "daemon";
	public static final String DOMAIN = "domain";
	public static final String DOMAINS = "domains";
	public static final String DOUBLE = "double";
	public static final String DVAL = "dval";
	public static final String EXCEPT = "except";
	public static final String EXPR = "expr";
	public static final String EXPRLIST = "exprlist";
	public static final String FACET = "facet";
	public static final String FAILSAFE = "failsafe";
	public static final String FALSE = "false"; // not a serialisation TAG!
	public static final String FUNCTOR = "functor";
	public static final String FRAMESCRIPT = "framescript";
	public static final String GENERICS = "generics";
	public static final String GENERIC = "generic";
	public static final String HISTORY = "history";
	public static final String ID = "id";
	public static final String INFIX = "infix";
	public static final String INSTANCE = "instance";
	public static final String INSTANCES = "instances";
	public static final String INTEGER = "integer";
	public static final String IVAL = "ival";
	public static final String LIST = "list";
	public static final String MULTIVALUED = "multivalued";
	public static final String NAME = "name";
	public static final String NULL = "null";
	public static final String NUMARGS = "numargs";
	public static final String OFFSET = "offset";
	public static final String OPERATOR = "operator";
	public static final String PARENTS = "parents";
	public static final String PATTERN = "pattern";
	public static final String POSTFIX = "postfix";
	public static final String PREFIX = "prefix";
	public static final String RDR = "rdr";
	public static final String RECOGNISER = "recogniser";
	public static final String REFERENCE = "reference";
	public static final String RIGHT = "right";
	public static final String SCRIPT = "script";
	public static final String SCRIPTS = "scripts";
	public static final String SEQUENCE = "sequence";
	public static final String SLOT = "slot";
	public static final String SPECIFICATION = "specification";
	public static final String STR = "str";
	public static final String STRING = "string";
	public static final String SUBR = "subr";
	public static final String SUBRS = "subrs";
	public static final String TEXT = "#text"; // not a serialisation TAG!
	public static final String TOPICS = "topics";
	public static final String TRACE = "trace";
	public static final String TRIGGER = "trigger";
	public static final String TRUE = "true"; // not a serialisation TAG!
	public static final String USEFULLMATCH = "usefullmatch";
	public static final String VALUE = "value";
	public static final String VARIABLE = "variable";
	public static final String VERBOSE = "verbose";

	/*** SERIALISATION *************************************************************/
	
	/** Serialises the Framescript state to the specified path.
	  *
	  * @see unsw.cse.framescript.Serialiser#serialiseTo(java.lang.String)
	  */
	@Override
	public synchronized void serialiseTo(String path) throws IOException {

		// to keep track of frame names
		referenceIDs = new Hashtable();
		// IDs start again at 1 for every file. Together with the fresh referenceIDs table, this
		// keeps the numbering of one file independent of earlier calls. The pass loop in
		// serialiseReferences starts with last at -1, so every positive ID counts as new.
		nextReferenceID = 1;

		// create the atoms
		String a, r, s, d;
		// The pieces are computed in a different order from the one they are written in. Atoms
		// come first because serialiseAtom hands out IDs for subrs and frames through
		// serialiseReference. serialiseReferences needs those IDs to know which bodies to write,
		// and declareReferences reads the per-kind ID vectors that serialiseReferences fills.
		a = serialiseAtoms(1);

		// create the references
		r = serialiseReferences(1);

		// create the statics
		s = serialiseStatics(1);

		// declare the references
		d = declareReferences(1);

		StringBuilder b = new StringBuilder();
		// Declarations are written first so the reader creates empty frames before any body looks
		// them up. Reference bodies follow, with subrs at their head. Atomdefs come last, so the
		// subr references inside them point to subrs that have already been read and registered.
		b.append(d + s + r + a);
		
		// surround LHS by framescript tags
		b.insert(0,(new StringBuilder().append("<").append(FRAMESCRIPT).append(" >\n")).toString());
		b.append((new StringBuilder().append("</").append(FRAMESCRIPT).append(">")).toString());

		// FileWriter uses the platform's default character set. Only opening the file throws
		// IOException here. PrintWriter does not throw on later write errors; it records them
		// internally instead.
		PrintWriter w = new PrintWriter(new FileWriter(path));
		w.println(b.toString());
		w.flush();
		w.close();
	}

	// table mapping characters in terms names to replacements, for
	// non-XML-compliant characters.
	//
	String[][] nameMap = {
		{ "&", "&amp;"  },
		{ "<", "&lt;"   },
		{ ">", "&gt;"   },
		{ "'", "&apos;" },
		{ "\"","&quot;" }
	};

	/**
	 * These vectors are filled while bodies are written, by the serialise overloads that take an
	 * id. serialiseReferences replaces all the vectors it assigns before its first pass, and
	 * declareReferences reads the generic, instance, script and domain lists afterwards.
	 */
	Vector serialisedIDs;
	Vector domainIDs;
	Vector exprIDs;
	Vector genericIDs;
	Vector instanceIDs;
	Vector scriptIDs;
	Vector subrIDs;

	// translate Framescript term name to an XML element name.
	//
	String mapName(String name){
		// ""+name turns a null name into the text "null" instead of throwing. "&" is replaced
		// first, so the ampersands of the entities added later are not escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c".
		String result = ""+name;

		for( int i = 0; i < nameMap.length; i++ ){
			result = result.replace(nameMap[i][0], nameMap[i][1]);
		}
		return result;
	}

	// translate XML element name to a Framescript Atom name.
	//
	String unMapName(String name){
		// The XML parser has already turned the entities that mapName wrote back into their
		// characters, so the text is kept as it is: decoding it again would alter text that
		// itself holds an entity, such as "&lt;".
		return ""+name;
	}

	/**
	 * Collects every atom from Atom.SymTable into an FSList and hands it to Utils.sortAtomList.
	 * The list is then walked from its head, so the order of the atomdefs follows that list rather
	 * than the Hashtable's key order.
	 */
	String serialiseAtoms(int v_level){
		FSList crt = FSList.nil;
		for(Enumeration atoms = Atom.SymTable.keys();
			atoms.hasMoreElements();)
			crt = new FSList((Atom)Atom.SymTable.get(atoms.nextElement()),crt);

		// sort alphabetically
		Utils.sortAtomList(crt);

		// Atom._null is left out because it is never defined. Inside terms it is written as a bare
		// null element, and the reader maps that element straight back to Atom._null.
		crt = crt.without(Atom._null);
		String r = "";
		while (crt != FSList.nil){
			r += serialiseAtom((Atom)crt.first,1);
			crt = crt.next;
		}

		return r;
	}

	/**
	 * Writes the comment text on a single line between comment tags, escaped through mapName so
	 * characters such as '<' in a comment cannot break the XML. The reader gets the text back
	 * through getTextContent, which returns it already decoded.
	 */
	String serialiseComment(String comment, int v_level){
		StringBuilder b = new StringBuilder();
		b.append((new StringBuilder().append("<").append(COMMENT).append(" >")).toString());
		b.append(mapName(comment));
		b.append((new StringBuilder().append("</").append(COMMENT).append(">\n")).toString());
		return b.toString();
	}

	/**
	 * Writes one atomdef holding only the properties that differ from the defaults the reader
	 * restores: zero precedences, right false, no value and no subrs. For example, a plain atom
	 * foo becomes a self-closing atomdef with name="foo". An atom with infix 700 gets an operator
	 * child carrying only infix="700".
	 */
	String serialiseAtom(Atom atom, int v_level){
		if (atom == Atom._null)
			return "";

		StringBuilder b = new StringBuilder();

		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(ATOMDEF).append(" ").append(NAME).append("=\"").append(mapName(atom.name)).append("\"")).toString());
		// This test is the exact negation of the conditions of the three blocks below. When it
		// holds, none of them would add anything, so the element is closed at once.
		if (atom.prefix == 0 && atom.infix == 0 && atom.postfix == 0 && atom.right == false && atom.value == null && atom.subr == null) {
			b.append(" />\n");
			return b.toString();
		} else {
			b.append(">\n");
		}

		// A zero precedence is treated as "no operator in that position". Zeros are left out of
		// the file, and parseAtomDefNode sets every precedence to 0 before reading, so an omitted
		// attribute and a zero read back the same way.
		if (atom.prefix != 0 || atom.infix != 0 || atom.postfix != 0 || atom.right == true) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(OPERATOR).append(" ")).toString());

			if (atom.prefix != 0) {
				b.append((new StringBuilder().append(PREFIX).append("=\"").append(atom.prefix).append("\" ")).toString());
			}

			if (atom.infix != 0) {
				b.append((new StringBuilder().append(INFIX).append("=\"").append(atom.infix).append("\" ")).toString());
			}

			if (atom.postfix != 0) {
				b.append((new StringBuilder().append(POSTFIX).append("=\"").append(atom.postfix).append("\" ")).toString());
			}

			if (atom.right == true) {
				b.append((new StringBuilder().append(RIGHT).append("=\"").append(TRUE).append("\" ")).toString());
			}

			b.append(" />\n");
		}

		// The value goes through the general dispatcher. Plain data is written inline, while a
		// frame held as an atom's value becomes a reference whose body serialiseReferences writes
		// later.
		if (atom.value != null) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(VALUE).append(" >\n")).toString());
			b.append(serialise(atom.value, v_level + 2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(VALUE).append(">\n")).toString());
		}

		// The subr chain is followed through next, and each subr is written only as a reference.
		// Atoms are serialised before anything else, so these calls hand out the lowest IDs, and
		// the reader relinks the chain in the same order.
		if (atom.subr != null) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(SUBRS).append(" >\n")).toString());
			for (Subr subr = atom.subr; subr != null; subr = subr.next) {
				b.append(serialiseReference(subr, v_level+2));
			}
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(SUBRS).append(">\n")).toString());
		}

		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(ATOMDEF).append(">\n")).toString());
		return b.toString();
	}

    /** Simple linked list such that an ID can be associated with a FrameScript term.
      */
    class IDList{
    	/**
    	 * Each node pairs an ID with its term. The list is kept in ascending ID order, which is
    	 * the order serialiseReferences writes bodies in.
    	 */
    	long id;
    	Term t;
    	IDList next;

    	IDList(long id, Term t){
    		this.id = id;
    		this.t = t;
    		next = null;
    	}

    	IDList(long id, Term t, IDList next){
    		this.id = id;
    		this.t = t;
    		this.next = next;
    	}

    	/**
    	 * Inserts while keeping ascending order. When the new ID is smaller than this node's, the
    	 * node's contents move into a new second node and the node itself is overwritten, so the
    	 * caller's head reference stays valid. Example: in 3→7, add(1) gives 1→3→7, and add(5)
    	 * recurses into the 7 node and gives 3→5→7. An equal ID goes after the existing one. The
    	 * recursion depth grows with the list length.
    	 */
    	void add(long id, Term t){
    		if( id < this.id ){
    			next = new IDList( this.id, this.t, next);
    			this.id = id;
    			this.t = t;

    		} else if ( next == null ){
    			next = new IDList(id,t);
    		} else {
    			next.add(id,t);
    		}
    	}
    }


	/*** Serialises the references - script, domain, generic, instance and
	  * expression (for logic programs) frames. Also serialises subrs (primitives).
	  */
	private String serialiseReferences(int v_level){
		String output = "";	// The final xml to be displayed
		String subr_output = ""; // The initial xml of the subrs to be displayed
		serialisedIDs = new Vector();
		domainIDs = new Vector();
		genericIDs = new Vector();
		instanceIDs = new Vector();
		scriptIDs = new Vector();
		subrIDs = new Vector();
		// Set to 1 so the first pass runs. Each pass resets it, and it becomes 1 again only if
		// that pass wrote at least one body.
		int changed = 1;	// Whether we've changed lists in any particular run
		// All IDs are positive, so -1 lets the first pass take every ID already handed out.
		long last = -1;		// The highest ID processed so far

		// Each pass gathers the IDs above last into an ordered IDList and writes their bodies.
		// Writing a body can call serialiseReference and add new IDs, which are always higher
		// because nextReferenceID only grows, so the next pass picks them up. Example: pass one
		// writes 1 and 2, and body 2 references an instance that gets ID 3; pass two writes 3;
		// pass three finds nothing and the loop ends.
		while ( changed != 0 ){
			changed = 0;

			IDList list = null;
			// All keys are gathered before any body is written, so the Hashtable is never changed
			// while its Enumeration is being walked.
			for ( Enumeration keys = referenceIDs.keys(); keys.hasMoreElements(); ){
				Term crt = (Term)keys.nextElement();
				Long longID = (Long)referenceIDs.get(crt);

				// Only process an ID if it has a number
				// higher than any previously serialised ID.
				// Otherwise we get referencing issues like an
				// instance getting to be declared twice.
				if (longID > last) {
					if ( list == null ){

						list = new IDList(longID.longValue(),crt);

					} else { // list != null

						list.add(longID,crt);

					}
				}
			}

			while ( list != null ){
				changed = 1;
				// Subr bodies are gathered apart from the others and returned first. Subrs are
				// registered only when their own body is read, not through a declaration section,
				// so their bodies must come before anything that looks them up.
				if (list.t instanceof Subr) {
					subr_output += serialiseReferredTerm(list.t, list.id, v_level);
				} else {
					output += serialiseReferredTerm(list.t, list.id, v_level);
				}
				serialisedIDs.add ( new Long(list.id) );
				// The list is ascending, so after this loop last holds the highest ID written. The
				// next pass then takes only IDs added while these bodies were being written.
				last = list.id;
				list = list.next;
			}

		}

		// Keep subr output at top
		return subr_output + output;
	}

	/**
	 * Lists the IDs of the written generics, instances, scripts and domains in four sections, in
	 * the order their bodies were written. A section is left out when its list is empty. The
	 * reader creates one empty object of the matching kind per listed ID, so this must run after
	 * serialiseReferences has filled the vectors.
	 */
	public String declareReferences(int v_level) {
		String output = "";
		if (genericIDs.size() > 0){
			output += indent(1);
			output += (new StringBuilder().append("<").append(GENERICS).append(" >\n")).toString();
			for (int i = 0; i < genericIDs.size(); ++i){
				Long longID = (Long)genericIDs.get(i);
				output += indent(2);
				output += (new StringBuilder().append("<").append(REFERENCE).append(" ").append(ID).append("=\"").append(longID.longValue()).append("\" />\n")).toString();
			}
			output += indent(1);
			output += (new StringBuilder().append("</").append(GENERICS).append(">\n")).toString();
		}

		if (instanceIDs.size() > 0){
			output += indent(1);
			output += (new StringBuilder().append("<").append(INSTANCES).append(" >\n")).toString();
			for (int i = 0; i < instanceIDs.size(); ++i){
				Long longID = (Long)instanceIDs.get(i);
				output += indent(2);
				output += (new StringBuilder().append("<").append(REFERENCE).append(" ").append(ID).append("=\"").append(longID.longValue()).append("\" />\n")).toString();
			}
			output += indent(1);
			output += (new StringBuilder().append("</").append(INSTANCES).append(">\n")).toString();
		}

		if (scriptIDs.size() > 0){
			output += indent(1);
			output += (new StringBuilder().append("<").append(SCRIPTS).append(" >\n")).toString();
			for (int i = 0; i < scriptIDs.size(); ++i){
				Long longID = (Long)scriptIDs.get(i);
				output += indent(2);
				output += (new StringBuilder().append("<").append(REFERENCE).append(" ").append(ID).append("=\"").append(longID.longValue()).append("\" />\n")).toString();
			}
			output += indent(1);
			output += (new StringBuilder().append("</").append(SCRIPTS).append(">\n")).toString();
		}

		if (domainIDs.size() > 0){
			output += indent(1);
			output += (new StringBuilder().append("<").append(DOMAINS).append(" >\n")).toString();
			for (int i = 0; i < domainIDs.size(); ++i){
				Long longID = (Long)domainIDs.get(i);
				output += indent(2);
				output += (new StringBuilder().append("<").append(REFERENCE).append(" ").append(ID).append("=\"").append(longID.longValue()).append("\" />\n")).toString();
			}
			output += indent(1);
			output += (new StringBuilder().append("</").append(DOMAINS).append(">\n")).toString();
		}

		return output;
	}

	/** Generates a string representing the static content: common variables,
	  * trace/verbose flags and fullmatch mode.
	  */
	public String serialiseStatics(int v_level){
		String output = "";
		// Serialise common variables
		output += indent(v_level);
		output += (new StringBuilder().append("<").append(COMMONVARIABLES).append(" >\n")).toString();
		// Common variables are written through the dispatcher at a fixed depth.
		// declarCommonVariables reads back only the first list child of this element, and leaves
		// the variables unchanged when there is none.
		output += serialise(Variable.commonVariables, 2);
		output += indent(v_level);
		output += (new StringBuilder().append("</").append(COMMONVARIABLES).append(">\n")).toString();

		// Serialise trace setting
		output += indent(v_level);
		// Each flag is written as value="true" or value="false". On reading, any value other than
		// "true", and also a missing attribute, sets the flag to false.
		output += (new StringBuilder().append("<").append(TRACE).append(" ").append(VALUE).append("=\"").append((FrameScript.trace?TRUE:FALSE)).append("\" />\n")).toString();

		// Serialise verbose setting
		output += indent(v_level);
		output += (new StringBuilder().append("<").append(VERBOSE).append(" ").append(VALUE).append("=\"").append((FrameScript.verbose?TRUE:FALSE)).append("\" />\n")).toString();

		// Serialise full match mode
		output += indent(v_level);
		output += (new StringBuilder().append("<").append(USEFULLMATCH).append(" ").append(VALUE).append("=\"").append((Script.useFullMatch?TRUE:FALSE)).append("\" />\n")).toString();

		return output;
	}

	/**
	 * Returns one tab per level. A level of zero or less gives an empty string, because the loop
	 * never runs.
	 */
	public String indent(int v_level) {
		String s = "";
		for( ; v_level > 0; v_level-- ){
			s += "\t";
		}
		return s;
	}

	/** Serialises a reference to the XML output, using serialise(...) methods for the term.
	  */
	public String serialiseReferredTerm(Term term, long ID, int v_level){
		// Create the term to be serialised as a reference
		String output = "";

		// Serialise the term correctly dependent on its sub-type
		if ( term instanceof Domain ) {
			// The Script test comes before the Instance test, so a term that is both is written as
			// a script. The reader checks the same distinction when it fills instances.
			output = serialise((Domain)term, ID, v_level);
		} else if ( term instanceof Script ) {
			output = serialise((Script)term, ID, v_level);
		} else if ( term instanceof Instance ) {
			output = serialise((Instance)term, ID, v_level);
		} else if ( term instanceof Generic ) {
			output = serialise((Generic)term, ID, v_level);
		} else if ( term instanceof Expr ) {
			output = serialise((Expr)term, ID, v_level);
		} else if ( term instanceof Subr ) {
			output = serialise((Subr)term, ID, v_level);
		} else {
			// For any other type this method returns an empty string. The ID has already been
			// handed out, so the file then holds that ID with no body for it.
			System.err.println("Unknown serialisation for type: " + term.getClass().getName());
		}
		
		return output;
	}

	/** Serialises a reference to the Term, if it is a reference type. If not,
	  * it serialises the Term using its specialised method.
	  */
	public String serialise(Term term, int v_level) {
		// Serialise the term correctly dependent on its sub-type
		if ( term instanceof Alternatives ) {
			// Data terms are written inline through their own overloads. Everything else, such as
			// frames, subrs and exprs, falls to serialiseReference, so a term reached from several
			// places gets one ID and one body. Example: a generic held in three slots produces
			// three reference elements with the same id.
			return serialise((Alternatives)term, v_level);
		} else if ( term instanceof Atom ) {
			return serialise((Atom)term, v_level);
		} else if ( term instanceof Compound ) {
			return serialise((Compound)term, v_level);
		} else if ( term instanceof ExprList ) {
			return serialise((ExprList)term, v_level);
		} else if ( term instanceof FSDouble ) {
			return serialise((FSDouble)term, v_level);
		} else if ( term instanceof FSInteger ) {
			return serialise((FSInteger)term, v_level);
		} else if ( term instanceof FSList ) {
			return serialise((FSList)term, v_level);
		} else if ( term instanceof FSString ) {
			return serialise((FSString)term, v_level);
		} else if ( term instanceof Pattern ) {
			return serialise((Pattern)term,v_level );
		} else if ( term instanceof RDR ) {
			return serialise((RDR)term, v_level);
		} else if ( term instanceof Sequence ) {
			return serialise((Sequence)term, v_level);
		} else if( term instanceof Variable ) {
			return serialise((Variable)term, v_level);
		} else { // No specialised serialisation
			return serialiseReference(term, v_level);
		}
	}

	/**
	 * The alts field goes through the dispatcher. The reader takes the first list child of this
	 * element. The extra newline only adds whitespace text, which the reader skips.
	 */
	private String serialise(Alternatives term, int v_level) {
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(ALTERNATIVES).append(" >\n")).toString());
		b.append(serialise(term.alts, v_level + 1));
		b.append("\n");
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(ALTERNATIVES).append(">\n")).toString());
		return b.toString();
	}

	/**
	 * Atom._null has its own element so it can be restored as that exact object. Any other atom is
	 * written by name and interned again on reading.
	 */
	private String serialise(Atom term, int v_level) {
		if (term == Atom._null) {
			StringBuilder b = new StringBuilder();
			b.append(indent(v_level));
			b.append((new StringBuilder().append("<").append(NULL).append("/>\n")).toString());
			return b.toString();
		} else {
			StringBuilder b = new StringBuilder();
			b.append(indent(v_level));
			b.append((new StringBuilder().append("<").append(ATOM).append(" ").append(NAME).append("=\"").append(mapName(term.name)).append("\" />\n")).toString());
			return b.toString();
		}
	}

	/**
	 * Only args[1] onwards are written as child elements; args[0] is skipped and the functor name
	 * goes in an attribute. An args array of length 1 therefore means no arguments, and the
	 * element is self-closing. Example: args of length 3 give two child elements.
	 */
	private String serialise(Compound term, int v_level) {
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(COMPOUND).append(" ")).toString());
		b.append((new StringBuilder().append(FUNCTOR).append("=\"").append(mapName(term.functor.name)).append("\" ")).toString());
		if (term.args.length == 1) {
			b.append("/>\n");
			return b.toString();
		} else {
			b.append(">\n");
		}
		for (int i = 1; i < term.args.length; ++i) {
			b.append(serialise(term.args[i], v_level + 1));
		}
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(COMPOUND).append(">\n")).toString());
		return b.toString();
	}

	/**
	 * Follows the chain through next until it reaches null, writing each entry's first term in
	 * order. parseExprListNode rebuilds the chain in the same order.
	 */
	private String serialise(ExprList term, int v_level) {
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level + 1));
		b.append((new StringBuilder().append("<").append(EXPRLIST).append(" >\n")).toString());
		for (; term != null; term = term.next) {
			b.append(serialise(term.first, v_level + 1));
		}
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(EXPRLIST).append(">\n")).toString());
		return b.toString();
	}

	/**
	 * The number is written in Java's default text form for its type, and parseDoubleNode reads it
	 * back with Double.parseDouble.
	 */
	private String serialise(FSDouble term, int v_level) {
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(DOUBLE).append(" ").append(DVAL).append("=\"").append(term.dVal).append("\" />\n")).toString());
		return b.toString();
	}

	/**
	 * The reader parses ival with Long.parseLong, so the written text must be a whole number that
	 * fits in a long.
	 */
	private String serialise(FSInteger term, int v_level) {
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(INTEGER).append(" ").append(IVAL).append("=\"").append(term.iVal).append("\" />\n")).toString());
		return b.toString();
	}

	/**
	 * The walk ends at the FSList.nil sentinel, not at null. An empty list still writes an opening
	 * and a closing tag. The whitespace between them is a text node, which parseListNode skips
	 * before returning FSList.nil.
	 */
	private String serialise(FSList term, int v_level) {
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(LIST).append(" >\n")).toString());
		while (term != FSList.nil) {
			b.append(serialise(term.first, v_level+1));
			term = term.next;
		}
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(LIST).append(">\n")).toString());
		return b.toString();
	}

	/**
	 * The string is escaped through mapName because quotes and ampersands would otherwise end or
	 * corrupt the attribute. The XML parser decodes them again when the file is read.
	 */
	private String serialise(FSString term, int v_level) {
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(STRING).append(" ").append(STR).append("=\"").append(mapName(term.str)).append("\" />\n")).toString());
		return b.toString();
	}

	/**
	 * A pattern whose first element is null is written as an empty self-closing element, which the
	 * reader turns back into new Pattern(). Otherwise the chain is followed through next and each
	 * element's first term is written.
	 */
	private String serialise(Pattern term, int v_level){
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(PATTERN).append(" ")).toString());
		if( term.first == null ){
			b.append("/>\n");
			return b.toString();
		} else {
			b.append(">\n");
			for( ; term != null; term = term.next )
				b.append(serialise(term.first,v_level+1));

			b.append(indent(v_level));
			b.append((new StringBuilder().append("</").append(PATTERN).append(">\n")).toString());
			return b.toString();
		}
	}

	/**
	 * Each part is optional and written in a fixed order. The reader returns null for an rdr that
	 * lacks either a condition or a conclusion. Exception and alternative are nested rdrs written
	 * through the dispatcher, so they appear as complete rdr elements inside their wrapper.
	 */
	private String serialise(RDR term, int v_level) {
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(RDR).append(" >\n")).toString());
		// Serialise comments
		if( term.comment != null )
			b.append(serialiseComment(term.comment,v_level+1));

		if( term.condition != null ){
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(CONDITION).append(" >\n")).toString());
			b.append(serialise(term.condition, v_level+2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(CONDITION).append(">\n")).toString());
		}
		if( term.conclusion != null ){
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(CONCLUSION).append(" >\n")).toString());
			b.append(serialise(term.conclusion, v_level+2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(CONCLUSION).append(">\n")).toString());
		}
		if( term.cornerstoneCase != null ){
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(CORNERSTONE).append(" >\n")).toString());
			b.append(serialise(term.cornerstoneCase, v_level+2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(CORNERSTONE).append(">\n")).toString());
		}
		if( term.exception != null ){
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(EXCEPT).append(" >\n")).toString());
			b.append(serialise(term.exception, v_level+2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(EXCEPT).append(">\n")).toString());
		}
		if( term.alternative != null ){
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(ALTERNATIVE).append(" >\n")).toString());
			b.append(serialise(term.alternative, v_level+2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(ALTERNATIVE).append(">\n")).toString());
		}

		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(RDR).append(">\n")).toString());
		return b.toString();
	}

	/**
	 * Written the same way as alternatives, and read back from the first list child of this
	 * element.
	 */
	private String serialise(Sequence term, int v_level) {
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(SEQUENCE).append(" >\n")).toString());
		b.append(serialise(term.alts, v_level+1));
		b.append("\n");
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(SEQUENCE).append(">\n")).toString());
		return b.toString();
	}

	/**
	 * Only the variable's name atom and offset are stored. The reader rebuilds the variable
	 * through Variable.unserialise with those two values.
	 */
	private String serialise(Variable term, int v_level) {
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(VARIABLE)).toString());
		b.append((new StringBuilder().append(" ").append(NAME).append("=\"").append(mapName(term.name.name)).append("\" ")).toString());
		b.append((new StringBuilder().append(OFFSET).append("=\"").append(term.offset).append("\"")).toString());
		b.append(" />\n");
		return b.toString();
	}

	/**
	 * Records the runtime class name so the reader can construct the same subclass by reflection.
	 * It passes (name, numArgs), or only name when numArgs is -1. Anonymous subclasses are written
	 * under their generated binary names.
	 */
	String serialise(Subr subr, long id, int v_level){
		subrIDs.add(new Long(id));	// Add to the ID list
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(SUBR).append(" ").append(ID).append("=\"").append(id).append("\" ")).toString());
		b.append((new StringBuilder().append(NAME).append("=\"").append(mapName(subr.functor.name)).append("\" ")).toString());
		b.append((new StringBuilder().append(NUMARGS).append("=\"").append(subr.numArgs).append("\" ")).toString());
		b.append((new StringBuilder().append(CLASS).append("=\"").append(subr.getClass().getName()).append("\" ")).toString());
		b.append("/>\n");
		return b.toString();
	}

	/**
	 * Writes the specification term and the expr's value in separate wrappers. The reader needs
	 * both of them, and builds a fresh Expr from the specification's functor.
	 */
	String serialise(Expr expr, long id, int v_level){
		subrIDs.add( new Long(id) );

		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(EXPR).append(" ").append(ID).append("=\"").append(id).append("\" >\n")).toString());
		b.append(indent(v_level+1));
		b.append((new StringBuilder().append("<").append(SPECIFICATION).append(" >\n")).toString());
		b.append(serialise(expr.specification,v_level+2));
		b.append(indent(v_level+1));
		b.append((new StringBuilder().append("</").append(SPECIFICATION).append(">\n")).toString());
		b.append(indent(v_level+1));
		b.append((new StringBuilder().append("<").append(VALUE).append(" >\n")).toString());
		b.append(serialise(expr.expr,v_level+2));
		b.append(indent(v_level+1));
		b.append((new StringBuilder().append("</").append(VALUE).append(">\n")).toString());
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(EXPR).append(">\n")).toString());
		return b.toString();
	}

	/** Serialise domain contents.
	  */
	String serialise(Domain domain, long id, int v_level){
		// Recording the ID makes declareReferences list it under domains, so the reader creates an
		// empty Domain for this ID before the body is parsed.
		domainIDs.add(new Long(id));
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(DOMAIN).append(" ").append(ID).append("=\"").append(id).append("\" ")).toString());
		if (domain.name != null){
			b.append((new StringBuilder().append(NAME).append("=\"").append(mapName(domain.name.name)).append("\" ")).toString());
		}
		b.append(">\n");
		// Context, topic and failsafe are written as references. Each referred script gets its own
		// body in a later pass of serialiseReferences.
		if (domain.currentContext != null) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(CURRENTCONTEXT).append(" >\n")).toString());
			b.append(serialiseReference(domain.currentContext, v_level+2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(CURRENTCONTEXT).append(">\n")).toString());
		}
		if (domain.currentTopic != null) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(CURRENTTOPIC).append(" >\n")).toString());
			b.append(serialiseReference(domain.currentTopic, v_level+2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(CURRENTTOPIC).append(">\n")).toString());
		}
		if (domain.failsafe != null) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(FAILSAFE).append(" >\n")).toString());
			b.append(serialiseReference(domain.failsafe, v_level+2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(FAILSAFE).append(">\n")).toString());
		}

		// Serialise history of TopicList
		if ( domain.history != null ){
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(HISTORY).append(" >\n")).toString());
			// Topics are written in list order. parseDomainNode walks these references backwards
			// and puts each one at the front of its list, so the original order comes back.
			for ( Domain.TopicList crt = domain.history; crt != null; crt = crt.next) {
				b.append(serialiseReference(crt.topic, v_level+2));
			}
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(HISTORY).append(">\n")).toString());
		}

		// Serialise TopicList
		if ( domain.topics != null ){
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(TOPICS).append(" >\n")).toString());
			for ( Domain.TopicList crt = domain.topics; crt != null; crt = crt.next) {
				b.append(serialiseReference(crt.topic, v_level+2));
			}
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(TOPICS).append(">\n")).toString());
		}
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(DOMAIN).append(">\n")).toString());
		return b.toString();
	}

	String serialise(Generic generic, long id, int v_level){
		// Recording the ID makes declareReferences list it under generics, so the reader has an
		// empty Generic under this ID when the body arrives.
		genericIDs.add(new Long(id));
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(GENERIC).append(" ").append(ID).append("=\"").append(id).append("\" ")).toString());
		if (generic.name != null){
			b.append((new StringBuilder().append(NAME).append("=\"").append(mapName(generic.name.name)).append("\" ")).toString());
		}
		b.append(">\n");
		if (generic.comment != null) {
			b.append(serialiseComment(generic.comment, v_level + 1 ));
		}
		// Empty parent and instance lists are compared against the FSList.nil sentinel and left
		// out. The reader only replaces these fields when the element is present.
		if (generic.parents != FSList.nil) {
			b.append(serialiseParents(generic.parents, v_level + 1));
		}
		if (generic.instances != FSList.nil) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(INSTANCES).append(" >\n")).toString());
			b.append(serialise(generic.instances, v_level + 2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(INSTANCES).append(">\n")).toString());
		}
		// Facets are written in the Hashtable's enumeration order, which is not guaranteed between
		// runs. The reader stores each one under its own name, so the order does not affect the
		// rebuilt frame.
		for( Enumeration e = generic.slots.keys();
			 e.hasMoreElements(); ){

			Facets s = (Facets)generic.slots.get(e.nextElement());
			b.append(serialise(s, v_level + 1));
		}
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(GENERIC).append(">\n")).toString());
		return b.toString();
	}

	String serialise(Facets facets, int v_level){
		FrameScript.out.println("SERIALISING");
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(FACET).append(" ").append(NAME).append("=\"").append(mapName(facets.name.name)).append("\" >\n")).toString());

		if( facets.comment != null )
			b.append(serialiseComment(facets.comment,v_level+1));

		// Cache and multivalued hold three states. 0 is left out, 2 is written as "true", and any
		// other non-zero value as "false". The reader maps "true" to 2 and anything else to 1.
		// Example: cache 1 is written as "false" and read back as 1.
		if (facets.cache != 0) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(CACHE).append(" ")).toString());
			b.append((new StringBuilder().append(VALUE).append("=\"").append((facets.cache == 2)?TRUE:FALSE).append("\" ")).toString());
			if (facets.cache_comment != null){
				b.append(">\n");
				b.append(serialiseComment(facets.cache_comment,v_level+2));
				b.append(indent(v_level + 1));
				b.append((new StringBuilder().append("</").append(CACHE).append(">\n")).toString());
			} else {
				b.append(" />\n");
			}
		}
		if (facets.multivalued != 0) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(MULTIVALUED).append(" ")).toString());
			b.append((new StringBuilder().append(VALUE).append("=\"").append((facets.multivalued == 2)?TRUE:FALSE).append("\" ")).toString());
			if (facets.multivalued_comment != null){
				b.append(">\n");
				b.append(serialiseComment(facets.multivalued_comment,v_level+2));
				b.append(indent(v_level + 1));
				b.append((new StringBuilder().append("</").append(MULTIVALUED).append(">\n")).toString());
			} else {
				b.append(" />\n");
			}
		}
		// Each daemon is written under the name of the atom that identifies its facet; the plain
		// value uses Atom._default. parseFacetDaemonNode matches those names to choose the field
		// to fill.
		if (facets.range != null) {
			b.append(serialiseDaemon(Atom.range, facets.range, facets.range_comment, v_level + 1));
		}
		if (facets.value != null) {
			b.append(serialiseDaemon(Atom._default, facets.value, facets.default_comment, v_level + 1));
		}
		if (facets.if_needed != null) {
			b.append(serialiseDaemon(Atom.if_needed, facets.if_needed, facets.if_needed_comment, v_level + 1));
		}
		if (facets.if_new != null) {
			b.append(serialiseDaemon(Atom.if_new, facets.if_new, facets.if_new_comment, v_level + 1));
		}
		if (facets.if_added != null) {
			b.append(serialiseDaemon(Atom.if_added, facets.if_added, facets.if_added_comment, v_level + 1));
		}
		if (facets.if_replaced != null) {
			b.append(serialiseDaemon(Atom.if_replaced, facets.if_replaced, facets.if_replaced_comment, v_level + 1));
		}
		if (facets.if_removed != null) {
			b.append(serialiseDaemon(Atom.if_removed, facets.if_removed, facets.if_removed_comment, v_level + 1));
		}
		if (facets.if_destroyed != null) {
			b.append(serialiseDaemon(Atom.if_destroyed, facets.if_destroyed, facets.if_destroyed_comment, v_level + 1));
		}
		if (facets.help != null) {
			b.append(serialiseDaemon(Atom.help, facets.help, facets.help_comment, v_level + 1));
		}
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(FACET).append(">\n")).toString());
		return b.toString();
	}

	/**
	 * Writes a named wrapper holding an optional comment followed by the daemon term. The readers
	 * take the first child that is neither a comment nor whitespace as the term.
	 */
	String serialiseDaemon(Atom name, Term daemon, String comment, int v_level){
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(DAEMON).append(" ").append(NAME).append("=\"").append(mapName(name.name)).append("\" >\n")).toString());
		if( comment != null )
			b.append(serialiseComment(comment,v_level+1));

		b.append(serialise(daemon, v_level + 1));
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(DAEMON).append(">\n")).toString());
		return b.toString();
	}

	String serialise(Instance instance, long id, int v_level){
		// Listed under instances by declareReferences, so the reader has an empty Instance under
		// this ID when the body is parsed.
		instanceIDs.add(new Long(id));
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(INSTANCE).append(" ").append(ID).append("=\"").append(id).append("\" ")).toString());
		if (instance.name != null){
			b.append((new StringBuilder().append(NAME).append("=\"").append(mapName(instance.name.name)).append("\" ")).toString());
		}
		b.append(">\n");
		if (instance.comment != null) {
			b.append(serialiseComment(instance.comment, v_level + 1));
		}
		if (instance.parents != FSList.nil) {
			b.append(serialiseParents(instance.parents, v_level+1));
		}
		// Slots are written in the Hashtable's enumeration order. The reader stores each one under
		// its name, so a change in order does not change the rebuilt instance.
		for( Enumeration e = instance.slots.keys();  e.hasMoreElements(); ){
			Slot s = (Slot)instance.slots.get(e.nextElement());
			b.append(serialise(s, v_level + 1));
		}
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(INSTANCE).append(">\n")).toString());
		return b.toString();
	}

	String serialise(Script script, long id, int v_level){
		// Listed under scripts by declareReferences, so the reader has an empty Script under this
		// ID before this body is read.
		scriptIDs.add(new Long(id));
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(SCRIPT).append(" ").append(ID).append("=\"").append(id).append("\" ")).toString());
		if (script.name != null){
			b.append((new StringBuilder().append(NAME).append("=\"").append(mapName(script.name.name)).append("\" ")).toString());
		}
		b.append(">\n");
		if (script.comment != null) {
			b.append(serialiseComment(script.comment, v_level + 1));
		}
		if (script.parents != FSList.nil) {
			b.append(serialiseParents(script.parents, v_level+1));
		}
		// The domain list reuses the domain element name. Inside a script element the reader
		// treats it as a wrapper around a list, not as a domain body.
		if (script.domains != FSList.nil) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(DOMAIN).append(" >\n")).toString());
			b.append(serialise(script.domains, v_level + 2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(DOMAIN).append(">\n")).toString());
		}
		if (script.trigger != null) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(TRIGGER).append(" >\n")).toString());
			b.append(serialise(script.trigger, v_level + 2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(TRIGGER).append(">\n")).toString());
		}
		if (script.failsafe != null) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(FAILSAFE).append(" >\n")).toString());
			b.append(serialise(script.failsafe, v_level + 2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(FAILSAFE).append(">\n")).toString());
		}
		// Entry and exit actions are written as daemons named after Atom.on_entry and
		// Atom.on_exit, with no comment. parseScriptDaemonNode selects the field by comparing
		// those names.
		if (script.onEntry != null) {
			b.append(serialiseDaemon(Atom.on_entry, script.onEntry, null, v_level + 1));
		}
		if (script.onExit != null) {
			b.append(serialiseDaemon(Atom.on_exit, script.onExit, null, v_level + 1));
		} 
		for( Enumeration e = script.slots.keys();  e.hasMoreElements(); ){
			Slot s = (Slot)script.slots.get(e.nextElement());
			b.append(serialise(s, v_level + 1));
		}
		if (script.recogniser != null) {
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("<").append(RECOGNISER).append(" >\n")).toString());
			b.append(serialise(script.recogniser, v_level + 2));
			b.append(indent(v_level + 1));
			b.append((new StringBuilder().append("</").append(RECOGNISER).append(">\n")).toString());
		}
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(SCRIPT).append(">")).toString());
		return b.toString();
	}

	/**
	 * Wraps the parent list in its own element. parseParentsNode reads the last list child of this
	 * element and returns FSList.nil when there is none.
	 */
	String serialiseParents(FSList parents, int v_level){
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(PARENTS).append(" >\n")).toString());
		b.append(serialise(parents, v_level+1));
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(PARENTS).append(">\n")).toString());
		return b.toString();
	}

	/**
	 * The value is always written inside a value wrapper. parseSlotNode drops a slot that has no
	 * readable value.
	 */
	String serialise(Slot slot, int v_level){
		StringBuilder b = new StringBuilder();
		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(SLOT).append(" ").append(NAME).append("=\"").append(mapName(slot.name.name)).append("\" >\n")).toString());
		if( slot.comment != null )
			b.append(serialiseComment(slot.comment,v_level+1));

		b.append(indent(v_level + 1));
		b.append((new StringBuilder().append("<").append(VALUE).append(" >\n")).toString());
		b.append(serialise(slot.value, v_level + 2));
		b.append(indent(v_level + 1));
		b.append((new StringBuilder().append("</").append(VALUE).append(">\n")).toString());
		b.append(indent(v_level));
		b.append((new StringBuilder().append("</").append(SLOT).append(">\n")).toString());
		return b.toString();
	}

	/******************************************************************************/

	// The next ID to use to refer to a serialised term.
	private long nextReferenceID = 1;

	/** Serialises the term as a reference to an already existing object.
	  */
	private String serialiseReference(Term term, int v_level){
		StringBuilder b = new StringBuilder();
		// Each new term gets the current counter and the counter is incremented; any later
		// reference to a term found in the table reuses its ID. Example: with the counter at 4, a
		// new script gets 4, the counter becomes 5, and a second reference to that script writes
		// id="4" again. Lookups use the Hashtable's key equality.
		Long id = (Long)referenceIDs.get(term);
		if ( id == null ){
			// Make new ID
			id = new Long(nextReferenceID++);
			referenceIDs.put(term,id);
		}

		b.append(indent(v_level));
		b.append((new StringBuilder().append("<").append(REFERENCE).append(" ").append(ID).append("=\"").append(id.longValue()).append("\" />\n")).toString());

		return b.toString();
	}

	/*** UNSERIALISATION ***********************************************************/

	/** Unserialises the Framescript state from the specified path.
	  *
	  * @see unsw.cse.framescript.Serialiser#unserialiseFrom(java.lang.String)
	  */
	@Override
	public synchronized void unserialiseFrom(String path) throws IOException, SerialisationException {
		// The factory is not namespace-aware by default, so getNodeName returns the plain tag
		// names the constants hold.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		Document doc = null;
		try {
			// The serialised format never uses a DOCTYPE, so refuse any (and their external entities)
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(path);
		} catch (ParserConfigurationException ex) {
			throw new SerialisationException(ex);
		} catch (SAXException ex) {
			throw new SerialisationException(ex);
		}

		Element element = doc.getDocumentElement();
		// A file whose root is not the framescript element is reported and left unread, and the
		// current world state is not touched.
		if (element != null && element.getNodeName().equals(FRAMESCRIPT)){
			// Initialize evaluation state variables
			references = new Hashtable();
			NodeList childNodes = element.getChildNodes();

			// Children are handled in document order, which is why the writer puts declarations
			// first. Each flag is reset to false before its value is read. All other children,
			// including bodies, atomdefs and whitespace, go to parseNode. Its result is thrown
			// away because the objects it fills are reached through references or the atom table.
			for(int i = 0; i < childNodes.getLength(); ++i){
				Node childNode = childNodes.item(i);
				if (childNode.getNodeName().equals(GENERICS)) {
					declareGenericFrames(childNode);
				} else if (childNode.getNodeName().equals(INSTANCES)) {
					declareInstanceFrames(childNode);
				} else if (childNode.getNodeName().equals(SCRIPTS)) {
					declareScripts(childNode);
				} else if (childNode.getNodeName().equals(DOMAINS)) {	
					declareDomains(childNode);
				} else if (childNode.getNodeName().equals(COMMONVARIABLES)) {		
					declarCommonVariables(childNode);
				} else if (childNode.getNodeName().equals(TRACE)) {
					FrameScript.trace = false;
					if (childNode instanceof Element && ((Element)childNode).hasAttribute(VALUE)) {
						FrameScript.trace = ((Element)childNode).getAttribute(VALUE).equals(TRUE);
					}
				} else if (childNode.getNodeName().equals(VERBOSE)) {
					FrameScript.verbose = false;
					if (childNode instanceof Element && ((Element)childNode).hasAttribute(VALUE)) {
						FrameScript.verbose = ((Element)childNode).getAttribute(VALUE).equals(TRUE);
					}
				} else if (childNode.getNodeName().equals(USEFULLMATCH)) {
					Script.useFullMatch = false;
					if (childNode instanceof Element && ((Element)childNode).hasAttribute(VALUE)) {
						Script.useFullMatch = ((Element)childNode).getAttribute(VALUE).equals(TRUE);
					}
				} else {
					parseNode(childNode);
				}
			}
		} else {
			System.err.println("File being unserialised does not appear to have been serialised.");
		}
		

	}

	// Take note of the ID declarations, creating an empty frame for each.
	private void declareGenericFrames( Node node) {
		// Ignores any element other than the generic declarations section.
		if (!node.getNodeName().equals(GENERICS)) return;

		NodeList childNodes = node.getChildNodes();
		for ( int i = 0; i < childNodes.getLength(); ++i ){
			node = childNodes.item(i);
			if (node.getNodeName().equals(REFERENCE) && node instanceof Element) {
				// Get the contents of this reference tag
				String contents = ((Element)node).getAttribute(ID);
				// A missing id attribute reads as an empty string and is skipped without a
				// message. A non-numeric id is reported through idParseError.
				if (!contents.equals("")) {
					long ID;
					try{
						ID = Long.parseLong(contents);
						// Add the declared ID to our ID to term table
						putReference(ID,new Generic(null));
					} catch (NumberFormatException ex){
						idParseError(contents,ex);
					}
				}
			}
		}

	}
	
	// Take note of the ID declarations, creating an empty frame for each.
	private void declareInstanceFrames( Node node) {
		if (!node.getNodeName().equals(INSTANCES)) return;

		NodeList childNodes = node.getChildNodes();
		for ( int i = 0; i < childNodes.getLength(); ++i ){
			node = childNodes.item(i);
			if (node.getNodeName().equals(REFERENCE) && node instanceof Element) {
				// Get the contents of this reference tag
				String contents = ((Element)node).getAttribute(ID);
				if (!contents.equals("")) {
					long ID;
					try{
						ID = Long.parseLong(contents);
						// Add the declared ID to our ID to term table
						putReference(ID,new Instance());
					} catch (NumberFormatException ex){
						idParseError(contents,ex);
					}
				}
			}
		}
	}
	
	private void declareScripts( Node node) {
		if (!node.getNodeName().equals(SCRIPTS)) return;

		NodeList childNodes = node.getChildNodes();
		for ( int i = 0; i < childNodes.getLength(); ++i ){
			node = childNodes.item(i);
			if (node.getNodeName().equals(REFERENCE) && node instanceof Element) {
				// Get the contents of this reference tag
				String contents = ((Element)node).getAttribute(ID);
				if (!contents.equals("")) {
					long ID;
					try{
						ID = Long.parseLong(contents);
						// Add the declared ID to our ID to term table
						putReference(ID,new Script(null));
					} catch (NumberFormatException ex){
						idParseError(contents,ex);
					}
				}
			}
		}
	}
	
	private void declareDomains( Node node) {
		if (!node.getNodeName().equals(DOMAINS)) return;

		NodeList childNodes = node.getChildNodes();
		for ( int i = 0; i < childNodes.getLength(); ++i ){
			node = childNodes.item(i);
			if (node.getNodeName().equals(REFERENCE) && node instanceof Element) {
				// Get the contents of this reference tag
				String contents = ((Element)node).getAttribute(ID);
				if (!contents.equals("")) {
					long ID;
					try{
						ID = Long.parseLong(contents);
						// Add the declared ID to our ID to term table
						putReference(ID,new Domain(null));
					} catch (NumberFormatException ex){
						idParseError(contents,ex);
					}
				}
			}
		}
	}

	/**
	 * Takes the first list child. With no list child, the common variables stay as they were. A
	 * list that fails to parse becomes FSList.nil, so the field is never set to null here.
	 */
	private void declarCommonVariables( Node node){
		if( !node.getNodeName().equals(COMMONVARIABLES))
			return;

		// Use the first list child
		Node contents = null;
		NodeList childNodes = node.getChildNodes();
		for (int i=0; contents == null && i < childNodes.getLength(); ++i) {
			contents = childNodes.item(i);
			if( !contents.getNodeName().equals(LIST) )
				contents = null;
		}
		if (contents == null) {
			return;
		}

		Variable.commonVariables = parseListNode(contents);
		if (Variable.commonVariables == null) {
			Variable.commonVariables = FSList.nil;
		}
	}

	/**
	 * Dispatches on the element name. Whitespace text returns null, so callers can use null to
	 * skip it, and unknown names are reported and also give null. Frame body elements fill objects
	 * that were already declared, and reference elements are resolved through the references
	 * table.
	 */
	public Term parseNode(Node node){
		String type = node.getNodeName();
		if (type.equals(NULL)) {
			return Atom._null;
		}else if(type.equals(ALTERNATIVES)){
			return parseAlternativesNode(node);
		}else if(type.equals(ATOM)){
			return parseAtomNode(node);
		}else if(type.equals(ATOMDEF)){
			return parseAtomDefNode(node);
		}else if(type.equals(COMPOUND)){
			return parseCompoundNode(node);
		}else if(type.equals(DOMAIN)){
			return parseDomainNode(node);
		}else if(type.equals(DOUBLE)){
			return parseDoubleNode(node);
		}else if(type.equals(EXPR)){
			return parseExprNode(node);
		}else if(type.equals(EXPRLIST)){
			return parseExprListNode(node);
		}else if(type.equals(GENERIC)){
			return parseGenericNode(node);
		}else if(type.equals(INSTANCE)){
			return parseInstanceNode(node);
		}else if(type.equals(INTEGER)){
			return parseIntegerNode(node);
		}else if(type.equals(LIST)){
			return parseListNode(node);
		}else if(type.equals(PATTERN)){
			return parsePatternNode(node);
		}else if(type.equals(RDR)){
			return parseRDRNode(node);
		}else if(type.equals(SCRIPT)){
			return parseScriptNode(node);
		}else if(type.equals(SEQUENCE)){
			return parseSequenceNode(node);
		}else if(type.equals(STRING)){
			return parseStringNode(node);
		}else if(type.equals(SUBR)){
			return parseSubrNode(node);
		}else if(type.equals(VARIABLE)){
			return parseVariableNode(node);

		}else if(type.equals(REFERENCE)){
			return parseReferenceNode(node);

		}else if(type.equals(TEXT)){
			return null;

		}else{
			System.err.println("Unknown type node \"" + type + "\".");
		}
		return null;
	}

	/** Simply makes sure a reference is not for a term which has already been defined.
	  */
	public void putReference(long id, Term term){
		// The first term registered under an ID wins. A later one with the same ID is reported and
		// discarded, so declared placeholders are never replaced.
		if( references.get( new Long(id) ) != null ){
			System.err.println("There is already a reference " + "with id " +
				id + ".");
		} else {
			references.put( new Long(id), term );
		}
	}

	/**
	 * Returns null for an unknown ID after reporting it. Callers that test the result with
	 * instanceof treat that null as an invalid value.
	 */
	public Term lookUpReference(long id){
		Term t = (Term)references.get( new Long (id) );
		if( t == null ){
			System.err.println("No reference could be found for" +
					" id " + id + ".");
		}
		return t;
	}

	// Parses an alternatives tag from its first list child.
	public Alternatives parseAlternativesNode(Node node){
		// Uses the first list child only. Without a list child, or when the list fails to parse,
		// the node is reported and null is returned.
		if(node.getNodeName().equals(ALTERNATIVES)){
			Node contents = null;
			NodeList childNodes = node.getChildNodes();
			for (int i=0; contents == null && i < childNodes.getLength(); ++i) {
				contents = childNodes.item(i);
				if( !contents.getNodeName().equals(LIST) )
					contents = null;
			}

			if( contents != null ) {
				FSList list = parseListNode(contents);
				if( list != null )
					return new Alternatives(list);
			}
		}
		System.err.println("Invalid alternatives node.");
		return null;
	}

	public Atom parseAtomNode(Node node){
		if(node.getNodeName().equals(ATOM) && node instanceof Element
			&& ((Element)node).hasAttribute(NAME)){
			// The name comes from the attribute, where the parser has already decoded the entities
			// mapName wrote, and is then looked up through Atom.intern.
			return Atom.intern(unMapName(((Element)node).getAttribute(NAME)));
		}
		System.err.println("Invalid atom node.");
		return null;
	}

	// Restores the interned atom with its operator properties, value and subrs.
	public Atom parseAtomDefNode(Node node){
		if (node.getNodeName().equals(ATOMDEF) && node instanceof Element && ((Element)node).hasAttribute(NAME)){
			String atomName = unMapName(((Element)node).getAttribute(NAME));
			Atom atom = Atom.intern(atomName);

			// setting all property values to the defaults
			atom.value = null;
			atom.subr = null;
			atom.postfix = 0;
			atom.infix = 0;
			atom.prefix = 0;
			atom.right = false;

			NodeList childNodes = node.getChildNodes();
			for(int i = 0; i < childNodes.getLength(); ++i){
				Node childNode = childNodes.item(i);

				if(childNode.getNodeName().equals(OPERATOR)){
					if(childNode instanceof Element){
						if (((Element)childNode).hasAttribute(PREFIX)){
							try {
								atom.prefix = Integer.parseInt(((Element)childNode).getAttribute(PREFIX));
							} catch (NumberFormatException e) {
								System.err.println("Unable to parse prefix: " +
										((Element)childNode).getAttribute(PREFIX));
							}
						}
						if (((Element)childNode).hasAttribute(INFIX)){
							try {
								atom.infix = Integer.parseInt(((Element)childNode).getAttribute(INFIX));
							} catch (NumberFormatException e) {
								System.err.println("Unable to parse infix: " +
										((Element)childNode).getAttribute(INFIX));
							}
						}
						if (((Element)childNode).hasAttribute(POSTFIX)){
							try {
								atom.postfix = Integer.parseInt(((Element)childNode).getAttribute(POSTFIX));
							} catch (NumberFormatException e) {
								System.err.println("Unable to parse postfix: " +
										((Element)childNode).getAttribute(POSTFIX));
							}
						}
						if (((Element)childNode).hasAttribute(RIGHT)){
							atom.right = ((Element)childNode).getAttribute(RIGHT).equals(TRUE);
						}
					}
				}else if(childNode.getNodeName().equals(VALUE)){
					atom.value = parseValueNode(childNode);
				}else if(childNode.getNodeName().equals(SUBRS)){
					NodeList subrNodes = childNode.getChildNodes();
					Subr lastSubr = null;
					for(int k = 0; k < subrNodes.getLength(); ++k){
						Node subrNode = subrNodes.item(k);
						if(subrNode.getNodeName().equals(REFERENCE)){
							Term subr = parseNode(subrNode);
							if (subr instanceof Subr){
								if (lastSubr == null){
									// The first valid subr becomes the head of the atom's chain.
									// Each later one is appended after lastSubr.
									lastSubr = atom.subr = (Subr)subr;
								} else {
									lastSubr.next = (Subr)subr;
									lastSubr = lastSubr.next;
								}
							} else {
								System.err.println("Invalid subroutine for atomdef(" + atom + "): " + subr);
							}
						} else if (!subrNode.getNodeName().equals(TEXT)){
							System.err.println("Unknown subr node for atomdef(" + atom + "): " + childNode.getNodeName());
						}
					}
				}else if (!childNode.getNodeName().equals(TEXT)) {
					System.err.println("Unknown child node for atomdef(" + atom + "): " + childNode.getNodeName());
				}
			}
			return atom;
		}
		System.err.println("Invalid atom definition node.");
		return null;
	}

	/**
	 * getTextContent returns the comment text with entities already decoded. For any other element
	 * the result is an empty string, with no message.
	 */
	public String parseCommentNode(Node node){
		if(node.getNodeName().equals(COMMENT)){
			return unMapName(node.getTextContent());
		}
		// no error message... this method is for parsing comments where they are OPTIONAL
		return "";
	}

	/**
	 * Every child is parsed, and null results are dropped, which covers whitespace text and
	 * children that failed to parse. The remaining terms go to the Compound constructor in order.
	 * Example: a compound with functor f and children integer 1 and atom a gives a Vector of those
	 * two terms.
	 */
	public Compound parseCompoundNode(Node node){
		if (node.getNodeName().equals(COMPOUND) && node instanceof Element
			&& ((Element)node).hasAttribute(FUNCTOR)){

			// get functor first, then get each term in the pattern
			Atom functor = Atom.intern(unMapName(((Element)node).getAttribute(FUNCTOR)));
			Vector parsedNodes = new Vector();
			NodeList childNodes = node.getChildNodes();
			for(int i = 0; i < childNodes.getLength(); ++i){
				Node childNode = childNodes.item(i);

				// parse this child node to get its term. If errors were encountered, it
				// will be considered to be null.
				Term childTerm = parseNode(childNode);
				if (childTerm != null){
					parsedNodes.add(childTerm);
				}
			}

			return new Compound(functor, parsedNodes);
		}
		System.err.println("Invalid compound node.");
		return null;
	}

	public Domain parseDomainNode(Node node){
		// Fills the Domain created for this ID by declareDomains. If the ID was never declared, or
		// belongs to another kind, nothing is filled and null is returned.
		if (node.getNodeName().equals(DOMAIN) && node instanceof Element && ((Element)node).hasAttribute(ID)){
			long theID;
			try {
				theID = Long.parseLong(((Element)node).getAttribute(ID));
			} catch (NumberFormatException e) {
				idParseError(((Element)node).getAttribute(ID),e);
				return null;
			}

			Term term = lookUpReference(theID);
			if (term instanceof Domain){
				Domain domain = (Domain)term;
				if (((Element)node).hasAttribute(NAME)){
					domain.name = Atom.intern(unMapName(((Element)node).getAttribute(NAME)));
				}

				NodeList childNodes = node.getChildNodes();

				for(int i = 0; i < childNodes.getLength(); ++i){
					Node childNode = childNodes.item(i);

					// Context, topic and failsafe each take the first reference child. A reference
					// that does not resolve to a Script is reported, and the field keeps its
					// previous value.
					if (childNode.getNodeName().equals(CURRENTCONTEXT)){
						// There should only ever be ONE child, which is the reference to
						// the script, or a #text node that needs to be ignored.
						Node scriptNode = null;
						NodeList scriptNodeList = childNode.getChildNodes();
						for (int j=0; scriptNode == null && j < scriptNodeList.getLength(); ++j) {

							// Traverse each child of the current context to look for a script.
							if (scriptNodeList.item(j).getNodeName().equals(REFERENCE)){
								scriptNode = scriptNodeList.item(j);
							}
						}
						if (scriptNode != null) {
							Term script = parseNode(scriptNode);
							if (script instanceof Script){
								domain.currentContext = (Script)script;
							} else {
								System.err.println("Invalid current context for domain: " + script);
							}
						}
					} else if (childNode.getNodeName().equals(CURRENTTOPIC)){
						// There should only ever be ONE child, which is the reference to
						// the script, or a #text node that needs to be ignored.
						Node scriptNode = null;
						NodeList scriptNodeList = childNode.getChildNodes();
						for (int j=0; scriptNode == null && j < scriptNodeList.getLength(); ++j) {

							// Traverse each child of the current topic to look for a script.
							if (scriptNodeList.item(j).getNodeName().equals(REFERENCE)){
								scriptNode = scriptNodeList.item(j);
							}
						}
						if (scriptNode != null) {
							Term script = parseNode(scriptNode);
							if (script instanceof Script){
								domain.currentTopic = (Script)script;
							} else {
								System.err.println("Invalid current topic for domain: " + script);
							}
						}
					} else if (childNode.getNodeName().equals(FAILSAFE)){
						// There should only ever be ONE child, which is the reference to
						// the script, or a #text node that needs to be ignored.
						Node scriptNode = null;
						NodeList scriptNodeList = childNode.getChildNodes();
						for (int j=0; scriptNode == null && j < scriptNodeList.getLength(); ++j) {

							// Traverse each child of the failsafe to look for a script.
							if (scriptNodeList.item(j).getNodeName().equals(REFERENCE)){
								scriptNode = scriptNodeList.item(j);
							}
						}
						if (scriptNode != null) {
							Term script = parseNode(scriptNode);
							if (script instanceof Script){
								domain.failsafe = (Script)script;
							} else {
								System.err.println("Invalid failsafe for domain: " + script);
							}
						}
					} else if (childNode.getNodeName().equals(HISTORY)){

						// collect all the scripts for the list of previous topics.
						// track traversal backwards so order of history is preserved.
						NodeList nodeList = childNode.getChildNodes();
						// Walking backwards and putting each script at the front keeps the file
						// order. Example: references A, B, C are read C, then B, then A, giving
						// A→B→C.
						for( int i2 = nodeList.getLength()-1; i2 >= 0; --i2 ){
							if (nodeList.item(i2).getNodeName().equals(REFERENCE)){
								Node n = nodeList.item(i2);
								Term t = parseReferenceNode(n);
								if (t instanceof Script){
									domain.history = new Domain.TopicList(
										(Script)t, domain.history);
								} else {
									System.err.println("Invalid prev topic for domain: " + t);
								}
							}
						}
					} else if (childNode.getNodeName().equals(TOPICS)){
						// collect all the scripts for the list of topics
						// traverse list backwards in order to preserve the list order when unserialising
						NodeList nodeList = childNode.getChildNodes();
						for( int i3 = nodeList.getLength()-1; i3 >= 0; --i3 ){
							if (nodeList.item(i3).getNodeName().equals(REFERENCE)){
								Node n = nodeList.item(i3);
								Term t = parseReferenceNode(n);
								if (t instanceof Script){
									domain.topics = new Domain.TopicList(
										(Script)t, domain.topics);
								} else {
									System.err.println("Invalid topic for domain: " + t);
								}
							}
						}
					}
				}
				return domain;
			} else {
				System.err.println("ID " + theID + " is not a domain.");
				return null;
			}
		} else {
			System.err.println("Invalid domain node.");
			return null;
		}
	}

	/**
	 * Exprs have no declaration section. Each one is built here and registered under its ID only
	 * after both its specification and its value have been read.
	 */
	public Expr parseExprNode(Node node){
		if (node.getNodeName().equals(EXPR) && node instanceof Element && ((Element)node).hasAttribute(ID)){
			long theID;
			try {
				theID = Long.parseLong(((Element)node).getAttribute(ID));
			} catch (NumberFormatException e) {
				idParseError(((Element)node).getAttribute(ID),e);
				return null;
			}
			Compound spec = null;
			Term value = null;

			NodeList childNodes = node.getChildNodes();
			for(int i = 0; i < childNodes.getLength(); ++i){
				Node childNode = childNodes.item(i);

				if (childNode.getNodeName().equals(SPECIFICATION)){
					// There should only ever be ONE specification child to contain
					// the specification of this statement.
					NodeList childSpecs = childNode.getChildNodes();
					// The first non-text child of the specification is used. If it is not a
					// Compound, it is reported and the following children are tried.
					for (int j=0; (spec == null) && (j < childSpecs.getLength()); ++j) {
						if(!childSpecs.item(j).getNodeName().equals(TEXT)){
							Term specTerm = parseNode(childSpecs.item(j));
							if (specTerm instanceof Compound){
								spec = (Compound)specTerm;
							} else {
								System.err.println("Invalid function spec: " + specTerm);
							}
						}
					}

				} else if (childNode.getNodeName().equals(VALUE)){
					// There should only ever be ONE value child to contain this expr
					value = parseValueNode(childNode);
				} else if (!childNode.getNodeName().equals(TEXT)) {
					System.err.println("Invalid child node of expr: " + childNode.getNodeName());
				}
			}

			if (spec == null || value == null) {
				System.err.println("Invalid expr node.");
				return null;
			} else {
				// The functor's subr field is cleared here. The atom's subr chain is set again
				// from its atomdef, which the writer places after every reference body.
				Expr expr = new Expr(spec.functor.name);
				spec.functor.subr = null;
				expr.specification = spec;
				expr.expr = value;
				// The count matches the writer, which leaves out args[0]. Example: a specification
				// with args of length 3 gives numArgs 2.
				expr.numArgs = spec.args.length - 1;
				expr.next = null;
				putReference(theID, expr);
				return expr;
			}
		}
		System.err.println("Invalid expr node.");
		return null;
	}

	/**
	 * Leading whitespace is skipped. An element with no other children is reported and gives null.
	 * A child that fails to parse becomes Atom._null, so positions in the chain are kept.
	 */
	public ExprList parseExprListNode(Node node){
		if (node.getNodeName().equals(EXPRLIST)) {
			NodeList childNodes = node.getChildNodes();
			// Whitespace text between the entries is not an entry.
			int i = 0;
			while (i < childNodes.getLength() && childNodes.item(i).getNodeName().equals(TEXT)) ++i;
			if (i < childNodes.getLength()) {
				// Get head of list first, and then parse the rest.
				Node childNode = childNodes.item(i++);
				Term term = parseNode(childNode);
				if (term == null) term = Atom._null;

				ExprList head = new ExprList(term);
				ExprList list = head;
				while (i < childNodes.getLength()){
					childNode = childNodes.item(i);
					if (childNode.getNodeName().equals(TEXT)) { ++i; continue; }
					term = parseNode(childNode);
					if (term == null) term = Atom._null;

					list.next = new ExprList(term);
					list = list.next;
					
					// Increment the child count
					++i;
				}
				return head;
			}
		}
		System.err.println("Invalid exprlist node.");
		return null;
	}

	/** Parses a Facets node.
	  */
	public Facets parseFacetsNode(Node node){
		// Check if well-formed
		if(node.getNodeName().equals(FACET) && node instanceof Element && ((Element)node).hasAttribute(NAME)){
			Facets facets = new Facets(Atom.intern(unMapName(((Element)node).getAttribute(NAME))));
			
			NodeList childNodes = node.getChildNodes();

			for(int i = 0; i < childNodes.getLength(); ++i){
				Node childNode = childNodes.item(i);

				// Comment
				if (childNode.getNodeName().equals(COMMENT)){
					facets.comment = parseCommentNode(childNode);
				} else if (childNode.getNodeName().equals(DAEMON)) {
					parseFacetDaemonNode(facets, childNode);
				}
				// Cache
				else if (childNode.getNodeName().equals(CACHE)){
					// "true" maps to 2 and any other value to 1. When the element has no value
					// attribute, the field keeps the default set by the Facets constructor. Among
					// several comment children, the last one wins.
					if (childNode instanceof Element && ((Element)childNode).hasAttribute(VALUE)){
						if (((Element)childNode).getAttribute(VALUE).equals(TRUE)){
							facets.cache = 2;
						} else {
							facets.cache = 1;
						}
						Node commentNode = null;
						NodeList cacheNodes = childNode.getChildNodes();
						for (int j = 0; j < cacheNodes.getLength(); ++j) {
							if (cacheNodes.item(j).getNodeName().equals(COMMENT)){
								commentNode = cacheNodes.item(j);
							}
						}
						if (commentNode != null){
							facets.cache_comment = parseCommentNode(commentNode);
						}
					}
				}
				// Multivalued
				else if (childNode.getNodeName().equals(MULTIVALUED)){
					if (childNode instanceof Element && ((Element)childNode).hasAttribute(VALUE)){
						if (((Element)childNode).getAttribute(VALUE).equals(TRUE)){
							facets.multivalued = 2;
						} else {
							facets.multivalued = 1;
						}
						Node commentNode = null;
						NodeList multivaluedNodes = childNode.getChildNodes();
						for (int j = 0; j < multivaluedNodes.getLength(); ++j) {
							if (multivaluedNodes.item(j).getNodeName().equals(COMMENT)){
								commentNode = multivaluedNodes.item(j);
							}
						}
						if (commentNode != null){
							facets.multivalued_comment = parseCommentNode(commentNode);
						}
					}
				}
			}
			return facets;
			
		} else {
			System.err.println("Invalid facets node.");
			return null;
		}
	}

	/**
	 * Uses the first child that is neither a comment nor whitespace as the term. If no term
	 * parses, nothing is stored and no message is printed. Otherwise the name chooses the field,
	 * and unknown names are reported.
	 */
	public void parseFacetDaemonNode(Facets facets, Node node) {
		if (node.getNodeName().equals(DAEMON) && node instanceof Element && ((Element)node).hasAttribute(NAME)) {
			String name = unMapName(((Element)node).getAttribute(NAME));
			String comment = null;
			Term daemon = null;

			NodeList childNodes = node.getChildNodes();
			for( int i = 0; i < childNodes.getLength(); ++i){
				Node childNode = childNodes.item(i);
				
				if (childNode.getNodeName().equals(COMMENT)){
					comment = parseCommentNode(childNode);
				} else if (daemon == null) {
					daemon = parseNode(childNode);
				}
			}
			
			// Make sure a value exists before putting it to the table
			if (daemon != null){
				
				if (name.equals(Atom._default.name)){
					facets.value = daemon;
					facets.default_comment = comment;
				} else if (name.equals(Atom.range.name)){
					facets.range = daemon;
					facets.range_comment = comment;
				} else if (name.equals(Atom.if_needed.name)){
					facets.if_needed = daemon;
					facets.if_needed_comment = comment;
				} else if (name.equals(Atom.if_new.name)){
					facets.if_new = daemon;
					facets.if_new_comment = comment;
				} else if (name.equals(Atom.if_added.name)){
					facets.if_added = daemon;
					facets.if_added_comment = comment;
				} else if (name.equals(Atom.if_replaced.name)){
					facets.if_replaced = daemon;
					facets.if_replaced_comment = comment;
				} else if (name.equals(Atom.if_removed.name)){
					facets.if_removed = daemon;
					facets.if_removed_comment = comment;
				} else if (name.equals(Atom.if_destroyed.name)){
					facets.if_destroyed = daemon;
					facets.if_destroyed_comment = comment;
				} else if (name.equals(Atom.help.name)){
					facets.help = daemon;
					facets.help_comment = comment;
				} else {
					System.err.println("Unknown daemon for facet: " + name);
				}
			}
			
		} else {
			System.err.println("Invalid daemon node.");
		}
	}

	public FSDouble parseDoubleNode(Node node){
		if(node.getNodeName().equals(DOUBLE) && node instanceof Element){
			String doubleString = "";
			try {
				doubleString = ((Element)node).getAttribute(DVAL);
				// An empty or missing dval is sent to the same failure path as bad text, which
				// reports and returns null.
				if (doubleString.equals("")) {
					throw new NumberFormatException();
				}
				return new FSDouble (Double.parseDouble( doubleString ));
			} catch (NumberFormatException ex) {}
		}
		System.err.println("Invalid double node.");
		return null;
	}

	public FSInteger parseIntegerNode(Node node){
		if(node.getNodeName().equals(INTEGER) && node instanceof Element){
			String intString = "";
			try{
				intString = ((Element)node).getAttribute(IVAL);
				// Uses the same failure path for a missing ival, so an integer element without a
				// value is reported and gives null.
				if (intString.equals("")) {
					throw new NumberFormatException();
				}
				return new FSInteger (Long.parseLong( intString ));
			} catch (NumberFormatException ex) {}
		}
		System.err.println("Invalid integer node.");
		return null;
	}

	public FSList parseListNode(Node node){
		if(node.getNodeName().equals(LIST)){
			NodeList childNodes = node.getChildNodes();
			// Only a self-closing list has no children at all. A list holding just whitespace also
			// ends up as FSList.nil, because every text child is skipped and head is never set.
			if(childNodes.getLength() == 0){
				return FSList.nil;
			}

			// creation of the final thread of terms
			FSList head = FSList.nil;
			FSList thread = FSList.nil;
			for(int i = 0; i < childNodes.getLength(); ++i){
				Node n = childNodes.item(i);
				if (!n.getNodeName().equals(TEXT)) {
					Term otherElement = parseNode(childNodes.item(i));
					// A child that fails to parse becomes Atom._null, so the list keeps its length
					// and positions.
					if (otherElement == null){
						otherElement = Atom._null;
					}
					if (thread == FSList.nil) {
						thread = head = new FSList(otherElement);
					} else {
						thread.next = new FSList(otherElement);
						thread = thread.next;
					}
				}
			}
			return head;
		}
		System.err.println("Invalid list node.");
		return null;
	}

	public FSString parseStringNode(Node node){
		if(node.getNodeName().equals(STRING) && node instanceof Element && ((Element)node).hasAttribute(STR)){
			// The attribute is used as it stands. The parser has already turned mapName's entities
			// back into characters.
			return new FSString( ((Element)node).getAttribute(STR) );
		}
		System.err.println("Invalid string node.");
		return null;
	}

	/** Parses a Generic node.
	  */
	public Generic parseGenericNode(Node node){
		// Fills the Generic that declareGenericFrames created for this ID. Any other kind of term
		// under the ID is reported and gives null.
		if (node.getNodeName().equals(GENERIC) && node instanceof Element && ((Element)node).hasAttribute(ID)){
			long theID;
			try {
				theID = Long.parseLong(((Element)node).getAttribute(ID));
			} catch (NumberFormatException e) {
				idParseError(((Element)node).getAttribute(ID),e);
				return null;
			}

			Term term = lookUpReference(theID);
			if (term instanceof Generic){
				Generic generic = (Generic)term;
				if (((Element)node).hasAttribute(NAME)){
					generic.name = Atom.intern(unMapName(((Element)node).getAttribute(NAME)));
				}
				NodeList childNodes = node.getChildNodes();

				for(int i = 0; i < childNodes.getLength(); ++i){
					Node childNode = childNodes.item(i);

					if (childNode.getNodeName().equals(COMMENT)){
						// comment node
						generic.comment = parseCommentNode(childNode);
					} else if (childNode.getNodeName().equals(PARENTS)){
						// generate the entire list of parents which will substitute for the parents field
						generic.parents = parseParentsNode(childNode);
					} else if (childNode.getNodeName().equals(INSTANCES)){
						// The child "list" is the list of instances of this generic
						Node contents = null;
						NodeList childNodeList = childNode.getChildNodes();
						// This loop has no early stop, so when the wrapper holds several list
						// children the last one is used.
						for (int j=0; j < childNodeList.getLength(); ++j) {
							// Traverse each child to look for list.
							if (childNodeList.item(j).getNodeName().equals(LIST)){
								contents = childNodeList.item(j);
							}
						}
						if (contents != null) {
							generic.instances = parseListNode(contents);
							if (generic.instances == null) {
								generic.instances = FSList.nil;
							}
						}
					} else if (childNode.getNodeName().equals(FACET)){
						Facets facet = parseFacetsNode(childNode);
						if (facet != null) {
							// Facets are stored under their names, so a later facet with the same
							// name replaces an earlier one.
							generic.slots.put( facet.name, facet );
						}
					} else if (!childNode.getNodeName().equals(TEXT)) {
						System.err.println( "Unknown child node in generic: " + childNode.getNodeName());
					}
				}
				return generic;
			} else {
				System.err.println("ID " + theID + " is not a generic.");
				return null;
			}
		} else {
			System.err.println("Invalid generic node.");
			return null;
		}
	}

	/** Parses an Instance node.
	  */
	public Instance parseInstanceNode(Node node){
		if (node.getNodeName().equals(INSTANCE) && node instanceof Element && ((Element)node).hasAttribute(ID)){
			// There should be an ID for this reference. Otherwise, if there is no ID,
			// the functionality to recall the reference cannot be used.
			long theID;
			try {
				theID = Long.parseLong(((Element)node).getAttribute(ID));
			} catch (NumberFormatException e) {
				idParseError(((Element)node).getAttribute(ID),e);
				return null;
			}

			Term term = lookUpReference(theID);
			// A term that is also a Script is refused here, because script bodies are read by
			// parseScriptNode.
			if (term instanceof Instance && !(term instanceof Script)){
				Instance instance = (Instance)term;
				if (((Element)node).hasAttribute(NAME)){
					instance.name = Atom.intern(unMapName(((Element)node).getAttribute(NAME)));
				}
				NodeList childNodes = node.getChildNodes();

				for (int i = 0; i < childNodes.getLength(); ++i){
					Node childNode = childNodes.item(i);

					if (childNode.getNodeName().equals(COMMENT)){
						// comment node
						instance.comment = parseCommentNode(childNode);
					} else if (childNode.getNodeName().equals(PARENTS)) {
						// There is only ONE parent list corresponding to this instance.
						instance.parents = parseParentsNode(childNode);
					} else if (childNode.getNodeName().equals(SLOT)) {
						Slot slot = parseSlotNode(childNode);
						if (slot != null) {
							instance.slots.put( slot.name, slot );
						}
					} else if (!childNode.getNodeName().equals(TEXT)) {
						System.err.println( "Unknown child node in instance: " + childNode.getNodeName());
					}
				}
				return instance;
			} else {
				System.err.println("ID " + theID + " is not an instance.");
				return null;
			}
		} else {
			System.err.println("Invalid instance node.");
			return null;
		}
	}

	/** Will return an FSList of all of the parents.
	  */
	public FSList parseParentsNode(Node node){
		if (node.getNodeName().equals(PARENTS)) {
			NodeList childNodes = node.getChildNodes();
			Node list = null;

			// Determine which of the child(i) nodes is the list of parent nodes.
			for (int i = 0; i < childNodes.getLength(); ++i ) {
				if (childNodes.item(i).getNodeName().equals(LIST)){
					list = childNodes.item(i);
				}
			}

			if (list != null) {
				// parseList will handle the recursive definitions of the atoms.
				FSList parents = parseListNode(list);
				if (parents != null) {
					return parents;
				}
			}
		}
		System.err.println("Invalid parent node.");
		return FSList.nil;
	}

	/**
	 * An element with no children gives an empty Pattern. Otherwise each child's parse result is
	 * appended in order through Pattern.append, and a null result becomes Atom._null.
	 */
	public Pattern parsePatternNode(Node node){
		if(!node.getNodeName().equals(PATTERN)){
			System.err.println("Invalid pattern node.");
			return null;
		}

		NodeList childNodes = node.getChildNodes();
		if(childNodes.getLength() == 0){
			return new Pattern();
		}

		Pattern head = new Pattern();
		for(int i = 0; i < childNodes.getLength(); ++i){

			Term otherElement = parseNode(childNodes.item(i));
			if (otherElement == null){
				otherElement = Atom._null;
			}

			head = head.append(new Pattern( otherElement ));
		}
		return head;
	}

	/**
	 * Only the first of each part is taken, because every branch checks that its field is still
	 * null. A cornerstone must parse to an Atom, and an exception is read from its first rdr
	 * child. The result is null unless both a condition and a conclusion were read.
	 */
	public RDR parseRDRNode(Node node){
		RDR rdr = new RDR();
		if(node.getNodeName().equals(RDR)){
			// get the children
			NodeList childNodes = node.getChildNodes();
			for(int i = 0; i < childNodes.getLength(); ++i){
				Node childNode = childNodes.item(i);

				if (childNode.getNodeName().equals(COMMENT)){
					rdr.comment = parseCommentNode(childNode);
				} else if (rdr.condition == null && childNode.getNodeName().equals(CONDITION)){
					// Get the contents of this condition if this is the first condition encountered
					Node condition = null;
					NodeList conditionChildren = childNode.getChildNodes();
					for (int j = 0; condition == null && (j < conditionChildren.getLength()); ++j) {
						condition = conditionChildren.item(j);
						if (condition.getNodeName().equals(TEXT)) {
							condition = null;
						}
					}
					// Parse the condition from the XML and give it to the rdr's condition.
					if (!(condition == null)) {
						rdr.condition = parseNode(condition);
					}
					
				} else if (rdr.conclusion == null && childNode.getNodeName().equals(CONCLUSION)){
					Node condition = null;
					NodeList conditionChildren = childNode.getChildNodes();
					for (int j = 0; condition == null && (j < conditionChildren.getLength()); ++j) {
						condition = conditionChildren.item(j);
						if (condition.getNodeName().equals(TEXT)) {
							condition = null;
						}
					}
					if (!(condition == null)) {
						rdr.conclusion = parseNode(condition);
					}
					
				} else if (rdr.cornerstoneCase == null && childNode.getNodeName().equals(CORNERSTONE)){
					// cornerstone must be an atom. A cornerstoneCase with a reference tag will result in an error message.
					Node n = null;
					NodeList cnodes = childNode.getChildNodes();
					for (int j = 0; n == null && (j < cnodes.getLength()); ++j) {
						n = cnodes.item(j);
						if (n.getNodeName().equals(TEXT)) {
							n = null;
						}
					}
					if (!(n == null)) {
						Term cornerstone = parseNode(n);
						if (cornerstone instanceof Atom){
							rdr.cornerstoneCase = (Atom)cornerstone;
						} else {
							System.err.println("Invalid cornerstone case: " + cornerstone);
						}
					}
				} else if (rdr.exception == null && childNode.getNodeName().equals(EXCEPT)){
					NodeList cnodes = childNode.getChildNodes();
					Node rdrNode = null;
					for (int j = 0; rdrNode == null && (j < cnodes.getLength()); ++j) {
						if (cnodes.item(j).getNodeName().equals(RDR)){
							rdrNode = cnodes.item(j);
						}
					}
					if (!(rdrNode == null)) {
						rdr.exception = parseRDRNode(rdrNode);
					}
				} else if (rdr.alternative == null && childNode.getNodeName().equals(ALTERNATIVE)){
					NodeList cnodes = childNode.getChildNodes();
					Node rdrNode = null;
					for (int j = 0; rdrNode == null && (j < cnodes.getLength()); ++j) {
						rdrNode = cnodes.item(j);
						if (rdrNode.getNodeName().equals(TEXT)){
							rdrNode = null;
						}
					}
					if (!(rdrNode == null)) {
						rdr.alternative = parseNode(rdrNode);
					}
				}
			}
			if ( rdr.condition != null && rdr.conclusion != null) {
				return rdr;
			}
		}
		// Invalid rdr node... Either not labeled correctly or no condition or no conclusion.
		System.err.println("Invalid rdr node.");
		return null;
	}

	/** Parses a Script node, filling in the script declared under its ID.
	  */
	public Script parseScriptNode(Node node){
		// Fills the Script created by declareScripts for this ID. Any other kind of term under
		// that ID is reported and gives null.
		if (node.getNodeName().equals(SCRIPT) && node instanceof Element && ((Element)node).hasAttribute(ID)){
			// There should be an ID for this reference. Otherwise, if there is no ID,
			// the functionality to recall the reference cannot be used.
			long theID;
			try {
				theID = Long.parseLong(((Element)node).getAttribute(ID));
			} catch (NumberFormatException e) {
				idParseError(((Element)node).getAttribute(ID),e);
				return null;
			}

			Term term = lookUpReference(theID);
			if (term instanceof Script){
				Script script = (Script)term;
				if (((Element)node).hasAttribute(NAME)){
					script.name = Atom.intern(unMapName(((Element)node).getAttribute(NAME)));
				}
				NodeList childNodes = node.getChildNodes();
				for(int i = 0; i < childNodes.getLength(); ++i){
					Node childNode = childNodes.item(i);

					if (childNode.getNodeName().equals(COMMENT)){
						// comment node
						script.comment = parseCommentNode(childNode);
					} else if (childNode.getNodeName().equals(PARENTS)) {
						// There is only ONE parent list corresponding to this script.
						script.parents = parseParentsNode(childNode);
					} else if (childNode.getNodeName().equals(SLOT)) {
						Slot slot = parseSlotNode(childNode);
						if (slot != null) {
							script.slots.put( slot.name, slot );
						}
					} else if (childNode.getNodeName().equals(DOMAIN)) {
						Node domains = null;
						NodeList domainNodes = childNode.getChildNodes();
						for (int j = 0; domains == null && (j < domainNodes.getLength()); ++j) {
							if (domainNodes.item(j).getNodeName().equals(LIST)){
								domains = domainNodes.item(j);
							}
						}
						if (domains != null) {
							script.domains = parseListNode(domains);
							if (script.domains == null) {
								script.domains = FSList.nil;
							}
						}
					} else if (childNode.getNodeName().equals(TRIGGER) || childNode.getNodeName().equals(FAILSAFE)) {
						Node trigger = null;
						NodeList triggerNodes = childNode.getChildNodes();
						for (int j = 0; trigger == null && (j < triggerNodes.getLength()); ++j) {
							trigger = triggerNodes.item(j);
							if (trigger.getNodeName().equals(TEXT)){
								trigger = null;
							}
						}
						if (trigger != null && childNode.getNodeName().equals(FAILSAFE)) {
							script.failsafe = (Atom)parseNode(trigger);
						} else if (trigger != null) {
							script.trigger = parseNode(trigger);
						}
					} else if (childNode.getNodeName().equals(DAEMON)) {
						// Entry and exit actions are read by parseScriptDaemonNode, which chooses
						// the field by the daemon's name.
						parseScriptDaemonNode(script, childNode);
					} else if (childNode.getNodeName().equals(RECOGNISER)) {
						Node recogniser = null;
						NodeList recogniserNodes = childNode.getChildNodes();
						for (int j = 0; recogniser == null && (j < recogniserNodes.getLength()); ++j) {
							recogniser = recogniserNodes.item(j);
							if (recogniser.getNodeName().equals(TEXT)){
								recogniser = null;
							}
						}
						if (recogniser != null) {
							script.recogniser = parseNode(recogniser);
						}
					} else if (!childNode.getNodeName().equals(TEXT)) {
						System.err.println( "Unknown child node in script: " + childNode.getNodeName());
					}
				}
				return script;
			} else {
				System.err.println("ID " + theID + " is not a script.");
				return null;
			}
		} else {
			System.err.println("Invalid script node.");
			return null;
		}
	}

	/**
	 * Quietly ignores an element that is not a named daemon. The first child that parses to a
	 * non-null term is used, so whitespace text is skipped. A daemon with no term leaves the
	 * script unchanged.
	 */
	public void parseScriptDaemonNode(Script script, Node node){
		if (!(node.getNodeName().equals(DAEMON)) || !(node instanceof Element) || !((Element)node).hasAttribute(NAME)){
			return;
		}
		String daemonName = ((Element)node).getAttribute(NAME);
		Term daemon = null;

		NodeList childNodes = node.getChildNodes();
		for (int i = 0; daemon == null && i < childNodes.getLength(); ++i){
			Node childNode = childNodes.item(i);

			// Get the first child that is not a text node
			daemon = parseNode(childNode);
		}

		if (daemon == null)
			return;

		if (daemonName.equals(Atom.on_entry.name)){
			script.onEntry = daemon;
		} else if (daemonName.equals(Atom.on_exit.name)){
			script.onExit = daemon;
		} else {
			System.err.println("Unknown daemon for script: " + daemonName);
		}
	}

	/**
	 * Uses the first list child only. Without one, or when the list fails to parse, the node is
	 * reported and null is returned.
	 */
	public Sequence parseSequenceNode(Node node){
		if(node.getNodeName().equals(SEQUENCE)){
			Node contents = null;
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; contents == null && (i < childNodes.getLength()); ++i) {
				contents = childNodes.item(i);
				// Only one list is used for this, excluding all others.
				if (!contents.getNodeName().equals(LIST)){
					contents = null;
				}
			}

			if (contents != null) {
				FSList list = parseListNode(contents);
				if (list != null) {
					return new Sequence(list);
				}
			}
		}
		System.err.println("Invalid sequence node.");
		return null;
	}

	/**
	 * The first value child is used, and a later one is ignored. The comment is optional, but a
	 * slot with no value is reported and gives null.
	 */
	public Slot parseSlotNode(Node node){
		if (node.getNodeName().equals(SLOT) && node instanceof Element && ((Element)node).hasAttribute(NAME)){
			Atom name = Atom.intern(unMapName(((Element)node).getAttribute(NAME)));
			NodeList childNodes = node.getChildNodes();
			Term value = null;
			String comment = null;
			for (int i = 0; i < childNodes.getLength(); ++i){
				Node childNode = childNodes.item(i);
				if (childNode.getNodeName().equals(COMMENT)){
					comment = parseCommentNode(childNode);
				} else if (value == null && childNode.getNodeName().equals(VALUE)){
					// There is only ONE value corresponding to this slot.
					value = parseValueNode(childNode);
				}
			}

			if (value != null) {
				Slot sl = new Slot(name, value);
				sl.comment = comment;
				return sl;
			}
		}
		System.err.println("Invalid slot node.");
		return null;
	}

	/** Recreates a Subr by reflectively constructing an instance of its serialised class.
	  */
	public Subr parseSubrNode(Node node){
		// All four attributes are required. The class is loaded through Utils.moduleLoader when it
		// is set, and through the system class loader otherwise.
		if(node.getNodeName().equals(SUBR) && node instanceof Element && ((Element)node).hasAttribute(ID) && ((Element)node).hasAttribute(NAME) && ((Element)node).hasAttribute(NUMARGS) && ((Element)node).hasAttribute(CLASS)){
			// get ID of this subr
			long theID;
			try {
				theID = Long.parseLong(((Element)node).getAttribute(ID));
			} catch (NumberFormatException e) {
				idParseError(((Element)node).getAttribute(ID),e);
				return null;
			}

			int numArgs;
			try {
				numArgs = Integer.parseInt(((Element)node).getAttribute(NUMARGS));
			} catch (NumberFormatException e) {
				System.err.println("Invalid format of nArgs for subr: " + ((Element)node).getAttribute(NUMARGS));
				return null;
			}
			String name = unMapName(((Element)node).getAttribute(NAME));
			String theClass = ((Element)node).getAttribute(CLASS);

			// The class must be on the application class path, or come from a module loaded from a path.
			ClassLoader loader = Utils.moduleLoader != null ? Utils.moduleLoader : ClassLoader.getSystemClassLoader();
			Class c = null;
			try {
				c = loader.loadClass(theClass);
			} catch (ClassNotFoundException e) {
				System.err.println(name + ": Class " + theClass + " not found in system.");
				return null;
			}
			// never construct classes that are not subrs
			if (!Subr.class.isAssignableFrom(c)) {
				System.err.println(name + ": Class " + theClass + " does not extend Subr.");
				return null;
			}
			Constructor constructor = null;
			try {
				// create the structured String and int: (String s, int numArgs)
				Class[] argStructure;
				// A numargs of -1 selects a one-argument (String) constructor. Any other value
				// selects (String, int). Example: numargs="2" calls the constructor with the name
				// and 2.
				if (numArgs == -1){
					argStructure = new Class[1];
				} else {
					argStructure = new Class[2];
					argStructure[1] = Integer.TYPE;
				}
				argStructure[0] = String.class;

				constructor = c.getDeclaredConstructor(argStructure);
				// An anonymous subclass's constructor is package-private, and a module's package is
				// another package to this class.
				constructor.setAccessible(true);
			} catch (Exception ex) {
				System.err.println(name + ": Unable to get constructor for class " + theClass + ".\n" + ex.getMessage());
				Constructor[] cons = c.getDeclaredConstructors();
				System.err.println("Found " + cons.length + " constructors: " );
				for (int i = 0; i < cons.length; ++i){
					System.err.println("\t" + cons[i]);
				}
				return null;
			}
			Object obj = null;
			try {
				Object[] constructorParams;
				if (numArgs == -1){
					constructorParams = new Object[1];
				} else {
					constructorParams = new Object[2];
					constructorParams[1] = new Integer(numArgs);
				}
				constructorParams[0] = name;
				obj = constructor.newInstance(constructorParams);

			} catch (Exception ex) {
				System.err.println(name + ": Unable construct instance for class " + theClass + ".\n" + ex.getMessage());
				return null;
			}

			Subr theSubr;
			// After construction, numArgs is set, next is cleared and the functor's subr is
			// cleared. The atomdef rebuilds the chain later, and the subr is then registered under
			// its ID.
			if (obj instanceof Subr) {
				theSubr = (Subr)obj;
				((Subr)obj).numArgs = numArgs;
				((Subr)obj).next = null;
				((Subr)obj).functor.subr = null;
				putReference(theID, (Subr)obj);
			} else {
				System.err.println(name + ": Class " + theClass + " does not extend Subr.");
				return null;
			}

			return theSubr;
		}
		System.err.println("Invalid subr node.");
		return null;
	}

	/**
	 * Returns the parse of the first non-text child. An empty value element is reported and gives
	 * null.
	 */
	public Term parseValueNode(Node node){
		if(node.getNodeName().equals(VALUE)){
			Node contents = null;
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; contents == null && (i < childNodes.getLength()); ++i) {
				contents = childNodes.item(i);
				// Skip text nodes; the first other child is the value.
				if (contents.getNodeName().equals(TEXT)){
					contents = null;
				}
			}

			if (contents != null) {
				return parseNode( contents );
			}
		}
		System.err.println("Invalid value node.");
		return null;
	}

	/** Parses a variable from its name and offset.
	  */
	public Variable parseVariableNode(Node node){
		// Name and offset are both required. A missing or non-integer offset is reported and gives
		// null, and Variable.unserialise builds the variable from the interned name.
		if(node.getNodeName().equals(VARIABLE) && node instanceof Element){
			String name = unMapName(((Element)node).getAttribute(NAME));
			String offs = ((Element)node).getAttribute(OFFSET);
			if (name.equals("") || offs.equals("")) {
				System.err.println("Invalid variable node.");
				return null;
			}
			
			// Try to attach the offset.
			try {
				return Variable.unserialise(Atom.intern(name),Integer.parseInt(offs));
			} catch (NumberFormatException e){
				System.err.println("Invalid variable node.");
				return null;
			}
				

		}
		System.err.println("Invalid variable node.");
		return null;
	}

	/**
	 * Resolves the id through the references table, so the term returned is the one created or
	 * registered earlier in the file. A missing or bad id is reported and gives null.
	 */
	public Term parseReferenceNode(Node node){
		if(node.getNodeName().equals(REFERENCE) || node instanceof Element){
			String refID = ((Element)node).getAttribute(ID);
			if (!refID.equals("")) {
				try {
					return lookUpReference(Long.parseLong(refID));	
				} catch (NumberFormatException ex) {
					idParseError(refID,ex);
				}
			}
		}
		System.err.println("Invalid reference node.");
		return null;
	}

	/**
	 * Reports an ID that could not be parsed. The callers then skip the declaration or return
	 * null.
	 */
	public void idParseError(String id, NumberFormatException ex){
		System.err.println("Unable to parse reference ID " + id + ".");
	}
}
