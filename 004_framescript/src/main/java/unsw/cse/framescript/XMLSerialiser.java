/*
 * Writes the whole FrameScript state to an XML file and reads it back into the running system.
 * serialiseTo writes the atoms in the symbol table first. Each large term they reach gets a
 * numeric id from serialiseReference, and serialiseReferences then writes those terms' bodies,
 * pass after pass, until no new ids appear. The file is laid out as declarations, static settings,
 * referred bodies, then atoms. unserialiseFrom parses the file with DOM and turns each declared id
 * into an empty object held in references. parseNode then fills those objects and rebuilds the
 * other terms, so a reference can resolve before its body appears.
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

/**
 * Keeps per-call state in instance fields, so one instance handles one save or load at a time;
 * both entry points are synchronized on the instance so calls on it cannot interleave.
 */
public class XMLSerialiser implements Serialiser {
    /**
     * Character-to-entity pairs used by mapName. "&" must stay first so that the "&"
     * inside entities added by later pairs is not escaped again; for example "a<b" becomes
     * "a&lt;b", not "a&amp;lt;b".
     */
    String[][] nameMap = new String[][]{
	    {"&", "&amp;"},
	    {"<", "&lt;"},
	    {">", "&gt;"},
	    {"'", "&apos;"},
	    {"\"", "&quot;"}
    };

    /**
     * Tag and attribute names shared by the writer and the reader; changing one changes the file
     * format, and files written with the old name would no longer load.
     */
    public static final String ALTERNATIVE = "alternative";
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
    public static final String FALSE = "false";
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
    /**
     * The DOM node name of a text node; comparing against it lets the reader pass over the
     * whitespace that the writer's newlines and tabs leave between elements.
     */
    public static final String TEXT = "#text";
    public static final String TOPICS = "topics";
    public static final String TRACE = "trace";
    public static final String TRIGGER = "trigger";
    public static final String TRUE = "true";
    public static final String USEFULLMATCH = "usefullmatch";
    public static final String VALUE = "value";
    public static final String VARIABLE = "variable";
    public static final String VERBOSE = "verbose";

    /*
     * Large terms (generics, instances, scripts, domains, exprs and subrs)
     * are written out once with a numeric id; everywhere else they appear
     * as a <reference id="number" /> tag pointing at that id.
     */
    private Hashtable referenceIDs;
    /**
     * Reading side: maps each id, as a Long, to its term; rebuilt by every unserialiseFrom call,
     * holding the declared empty objects first and then subrs and exprs as they are parsed.
     */
    private Hashtable references;
    /**
     * Next id to hand out while writing; serialiseTo resets it to 1, and it only grows, so every
     * id handed out later in a run is larger than any handed out earlier.
     */
    private long nextReferenceID = 1;
    /**
     * Ids whose bodies serialiseReferences has written, in the order written.
     */
    Vector serialisedIDs;
    /**
     * domainIDs, genericIDs, instanceIDs and scriptIDs are filled by the typed serialise methods
     * as each body is written, and subrIDs by the subr and expr writers; declareReferences reads
     * them, so it must run after serialiseReferences.
     */
    Vector domainIDs, exprIDs, genericIDs, instanceIDs, scriptIDs, subrIDs;

    /**
     * Builds the whole document in memory before opening the file. The parts are built in
     * dependency order but prepended, so the file reads declarations, statics, referred bodies,
     * then atoms. Atoms are built first because writing them hands out the first ids. Declarations
     * are built last because their id lists fill only while referred bodies are written. An
     * IOException from opening the file propagates to the caller.
     */
    public synchronized void serialiseTo( String filename ) throws IOException {
	// Ids are per file: clearing the map means every term gets a fresh id on each save, counting
	// from 1.
	referenceIDs = new Hashtable();
	nextReferenceID = 1;
		
	String xml = serialiseAtoms(1);
	// Referred bodies precede the atoms, so when reading, the subrs each atomdef names are already
	// registered by the time the atomdef is parsed.
	xml = new StringBuffer()
		.append( serialiseReferences(1) )
		.append( xml )
		.toString();
	xml = new StringBuffer()
		.append( serialiseStatics(1) )
		.append( xml )
		.toString();
	// Declarations go first so that the reader creates the empty objects before any body or
	// reference to them is parsed.
	xml = new StringBuffer()
		.append( declareReferences(1) )
		.append( xml )
		.toString();
	xml = new StringBuffer()
		.append( "<" ).append( FRAMESCRIPT ).append( " >\n" )
		.append( xml )
		.append( "</" ).append( FRAMESCRIPT ).append( ">" )
		.toString();

	/* Try to create the file writer. */
	PrintWriter outputWriter = new PrintWriter(new FileWriter(filename));
		
	/* Write out the string. */
	outputWriter.println(xml);
		
	/* Flush and close the writer. */
	outputWriter.flush();
	outputWriter.close();
    }
	
    /**
     * Escapes the five XML special characters for use in attribute values and comment text; for
     * example say "hi" becomes say &quot;hi&quot;. A null name becomes the text null through the
     * string concatenation.
     */
    String mapName(String name) {
	name = "" + name;
	for( int i = 0; i < nameMap.length; i++ ) {
	    name = name.replace( nameMap[i][0], nameMap[i][1] );
	}
	return name;
    }

    /**
     * The XML parser has already turned the entities that mapName wrote back into their
     * characters, so the text is kept as it is: decoding it again would alter text that itself
     * holds an entity, such as "&lt;".
     */
    String unMapName(String name) {
	return "" + name;
    }
	
    /**
     * Gathers every atom in Atom.SymTable into an FSList, sorts it with Utils.sortAtomList, drops
     * Atom._null and writes each atom at level 1. An atom with no operator, value or subrs still
     * produces a short atomdef, so every interned name is recreated on loading.
     */
    String serialiseAtoms( int level ) {
	/* Construct a list of all the atoms in the system. */
	FSList atoms = FSList.nil;
			
	Enumeration en = Atom.SymTable.keys();
	while (en.hasMoreElements()) {
	    // Prepending builds the list in reverse enumeration order; the sort that follows decides
	    // the final order.
	    atoms = new FSList(((Atom)Atom.SymTable.get(en.nextElement())), atoms);
	}
	/* Sort the list. */
	Utils.sortAtomList(atoms);
	/* Remove the Atom _null from the list. */
	atoms = atoms.without( Atom._null );
	/* Serialise them. */
	String xml = "";
	while (atoms != FSList.nil) {
	    xml += serialiseAtom(((Atom)atoms.first), 1);
	    atoms = atoms.next;
	}
	return xml;
    }

    /**
     * Writes comment text as escaped element content; no indentation is added before the element.
     */
    String serialiseComment( String comment, int level ) {
	return new StringBuffer()
		.append( "<" ).append( COMMENT ).append( " >" )
		.append( mapName( comment ) )
		.append( "</" ).append( COMMENT ).append( ">" ).append( "\n" )
		.toString();
    }

    /**
     * Writes an atomdef for one interned atom. It uses a short self-closed form when the atom has
     * no operator settings, value or subrs. Otherwise it writes an operator element with the
     * nonzero settings, a value element, and a subrs element of references. Subrs are written as
     * references, so their ids are handed out here and their bodies are written later by
     * serialiseReferences. Atom._null gives an empty string.
     */
    String serialiseAtom(Atom in, int level) {
	if (in == Atom._null) return "";

	/* Construct the opening tag. */
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( ATOMDEF )
		.append( " " ).append( NAME ).append( "=\"" )
		.append( mapName("" + in.name) )
		.append( "\"" )
		.toString();
	/* Check to see whether or not this is a short form. */
	if( in.prefix == 0 && in.infix == 0 && in.postfix == 0
		&& !in.right && in.value == null && in.subr == null ) {
	    /* Close the tag. */
	    xml = new StringBuffer()
		    .append( xml ).append( " />" ).append( "\n" )
		    .toString();
	    return xml;
	}
	else {
	    /* Close the opening tag. */
	    xml = new StringBuffer()
		    .append( xml ).append( ">" ).append( "\n" )
		    .toString();
	}

	// Only nonzero priorities and a true right flag are written; parseAtomDefNode resets all of
	// them to 0 and false first, so an omitted attribute comes back as that default.
	if( in.prefix != 0 || in.infix != 0 || in.postfix != 0
		|| in.right ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( OPERATOR )
		    .append( " " ).toString();
	    if( in.prefix != 0 ) {
		xml = new StringBuffer()
			.append( xml )
			.append( PREFIX ).append( "=\"" ).append( in.prefix ).append( "\" " )
			.toString();
	    }
	    if( in.infix != 0 ) {
		xml = new StringBuffer()
			.append( xml )
			.append( INFIX ).append( "=\"" ).append( in.infix ).append( "\" " )
			.toString();
	    }
	    if( in.postfix != 0 ) {
		xml = new StringBuffer()
			.append( xml )
			.append( POSTFIX ).append( "=\"" ).append( in.postfix ).append( "\" " )
			.toString();
	    }
	    if( in.right ) {
		xml = new StringBuffer()
			.append( xml )
			.append( RIGHT ).append( "=\"" ).append( TRUE ).append( "\" " )
			.toString();
	    }
	    xml = new StringBuffer()
		    .append( xml )
		    .append( " />" ).append( "\n" )
		    .toString();
	}

	if( in.value != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( VALUE )
		    .append( " >" ).append( "\n" )
		    
		    .append( serialise( in.value, level+2 ) )
		    
		    .append( indent(level+1) ).append( "</" ).append( VALUE )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if( in.subr != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( SUBRS )
		    .append( " >" ).append( "\n" )
		    .toString();
	    Subr subr = in.subr;
	    // Walks the atom's subr chain through next; parseAtomDefNode relinks the references in the
	    // same order.
	    while( subr != null ) {
		xml = new StringBuffer()
			.append( xml )
			.append( serialiseReference( subr, level + 2 ) )
			.toString();
		subr = subr.next;	
	    }
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "</" ).append( SUBRS )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	/* Construct the closing tag. */
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "</" ).append( ATOMDEF )
		.append( ">" ).append( "\n" )
		.toString();
	return xml;
    }

    /**
     * Writes the body of every term that has an id, repeating passes until a pass finds no id
     * above the last one written. Subr bodies are gathered separately and placed before all other
     * bodies. Subrs are not listed in the declarations, so the reader registers each one only when
     * its subr element is parsed. Also resets the per-kind id vectors that declareReferences
     * reads.
     */
    private String serialiseReferences(int level) {
	/* Check to see if there are any references. */
	int changed = 1;
	// Highest id written so far; -1 lets the first pass take every id, since ids start at 1.
	long past = -1;
	String xml = "", subrs = "";
	serialisedIDs = new Vector();
	domainIDs = new Vector();
	genericIDs = new Vector();
	instanceIDs = new Vector();
	scriptIDs = new Vector();
	subrIDs = new Vector();
	// changed is set to 1 whenever a pass writes something, and that forces another pass to pick up
	// references added meanwhile.
	while ( changed == 1 ) {
	    /* Repeat while serialising adds new references. */
	    changed = 0;
	    /* Collect the references newer than the last one serialised, ordered by id. */
	    IDList list = null;
	    // A full scan each pass: ids handed out since the last pass are all larger than past,
	    // because nextReferenceID only grows. Example: pass one writes ids 1 and 2, and writing 2
	    // hands out id 3; pass two finds only 3; pass three finds nothing and the loop ends.
	    Enumeration en = referenceIDs.keys();
	    while (en.hasMoreElements()) {
		Term ref = (Term)en.nextElement();
		Long id = (Long)referenceIDs.get(ref);
		if (id > past) {
		    // IDList keeps its entries sorted by id, so within a pass bodies are written in
		    // ascending id order whatever order the Hashtable enumerates them in.
		    if (list == null) {
			list = new IDList( id, ref );
		    }
		    else {
			list.add( id, ref );
		    }
		}
	    }
	    /* Print them one by one. */
	    for( IDList node = list; node != null; node = node.next ) {
		changed = 1;
		if( node.term instanceof Subr ) {
		    subrs = new StringBuffer()
			    .append( subrs )
			    .append( serialiseReferredTerm( node.term, node.id, level ) )
			    .toString();
		}
		else {
		    xml = new StringBuffer()
			    .append( xml )
			    .append( serialiseReferredTerm( node.term, node.id, level ) )
			    .toString();
		}
		serialisedIDs.add( new Long( node.id ) );
		// Entries arrive in ascending order, so past ends each pass at the largest id written in
		// it.
		past = node.id;
	    }
	}
	return new StringBuffer()
                .append( subrs )
                .append( xml )
                .toString();
    }

    /**
     * Writes one section per kind, in the order generics, instances, scripts, domains, each
     * listing bare reference elements with the ids collected while bodies were written. A kind
     * with no ids writes nothing. On reading, each listed id becomes an empty object of that kind,
     * so a reference met before the body still resolves to the object the body later fills. Subr
     * and expr ids are not listed here.
     */
    public String declareReferences(int level) {
	String xml = "";

	if (genericIDs.size() > 0) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(1) ).append( "<" ).append( GENERICS )
		    .append( " >" ).append( "\n" )
		    .toString();
	    for (int i = 0; i < genericIDs.size(); i++) {
		Long id = (Long)genericIDs.get(i);
		xml = new StringBuffer()
			.append( xml )
			.append( indent(2) )
			.append( "<" ).append( REFERENCE ).append( " " )
			.append( ID ).append( "=\"" ).append( id.longValue() ).append( "\" />" ).append( "\n" )
			.toString();
	    }
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(1) ).append( "</" ).append( GENERICS )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if (instanceIDs.size() > 0) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(1) ).append( "<" ).append( INSTANCES )
		    .append( " >" ).append( "\n" )
		    .toString();
	    for (int i = 0; i < instanceIDs.size(); i++) {
		Long id = (Long)instanceIDs.get(i);
		xml = new StringBuffer()
			.append( xml )
			.append( indent(2) )
			.append( "<" ).append( REFERENCE ).append( " " )
			.append( ID ).append( "=\"" ).append( id.longValue() ).append( "\" />" ).append( "\n" )
			.toString();
	    }
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(1) ).append( "</" ).append( INSTANCES )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if (scriptIDs.size() > 0) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(1) ).append( "<" ).append( SCRIPTS )
		    .append( " >" ).append( "\n" )
		    .toString();
	    for (int i = 0; i < scriptIDs.size(); i++) {
		Long id = (Long)scriptIDs.get(i);
		xml = new StringBuffer()
			.append( xml )
			.append( indent(2) )
			.append( "<" ).append( REFERENCE ).append( " " )
			.append( ID ).append( "=\"" ).append( id.longValue() ).append( "\" />" ).append( "\n" )
			.toString();
	    }
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(1) ).append( "</" ).append( SCRIPTS )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if( domainIDs.size() > 0 ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(1) ).append( "<" ).append( DOMAINS )
		    .append( " >" ).append( "\n" )
		    .toString();
	    for (int i = 0; i < domainIDs.size(); i++) {
		Long id = (Long)domainIDs.get(i);
		xml = new StringBuffer()
			.append( xml )
			.append( indent(2) )
			.append( "<" ).append( REFERENCE ).append( " " )
			.append( ID ).append( "=\"" ).append( id.longValue() ).append( "\" />" ).append( "\n" )
			.toString();
	    }
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(1) ).append( "</" ).append( DOMAINS )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	return xml;
    }
	
    /**
     * Writes the common variables list and the three global flags trace, verbose and useFullMatch
     * as true or false attributes; unserialiseFrom restores them, setting a flag false when its
     * value attribute is absent.
     */
    public String serialiseStatics(int level) {
	String xml = "";
	xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( COMMONVARIABLES )
		.append( " >" ).append( "\n" )
		.append( serialise( Variable.commonVariables, 2 ) )
		.append( indent(level) ).append( "</" ).append( COMMONVARIABLES )
		.append( ">" ).append( "\n" )
		.toString();
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "<" ).append( TRACE )
		.append( " " ).append( VALUE ).append( "=\"" )
		.append( FrameScript.trace ? TRUE : FALSE )
		.append( "\" />" ).append( "\n" )
		.toString();
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "<" ).append( VERBOSE )
		.append( " " ).append( VALUE ).append( "=\"" )
		.append( FrameScript.verbose ? TRUE : FALSE )
		.append( "\" />" ).append( "\n" )
		.toString();
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "<" ).append( USEFULLMATCH )
		.append( " " ).append( VALUE ).append( "=\"" )
		.append( Script.useFullMatch ? TRUE : FALSE )
		.append( "\" />" ).append( "\n" )
		.toString();
		
	return xml;
    }
	
    /**
     * One tab per level; zero or a negative level gives an empty string.
     */
    public String indent(int level) {
	String in = "";
	while (level > 0) {
	    in += "\t";
	    level--;
	}
	return in;
    }

    /**
     * Picks the body writer for a term that has an id, by runtime type. The tests run in this
     * order, so a term matching more than one type is written by the first match. A type not
     * listed prints a message and gives an empty string.
     */
    public String serialiseReferredTerm( Term in, long id, int level ) {
	String xml = "";
	if( in instanceof Domain ) {
	    xml = serialise( (Domain)in, id, level );
	}
	else if( in instanceof Script ) {
	    xml = serialise( (Script)in, id, level );
	}
	else if( in instanceof Instance ) {
	    xml = serialise( (Instance)in, id, level );
	}
	else if( in instanceof Generic ) {
	    xml = serialise( (Generic)in, id, level );
	}
	else if( in instanceof Expr ) {
	    xml = serialise( (Expr)in, id, level );
	}
	else if( in instanceof Subr ) {
	    xml = serialise( (Subr)in, id, level );
	}
	else {
	    System.err.println("Unknown serialisation for type: " + in.getClass().getName());
	}
		
	return xml;
    }
	
    /**
     * Writes a value term inline by its runtime type. A term matching none of the listed types is
     * written as a reference element instead. That hands out an id if the term has none, so
     * serialiseReferences picks up its body.
     */
    public String serialise( Term in, int level ) {
	String xml = "";
	if ( in instanceof Alternatives ) {
	    xml = serialise( (Alternatives)in, level );
	}
	else if ( in instanceof Atom ) {
	    xml = serialise( (Atom)in, level );
	}
	else if( in instanceof Compound ) {
	    xml = serialise( (Compound)in, level );
	}
	else if ( in instanceof ExprList ) {
	    xml = serialise( (ExprList)in, level );
	}
	else if ( in instanceof FSDouble ) {
	    xml = serialise( (FSDouble)in, level );
	}
	else if ( in instanceof FSInteger ) {
	    xml = serialise( (FSInteger)in, level );
	}
	else if ( in instanceof FSList ) {
	    xml = serialise( (FSList)in, level );
	}
	else if ( in instanceof FSString ) {
	    xml = serialise( (FSString)in, level );
	}
	else if ( in instanceof Pattern ) {
	    xml = serialise( (Pattern)in, level );
	}
	else if( in instanceof RDR ) {
	    xml = serialise( (RDR)in, level );
	}
	else if ( in instanceof Sequence ) {
	    xml = serialise( (Sequence)in, level );
	}
	else if ( in instanceof Variable ) {
	    xml = serialise( (Variable)in, level );
	}
	else {
	    /* Assume its a reference. */
	    xml = serialiseReference( in, level );
	}
	return xml;
    }

    /**
     * Wraps the alternatives list; parseAlternativesNode takes the first list child back, and the
     * extra newline before the closing tag only adds whitespace text, which the reader passes
     * over.
     */
    private String serialise( Alternatives in, int level ) {
	return new StringBuffer()
                .append( indent(level) ).append( "<" ).append( ALTERNATIVES )
                .append( " >" ).append( "\n" )
                .append( serialise( in.alts, level + 1 ))
                .append( "\n" ).append( indent( level ) )
                .append( "</" ).append( ALTERNATIVES )
                .append( ">" ).append( "\n" )
                .toString();
    }

    /**
     * Atom._null is written as its own null element, which parseNode maps straight back to
     * Atom._null instead of interning a name.
     */
    private String serialise( Atom in, int level ) {
	if( in == Atom._null ) {
            return new StringBuffer()
                    .append( indent(level) ).append( "<" )
                    .append( NULL )
                    .append( "/>" ).append( "\n" )
                    .toString();
	}
	else {
	    return new StringBuffer()
		    .append( indent(level) ).append( "<" ).append( ATOM )
		    .append( " " ).append( NAME ).append( "=\"" )
		    .append( mapName("" + in.name) )
		    .append( "\" />" ).append( "\n" )
		    .toString();
	}
    }

    /**
     * Writes the functor name as an attribute and the entries of args from index 1 on as children;
     * index 0 is not written. With args.length 1 there are no children and the element closes
     * itself; args of length 3 gives two child elements.
     */
    private String serialise( Compound in, int level ) {
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( COMPOUND )
		.append( " " ).append( FUNCTOR ).append( "=\"" )
		.append( mapName(in.functor.name) )
		.append( "\" " ).toString();
	if( in.args.length == 1 ) {
	    return new StringBuffer()
		    .append( xml )
		    .append( "/>" ).append( "\n" )
		    .toString();
	}
	else {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( ">" ).append( "\n" )
		    .toString();
	    for( int i = 1; i < in.args.length; i++ ) {
		xml = new StringBuffer()
			.append( xml )
			.append( serialise( in.args[i], level + 1 ) )
			.toString();
	    }
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level) ).append( "</" ).append( COMPOUND )
		    .append( ">" ).append( "\n" )
		    .toString();
	    return xml;
	}
    }

    /**
     * Walks the whole chain through next; parseExprListNode rebuilds every entry.
     */
    private String serialise( ExprList in, int level ) {
	String xml = new StringBuffer()
		.append( indent(level+1) ).append( "<" ).append( EXPRLIST )
		.append( " >" ).append( "\n" )
		.toString();
	while( in != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialise( in.first, level + 1 ) )
		    .toString();
	    in = in.next;
	}
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "</" ).append( EXPRLIST )
		.append( ">" ).append( "\n" )
		.toString();
	return xml;
    }

    /**
     * dVal is written in Java's default text form for a double, which Double.parseDouble reads
     * back in parseDoubleNode.
     */
    private String serialise( FSDouble in, int level ) {
	return new StringBuffer()
		.append( indent(level) ).append( "<" ).append( DOUBLE )
		.append( " " ).append( DVAL ).append( "=\"" ).append( in.dVal ).append( "\" />" ).append( "\n" )
		.toString();
    }

    /**
     * iVal is read back with Long.parseLong in parseIntegerNode.
     */
    private String serialise( FSInteger in, int level ) {
	return new StringBuffer()
		.append( indent(level) ).append( "<" ).append( INTEGER )
		.append( " " ).append( IVAL ).append( "=\"" ).append( in.iVal ).append( "\" />" ).append( "\n" )
		.toString();
    }

    /**
     * Walks until the FSList.nil sentinel, so an empty list gives an element with no children,
     * which parseListNode reads back as FSList.nil.
     */
    private String serialise( FSList in, int level ) {
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( LIST )
		.append( " >" ).append( "\n" )
		.toString();
	while( in != FSList.nil ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialise( in.first, level + 1 ) )
		    .toString();
	    in = in.next;
	}
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "</" ).append( LIST )
		.append( ">" ).append( "\n" )
		.toString();
	return xml;
    }

    /**
     * The string is escaped here, and parseStringNode takes the attribute as the parser hands it
     * over, already unescaped.
     */
    private String serialise( FSString in, int level ) {
	return new StringBuffer()
		.append( indent(level) ).append( "<" ).append( STRING )
		.append( " " ).append( STR ).append( "=\"" ).append( mapName( in.str ) ).append( "\" />" ).append( "\n" )
		.toString();
    }

    /**
     * A pattern whose first is null is written as an empty element; otherwise the first of each
     * node along the next chain becomes one child, and parsePatternNode appends one node per
     * child.
     */
    private String serialise( Pattern in, int level ) {
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( PATTERN )
		.append( " " ).toString();
	if( in.first == null ) {
	    return new StringBuffer()
		    .append( xml )
		    .append( "/>" ).append( "\n" )
		    .toString();
	}
	else {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( ">" ).append( "\n" )
		    .toString();
	    while( in != null ) {
		xml = new StringBuffer()
			.append( xml )
			.append( serialise( in.first, level + 1 ) )
			.toString();
		in = in.next;
	    }
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level) ).append( "</" ).append( PATTERN )
		    .append( ">" ).append( "\n" )
		    .toString();
	    return xml;
	}
    }

    /**
     * Writes each non-null part of a rule in its own wrapper element. exception and alternative go
     * through serialise(Term), which reaches this method again for a nested rule. parseRDRNode
     * requires condition and conclusion and gives null without them.
     */
    private String serialise( RDR in, int level ) {
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( RDR )
		.append( " >" ).append( "\n" )
		.toString();

	if( in.comment != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseComment( in.comment, level + 1 ) )
		    .toString();
	}

	if( in.condition != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent( level + 1 ) ).append( "<" )
		    .append( CONDITION ).append( " >" )
		    .append( "\n" )
		    
		    .append( serialise( in.condition, level + 2 ) )
		    
		    .append( indent( level + 1 ) ).append( "</" )
		    .append( CONDITION ).append( ">" )
		    .append( "\n" )
		    .toString();
	}
	if( in.conclusion != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent( level + 1 ) ).append( "<" )
		    .append( CONCLUSION ).append( " >" )
		    .append( "\n" )
		    
		    .append( serialise( in.conclusion, level + 2 ) )
		    
		    .append( indent( level + 1 ) ).append( "</" )
		    .append( CONCLUSION ).append( ">" )
		    .append( "\n" )
		    .toString();
	}
	if( in.cornerstoneCase != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent( level + 1 ) ).append( "<" )
		    .append( CORNERSTONE ).append( " >" )
		    .append( "\n" )
		    
		    .append( serialise( in.cornerstoneCase, level + 2 ) )
		    
		    .append( indent( level + 1 ) ).append( "</" )
		    .append( CORNERSTONE ).append( ">" )
		    .append( "\n" )
		    .toString();
	}
	if( in.exception != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent( level + 1 ) ).append( "<" )
		    .append( EXCEPT ).append( " >" )
		    .append( "\n" )
		    
		    .append( serialise( in.exception, level + 2 ) )
		    
		    .append( indent( level + 1 ) ).append( "</" )
		    .append( EXCEPT ).append( ">" )
		    .append( "\n" )
		    .toString();
	}
	if( in.alternative != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent( level + 1 ) ).append( "<" )
		    .append( ALTERNATIVE ).append( " >" )
		    .append( "\n" )
		    
		    .append( serialise( in.alternative, level + 2 ) )
		    
		    .append( indent( level + 1 ) ).append( "</" )
		    .append( ALTERNATIVE ).append( ">" )
		    .append( "\n" )
		    .toString();
	}

	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "</" ).append( RDR ).append( ">" ).append( "\n" )
		.toString();
	return xml;
    }

    /**
     * Same layout as the alternatives writer under the sequence tag; parseSequenceNode takes the
     * first list child back.
     */
    private String serialise( Sequence in, int level ) {
	return new StringBuffer()
		.append( indent(level) ).append( "<" ).append( SEQUENCE )
		.append( " >" ).append( "\n" )
		.append( serialise( in.alts, level + 1 ))
		.append( "\n" ).append( indent( level ) ).append( "</" ).append( SEQUENCE )
		.append( ">" ).append( "\n" )
		.toString();
    }

    /**
     * Writes the variable's name and its numeric offset; parseVariableNode rejects the element if
     * either is empty or the offset is not an int.
     */
    private String serialise( Variable in, int level ) {
	return new StringBuffer()
		.append( indent(level) ).append( "<" ).append( VARIABLE )
		.append( " " ).append( NAME ).append( "=\"" )
		.append( mapName( in.name.name ) )
		.append( "\" " ).append( OFFSET ).append( "=\"" )
		.append( in.offset )
		.append( "\" />" ).append( "\n" )
		.toString();
    }

    /**
     * Writes a subr as attributes only: id, name, argument count and runtime class name.
     * parseSubrNode loads that class by name and calls its (String) or (String, int) constructor,
     * so the class must stay loadable under the same name. The id is recorded in subrIDs.
     */
    String serialise( Subr in, long id, int level ) {
	subrIDs.add( new Long( id ) );
	return new StringBuffer()
		.append( indent(level) ).append( "<" ).append( SUBR )
		.append( " " ).append( ID ).append( "=\"" ).append( id ).append( "\" " )
		.append( NAME ).append( "=\"" ).append( mapName( in.functor.name ) ).append( "\" " )
		.append( NUMARGS ).append( "=\"" ).append( in.numArgs ).append( "\" " )
		.append( CLASS ).append( "=\"" ).append( in.getClass().getName() ).append( "\" />" ).append( "\n" )
		.toString();
    }

    /**
     * Writes an expr's specification and expression as children of an element carrying its id, and
     * records the id in subrIDs. parseExprNode registers the id only once the element is parsed,
     * so references to it must come later in the file.
     */
    String serialise( Expr in, long id, int level ) {
	subrIDs.add( new Long( id ) );
	return new StringBuffer()
		.append( indent(level) ).append( "<" ).append( EXPR )
		.append( " " ).append( ID ).append( "=\"" ).append( id ).append( "\" >" ).append( "\n" )
		
		.append( indent(level+1) ).append( "<" ).append( SPECIFICATION ).append( " >" ).append( "\n" )
		.append( serialise( in.specification, level + 2 ) )
		.append( indent(level+1) ).append( "</" ).append( SPECIFICATION ).append( ">" ).append( "\n" )
		
		.append( indent(level+1) ).append( "<" ).append( VALUE ).append( " >" ).append( "\n" )
		.append( serialise( in.expr, level + 2 ) )
		.append( indent(level+1) ).append( "</" ).append( VALUE ).append( ">" ).append( "\n" )
		
		
		.append( indent(level) ).append( "</" ).append( EXPR ).append( ">" ).append( "\n" )
		.toString();
    }
		
    /**
     * Writes a domain body: its id and optional name, then its context, topic and failsafe scripts
     * and its history and topics chains, all as references. Those references hand out ids to
     * scripts that lack them. parseDomainNode fills the empty Domain created from the domains
     * declaration.
     */
    String serialise( Domain in, long id, int level ) {
	domainIDs.add( new Long( id ) );
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( DOMAIN )
		.append( " " ).append( ID ).append( "=\"" ).append( id ).append( "\" " )
		.toString();
	if( in.name != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( NAME ).append( "=\"" )
		    .append( mapName( in.name.name ) )
		    .append( "\" " )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml ).append( ">" ).append( "\n" )
		.toString();

	if( in.currentContext != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( CURRENTCONTEXT )
		    .append( " >" ).append( "\n" )
		    .append( serialiseReference( in.currentContext, level + 2 ) )
		    .append( indent(level+1) ).append( "</" ).append( CURRENTCONTEXT )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if( in.currentTopic != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( CURRENTTOPIC )
		    .append( " >" ).append( "\n" )
		    .append( serialiseReference( in.currentTopic, level + 2 ) )
		    .append( indent(level+1) ).append( "</" ).append( CURRENTTOPIC )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if( in.failsafe != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( FAILSAFE )
		    .append( " >" ).append( "\n" )
		    .append( serialiseReference( in.failsafe, level + 2 ) )
		    .append( indent(level+1) ).append( "</" ).append( FAILSAFE )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if( in.history != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( HISTORY )
		    .append( " >" ).append( "\n" )
		    .toString();
	    // Chain order is kept: parseDomainNode walks the children backwards and prepends,
	    // rebuilding the same order.
	    Domain.TopicList tails = in.history;
	    while (tails != null) {
		xml = new StringBuffer()
			.append( xml )
			.append( serialiseReference( tails.topic, level + 2 ) )
			.toString();
		tails = tails.next;
	    }
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "</" ).append( HISTORY )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if( in.topics != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( TOPICS )
		    .append( " >" ).append( "\n" )
		    .toString();
	    Domain.TopicList tails = in.topics;
	    while (tails != null) {
		xml = new StringBuffer()
			.append( xml )
			.append( serialiseReference( tails.topic, level + 2 ) )
			.toString();
		tails = tails.next;
	    }
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "</" ).append( TOPICS )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "</" ).append( DOMAIN )
		.append( ">" ).append( "\n" )
		.toString();
	return xml;
    }

    /**
     * Writes a generic frame: its comment, then parents and instance list only when they are not
     * FSList.nil, then one facet element per entry of slots. Slots come from a Hashtable, so their
     * order in the file is not fixed; parseGenericNode keys them by name again, so order does not
     * matter on reading.
     */
    String serialise( Generic in, long id, int level ) {
	genericIDs.add( new Long( id ) );
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( GENERIC )
		.append( " " ).append( ID ).append( "=\"" ).append( id ).append( "\" " )
		.toString();
	if( in.name != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( NAME ).append( "=\"" ).append( mapName( in.name.name ) ).append( "\" " )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml ).append( ">" ).append( "\n" )
		.toString();
	if( in.comment != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseComment( in.comment, level + 1 ) )
		    .toString();
	}
	// Parents is compared with the nil sentinel, not null; parseParentsNode gives FSList.nil on
	// every failure, so this test still holds for frames that were read back.
	if( in.parents != FSList.nil ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseParents( in.parents, level + 1 ) )
		    .toString();
	}
	if( in.instances != FSList.nil ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( INSTANCES )
		    .append( " >" ).append( "\n" )
		    .append( serialise( in.instances, level + 2 ) )
		    .append( indent(level+1) ).append( "</" ).append( INSTANCES )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	Enumeration en = in.slots.keys();
	while( en.hasMoreElements() ) {
	    Facets fac = (Facets)in.slots.get( en.nextElement() );
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialise( fac, level + 1 ) )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "</" ).append( GENERIC )
		.append( ">" ).append( "\n" )
		.toString();
	return xml;
    }

    /**
     * Writes one facet set: comment, cache and multivalued flags, and each non-null daemon through
     * serialiseDaemon under its Atom name. cache and multivalued have three states: 0 is not
     * written, 2 is written as true, and any other value as false. The reader sets 2 for true and
     * 1 for anything else, so a stored 3 comes back as 1.
     */
    String serialise( Facets in, int level ) {
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( FACET )
		.append( " " ).append( NAME ).append( "=\"" )
		.append( mapName(in.name.name) )
		.append( "\" >" ).append( "\n" )
		.toString();
	if( in.comment != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseComment( in.comment, level + 1 ) )
		    .toString();
	}
	if( in.cache != 0 ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( CACHE )
		    .append( " " ).append( VALUE ).append( "=\"" )
		    .append( in.cache == 2 ? TRUE : FALSE )
		    .append( "\" " ).toString();
	    if( in.cache_comment != null ) {
		xml = new StringBuffer()
			.append( xml )
			.append( ">" ).append( "\n" )
			.append( serialiseComment( in.cache_comment, level + 2 ) )
			.append( indent(level+1) ).append( "</" ).append( CACHE )
			.append( ">" ).append( "\n" )
			.toString();
	    }
	    else xml = new StringBuffer().append( xml ).append( " />" ).append( "\n" ).toString();
	}
	if( in.multivalued != 0 ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( MULTIVALUED )
		    .append( " " ).append( VALUE ).append( "=\"" )
		    .append( in.multivalued == 2 ? TRUE : FALSE )
		    .append( "\" " ).toString();
	    if( in.multivalued_comment != null ) {
		xml = new StringBuffer()
			.append( xml )
			.append( ">" ).append( "\n" )
			.append( serialiseComment( in.multivalued_comment, level + 2 ) )
			.append( indent(level+1) ).append( "</" ).append( MULTIVALUED )
			.append( ">" ).append( "\n" )
			.toString();
	    }
	    else xml = new StringBuffer().append( xml ).append( " />" ).append( "\n" ).toString();
	}
	// range and value share the daemon layout with the if_ daemons; the reader tells them apart
	// only by the name attribute, value being written under Atom._default's name.
	if( in.range != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom.range, in.range, in.range_comment, level + 1 ) )
		    .toString();
	}
	if( in.value != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom._default, in.value, in.default_comment, level + 1 ) )
		    .toString();
	}
	if( in.if_needed != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom.if_needed, in.if_needed, in.if_needed_comment, level + 1 ) )
		    .toString();
	}
	if( in.if_new != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom.if_new, in.if_new, in.if_new_comment, level + 1 ) )
		    .toString();
	}
	if( in.if_added != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom.if_added, in.if_added, in.if_added_comment, level + 1 ) )
		    .toString();
	}
	if( in.if_replaced != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom.if_replaced, in.if_replaced, in.if_replaced_comment, level + 1 ) )
		    .toString();
	}
	if( in.if_removed != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom.if_removed, in.if_removed, in.if_removed_comment, level + 1 ) )
		    .toString();
	}
	if( in.if_destroyed != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom.if_destroyed, in.if_destroyed, in.if_destroyed_comment, level + 1 ) )
		    .toString();
	}
	if( in.help != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom.help, in.help, in.help_comment, level + 1 ) )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "</" ).append( FACET ).append( ">" ).append( "\n" )
		.toString();
	return xml;
    }

    /**
     * Writes a named daemon element with an optional comment followed by the daemon term;
     * parseFacetDaemonNode takes the first non-comment child that parses to a term as the daemon,
     * so the comment may come before it.
     */
    String serialiseDaemon( Atom name, Term daemon, String comment, int level ) {
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( DAEMON )
		.append( " " ).append( NAME ).append( "=\"" ).append( mapName(name.name) ).append( "\" >" ).append( "\n" )
		.toString();
	if( comment != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseComment( comment, level + 1 ) )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml )
		.append( serialise( daemon, level + 1 ) )
		.append( indent(level) ).append( "</" ).append( DAEMON )
		.append( ">" ).append( "\n" )
		.toString();
	return xml;
    }
	
    /**
     * Writes an instance body: id, optional name, comment, parents, then one slot element per
     * entry of slots; parseInstanceNode fills the empty Instance created from the instances
     * declaration.
     */
    String serialise( Instance in, long id, int level ) {
	instanceIDs.add( new Long( id ) );
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( INSTANCE )
		.append( " " ).append( ID ).append( "=\"" ).append( id ).append( "\" " )
		.toString();
	if( in.name != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( NAME ).append( "=\"" ).append( mapName( in.name.name ) ).append( "\" " )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml ).append( ">" ).append( "\n" )
		.toString();
	if( in.comment != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseComment( in.comment, level + 1 ) )
		    .toString();
	}
	if( in.parents != FSList.nil ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseParents( in.parents, level + 1 ) )
		    .toString();
	}
	Enumeration en = in.slots.keys();
	while( en.hasMoreElements() ) {
	    Slot slot = (Slot)in.slots.get( en.nextElement() );
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialise( slot, level + 1 ) )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "</" ).append( INSTANCE )
		.append( ">" ).append( "\n" )
		.toString();
	return xml;
    }

    /**
     * Writes a script body. domains reuses the domain tag name, but only as a child of script,
     * where parseScriptNode expects a list inside it; at top level that tag is a domain body.
     * onEntry and onExit are written as daemons without comments.
     */
    String serialise( Script in, long id, int level ) {
	scriptIDs.add( new Long( id ) );
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( SCRIPT )
		.append( " " ).append( ID ).append( "=\"" ).append( id ).append( "\" " )
		.toString();
	if( in.name != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( NAME ).append( "=\"" ).append( mapName( in.name.name ) ).append( "\" " )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml ).append( ">" ).append( "\n" )
		.toString();
	if( in.comment != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseComment( in.comment, level + 1 ) )
		    .toString();
	}

	if( in.parents != FSList.nil ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseParents( in.parents, level + 1 ) )
		    .toString();
	}
	if( in.domains != FSList.nil ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( DOMAIN )
		    .append( " >" ).append( "\n" )
		    .append( serialise( in.domains, level + 2 ) )
		    .append( indent(level+1) ).append( "</" ).append( DOMAIN )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if( in.trigger != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( TRIGGER )
		    .append( " >" ).append( "\n" )
		    .append( serialise( in.trigger, level + 2 ) )
		    .append( indent(level+1) ).append( "</" ).append( TRIGGER )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if( in.failsafe != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( FAILSAFE )
		    .append( " >" ).append( "\n" )
		    .append( serialise( in.failsafe, level + 2 ) )
		    .append( indent(level+1) ).append( "</" ).append( FAILSAFE )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	if( in.onEntry != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom.on_entry, in.onEntry, null, level + 1 ) )
		    .toString();
	}
	if( in.onExit != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseDaemon( Atom.on_exit, in.onExit, null, level + 1 ) )
		    .toString();
	}
	Enumeration en = in.slots.keys();
	while( en.hasMoreElements() ) {
	    Slot slot = (Slot)in.slots.get( en.nextElement() );
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialise( slot, level + 1 ) )
		    .toString();
	}
	if( in.recogniser != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( indent(level+1) ).append( "<" ).append( RECOGNISER )
		    .append( " >" ).append( "\n" )
		    .append( serialise( in.recogniser, level + 2 ) )
		    .append( indent(level+1) ).append( "</" ).append( RECOGNISER )
		    .append( ">" ).append( "\n" )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml )
		.append( indent(level) ).append( "</" ).append( SCRIPT ).append( ">" )
		.toString();
	return xml;
    }

    /**
     * Wraps the parents list; parseParentsNode takes the last list child it finds.
     */
    String serialiseParents( FSList in, int level ) {
	return new StringBuffer()
		.append( indent(level) ).append( "<" ).append( PARENTS )
		.append( " >" ).append( "\n" )
		.append( serialise( in, level + 1 ) )
		.append( indent(level) ).append( "</" ).append( PARENTS )
		.append( ">" ).append( "\n" )
		.toString();
    }

    /**
     * Writes one slot: name, optional comment and a value element; parseSlotNode gives null, and
     * the slot is dropped, if the value element is missing or its content does not parse.
     */
    String serialise( Slot in, int level ) {
	String xml = new StringBuffer()
		.append( indent(level) ).append( "<" ).append( SLOT )
		.append( " " ).append( NAME ).append( "=\"" )
		.append( mapName(in.name.name) )
		.append( "\" >" ).append( "\n" )
		.toString();
	if( in.comment != null ) {
	    xml = new StringBuffer()
		    .append( xml )
		    .append( serialiseComment( in.comment, level + 1 ) )
		    .toString();
	}
	xml = new StringBuffer()
		.append( xml )
		
		.append( indent(level+1) ).append( "<" ).append( VALUE )
		.append( " >" ).append( "\n" )
		.append( serialise( in.value, level + 2 ) )
		.append( indent(level+1) ).append( "</" ).append( VALUE )
		.append( ">" ).append( "\n" )
		
		.append( indent(level) ).append( "</" ).append( SLOT )
		.append( ">" ).append( "\n" )
		.toString();
	return xml;
    }

    /**
     * Gives a term an id the first time it is met and writes only a reference element pointing at
     * it. Lookup uses the Hashtable's equals and hashCode on Term, so a term equal to one already
     * met reuses that id and gets one body. Example: with nextReferenceID at 4, a new term is
     * stored as 4 and the counter moves to 5; a second call for it writes id 4 again.
     */
    private String serialiseReference(Term in, int level) {
	Long id = (Long)referenceIDs.get(in);
	if (id == null) {
	    id = new Long( nextReferenceID++ );
	    referenceIDs.put(in, id);
	}
	return new StringBuffer()
		.append( indent(level) ).append( "<" ).append( REFERENCE )
		.append( " " ).append( ID ).append( "=\"" ).append( id.longValue() ).append( "\" />\n" )
		.toString();
    }
	
	
    /**
     * Loads a file written by serialiseTo into the running system. It redefines interned atoms,
     * replaces the global flags and common variables, and rebuilds frames, scripts and domains.
     * Parser configuration and parse errors are wrapped in SerialisationException. A root other
     * than framescript prints a message and returns with nothing changed. Other malformed parts
     * are reported on standard error and skipped, so a load can finish partially.
     */
    public synchronized void unserialiseFrom( String filename ) throws IOException, SerialisationException {
		/*
		 * Try to parse the XML in the file. The parser itself will
		 * handle the IO parts of this.
		 */
	DocumentBuilderFactory factory =
		DocumentBuilderFactory.newInstance();
		
	Document document;
	try {
	    /* Serialised files carry no DTD, so refuse one to keep external entities out. */
	    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    document = factory.newDocumentBuilder().parse(filename);
	} catch (ParserConfigurationException pce) {
	    throw new SerialisationException(pce);
	} catch (SAXException sax) {
	    throw new SerialisationException(sax);
	}

	Element root = document.getDocumentElement();
	if (root == null || (!root.getNodeName().equals(FRAMESCRIPT))) {
	    System.err.println("File being unserialised does not appear to have been serialised.");
	    return;
	}

	// A fresh map for each load, so ids from an earlier load cannot be matched.
	references = new Hashtable();
		
	// Traverse the XML tree.
	NodeList children = root.getChildNodes();
	// Children are handled in document order, which the writer arranged. Declarations first create
	// the empty objects, then subr and expr bodies register themselves, then other bodies fill the
	// declared objects, and atomdefs last link subrs already registered. The term parseNode
	// returns is dropped here; only its effect on shared objects counts.
	for (int i=0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(GENERICS)) declareGenericFrames(child);
	    else if (child.getNodeName().equals(INSTANCES)) declareInstanceFrames(child);
	    else if (child.getNodeName().equals(SCRIPTS)) declareScripts(child);
	    else if (child.getNodeName().equals(DOMAINS)) declareDomains(child);
	    else if (child.getNodeName().equals(COMMONVARIABLES)) declarCommonVariables(child);
	    else if (child.getNodeName().equals(TRACE)) {
		// Reset first so a trace element without a value attribute leaves the flag false rather
		// than unchanged; the two flags below follow the same rule.
		FrameScript.trace = false;
		if( child instanceof Element &&
			((Element)child).hasAttribute(VALUE) )
		    FrameScript.trace =
			    ((Element)child).getAttribute(VALUE).equals(TRUE);
	    }
	    else if( child.getNodeName().equals( VERBOSE ) ) {
		FrameScript.verbose = false;
		if( child instanceof Element &&
			((Element)child).hasAttribute(VALUE) )
		    FrameScript.verbose =
			    ((Element)child).getAttribute(VALUE).equals(TRUE);
	    }
	    else if( child.getNodeName().equals( USEFULLMATCH ) ) {
		Script.useFullMatch = false;
		if( child instanceof Element &&
			((Element)child).hasAttribute(VALUE) )
		    Script.useFullMatch =
			    ((Element)child).getAttribute(VALUE).equals(TRUE);
	    }
	    else parseNode(child);
	}
    }

    /**
     * Creates an empty Generic for each listed id, so later references and the generic body all
     * resolve to that same object. An empty id is skipped and a non-number is reported; a repeated
     * id keeps the first object, as putReference does.
     */
    private void declareGenericFrames(Node child) {
	if (!child.getNodeName().equals(GENERICS)) return;
	NodeList children = child.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node node = children.item(i);
	    if (node.getNodeName().equals(REFERENCE) && node instanceof Element) {
		String id = ((Element)node).getAttribute(ID);
		if (!id.equals("")) {
		    try {
			putReference(Long.parseLong(id), new Generic(null));
		    } catch (NumberFormatException nfe) {
			idParseError(id, nfe);
		    }
		}
	    }
	}
    }

    /**
     * Same steps as declareGenericFrames, creating an empty Instance for each listed id.
     */
    private void declareInstanceFrames(Node child) {
	if (!child.getNodeName().equals(INSTANCES)) return;
	NodeList children = child.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node node = children.item(i);
	    if (node.getNodeName().equals(REFERENCE) && node instanceof Element) {
		String id = ((Element)node).getAttribute(ID);
		if (!id.equals("")) {
		    try {
			putReference(Long.parseLong(id), new Instance());
		    } catch (NumberFormatException nfe) {
			idParseError(id, nfe);
		    }
		}
	    }
	}
    }
	
    /**
     * Same steps as declareGenericFrames, creating an empty Script for each listed id.
     */
    private void declareScripts(Node child) {
	if (!child.getNodeName().equals(SCRIPTS)) return;
	NodeList children = child.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node node = children.item(i);
	    if (node.getNodeName().equals(REFERENCE) && node instanceof Element) {
		String id = ((Element)node).getAttribute(ID);
		if (!id.equals("")) {
		    try {
			putReference(Long.parseLong(id), new Script(null));
		    } catch (NumberFormatException nfe) {
			idParseError(id, nfe);
		    }
		}
	    }
	}
    }
	
    /**
     * Same steps as declareGenericFrames, creating an empty Domain for each listed id.
     */
    private void declareDomains(Node child) {
	if (!child.getNodeName().equals(DOMAINS)) return;
	NodeList children = child.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node node = children.item(i);
	    if (node.getNodeName().equals(REFERENCE) && node instanceof Element) {
		String id = ((Element)node).getAttribute(ID);
		if (!id.equals("")) {
		    try {
			putReference(Long.parseLong(id), new Domain(null));
		    } catch (NumberFormatException nfe) {
			idParseError(id, nfe);
		    }
		}
	    }
	}
    }
	
    /**
     * Replaces Variable.commonVariables with the first list child's contents; without a list child
     * the current value is kept, and a list that fails to parse becomes FSList.nil.
     */
    private void declarCommonVariables(Node child) {
	if (!child.getNodeName().equals(COMMONVARIABLES)) return;
	Node listNode = null;
	NodeList children = child.getChildNodes();
	for (int i=0; listNode == null && i < children.getLength(); i++) {
	    listNode = children.item(i);
	    if (!listNode.getNodeName().equals(LIST)) listNode = null;
	}
	if (listNode == null) return;
	Variable.commonVariables = parseListNode(listNode);
	if (Variable.commonVariables == null) Variable.commonVariables = FSList.nil;
    }
	
    /**
     * Rebuilds a term from an element by its tag name. Whitespace text gives null, and so does an
     * unknown tag, after a message; callers that build lists turn null into Atom._null. For frame,
     * script and domain tags the result is the empty object found by id, now filled, not a new
     * object.
     */
    public Term parseNode(Node child) {
	String name = child.getNodeName();
		
	if (name.equals(NULL)) return Atom._null;
	else if (name.equals(ALTERNATIVES)) return parseAlternativesNode(child);
	else if (name.equals(ATOM)) return parseAtomNode(child);
	else if (name.equals(ATOMDEF)) return parseAtomDefNode(child);
	else if (name.equals(COMPOUND)) return parseCompoundNode(child);
	else if (name.equals(DOMAIN)) return parseDomainNode(child);
	else if (name.equals(DOUBLE)) return parseDoubleNode(child);
	else if (name.equals(EXPR)) return parseExprNode(child);
	else if (name.equals(EXPRLIST)) return parseExprListNode(child);
	else if (name.equals(GENERIC)) return parseGenericNode(child);
	else if (name.equals(INSTANCE)) return parseInstanceNode(child);
	else if (name.equals(INTEGER)) return parseIntegerNode(child);
	else if (name.equals(LIST)) return parseListNode(child);
	else if (name.equals(PATTERN)) return parsePatternNode(child);
	else if (name.equals(RDR)) return parseRDRNode(child);
	else if (name.equals(SCRIPT)) return parseScriptNode(child);
	else if (name.equals(SEQUENCE)) return parseSequenceNode(child);
	else if (name.equals(STRING)) return parseStringNode(child);
	else if (name.equals(SUBR)) return parseSubrNode(child);
	else if (name.equals(VARIABLE)) return parseVariableNode(child);
	else if (name.equals(REFERENCE)) return parseReferenceNode(child);
	else if (name.equals(TEXT)) return null;
	else {
	    System.err.println("Unknown type node \"" + name + "\".");
		    return null;
	}
    }

    /**
     * Registers a term under an id only if the id is free; a duplicate is reported and the first
     * term stays, so earlier references keep pointing at it.
     */
    public void putReference(long id, Term in) {
	Term o = (Term)references.get(new Long(id));
	if (o != null) System.err.println("There is already a reference with id " + id + ".");
	else references.put(new Long(id), in);
    }
	
    /**
     * Returns the term for an id, or null after a message if no declaration or parsed body has
     * registered that id before this point in the document.
     */
    public Term lookUpReference(long id) {
	Term o = (Term)references.get(new Long(id));
	if (o == null) System.err.println("No reference could be found for id " + id + ".");
	return o;
    }
	
    /**
     * Takes the first list child and wraps it in Alternatives; a missing or unparsable list gives
     * null. The search stops only at a list tag, so whitespace before the list is passed over.
     */
    public Alternatives parseAlternativesNode(Node in) {
	if (!in.getNodeName().equals(ALTERNATIVES)) {
	    System.err.println("Invalid alternatives node.");
		    return null;
	}
	FSList alts = null;
	NodeList children = in.getChildNodes();
	Node child = null;
	for (int i=0; child == null && i < children.getLength(); i++) {
	    child = children.item(i);
	    if (!child.getNodeName().equals(LIST)) child = null;
	}
	// No list child was found.
	if (child == null) {
	    System.err.println("Invalid alternatives node.");
	    return null;
	}
		
	alts = parseListNode(child);
	if (alts == null) {
	    System.err.println("Invalid alternatives node.");
	    return null;
	}
		
	return new Alternatives(alts);
    }

    /**
     * Interns the name, so the same name anywhere in the file gives the same Atom object.
     */
    public Atom parseAtomNode(Node in) {
	if (!in.getNodeName().equals(ATOM) || !(in instanceof Element) ||
		!((Element)in).hasAttribute(NAME)) {
	    System.err.println("Invalid atom node.");
		    return null;
	}
	return Atom.intern( unMapName( ((Element)in).getAttribute(NAME) ) );
    }

    /**
     * Redefines an interned atom. Operator settings, value and subrs are all cleared first, so
     * anything absent from the element ends up unset. They are then filled from the operator,
     * value and subrs children. Subr references are linked through next in document order; one
     * that is not a Subr is reported and skipped. Because it changes a shared Atom, loading
     * replaces definitions already in the running system.
     */
    public Atom parseAtomDefNode(Node in) {
	if (!in.getNodeName().equals(ATOMDEF) || !(in instanceof Element) ||
		!((Element)in).hasAttribute(NAME)) {
	    System.err.println("Invalid atom definition node.");
		    return null;
	}
	Atom atom = Atom.intern( unMapName( ((Element)in).getAttribute(NAME) ) );
	atom.value = null;
	atom.subr = null;
	atom.postfix = 0;
	atom.infix = 0;
	atom.prefix = 0;
	atom.right = false;
		
	NodeList children = in.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(OPERATOR)) {
		if( child instanceof Element ) {
		    if( ((Element)child).hasAttribute(PREFIX) ) {
			try {
			    // A priority that fails to parse keeps the reset value 0; infix and postfix below
			    // behave the same.
			    atom.prefix = Integer.parseInt( ((Element)child).getAttribute(PREFIX) );
			} catch (NumberFormatException nfe) {
			    System.err.println("Unable to parse prefix: " + ((Element)child).getAttribute(PREFIX));
			}
		    }
		    if( ((Element)child).hasAttribute(INFIX) ) {
			try {
			    atom.infix = Integer.parseInt( ((Element)child).getAttribute(INFIX) );
			} catch (NumberFormatException nfe) {
			    System.err.println("Unable to parse infix: " + ((Element)child).getAttribute(INFIX));
			}
		    }
		    if( ((Element)child).hasAttribute(POSTFIX) ) {
			try {
			    atom.postfix = Integer.parseInt( ((Element)child).getAttribute(POSTFIX) );
			} catch (NumberFormatException nfe) {
			    System.err.println("Unable to parse postfix: " + ((Element)child).getAttribute(POSTFIX));
			}
		    }
		    if( ((Element)child).hasAttribute(RIGHT) ) {
			atom.right = ((Element)child).getAttribute(RIGHT).equals(TRUE);
		    }
		}
	    }
	    else if (child.getNodeName().equals(VALUE)) atom.value = parseValueNode(child);
	    else if (child.getNodeName().equals(SUBRS)) {
		NodeList subNodes = child.getChildNodes();
		Subr subOps = null;
		for (int j=0; j < subNodes.getLength(); j++) {
		    Node subNode = subNodes.item(j);
		    if (subNode.getNodeName().equals(REFERENCE)) {
			Term o = parseNode(subNode);
			if (o instanceof Subr) {
			    // The first subr becomes the atom's head; each later one is appended at the tail,
			    // which subOps tracks.
			    if (subOps == null) subOps = atom.subr = (Subr)o;
			    else {
				subOps.next = (Subr)o;
				subOps = subOps.next;
			    }
			}
			else System.err.println("Invalid subroutine for atomdef(" + atom + "): " + o);
		    }
		    else if (!subNode.getNodeName().equals(TEXT)) 
			System.err.println("Unknown subr node for atomdef(" + atom + "): " + child.getNodeName());
		}
	    }
	    else if (!child.getNodeName().equals(TEXT)) System.err.println("Unknown child node for atomdef(" + atom + "): " + child.getNodeName());
	}
		
	return atom;
    }

    /**
     * Returns the element's whole text content, with entities already decoded by the parser; any
     * node that is not a comment gives the empty string.
     */
    public String parseCommentNode(Node f) {
	if (!f.getNodeName().equals(COMMENT)) return "";
	return unMapName( f.getTextContent() );
    }

    /**
     * Builds a Compound from the functor attribute and every child that parses to a term.
     * Whitespace text gives null and is dropped, and so does an unknown child; lists would keep
     * either as Atom._null instead.
     */
    public Compound parseCompoundNode(Node child) {
	if (!child.getNodeName().equals(COMPOUND) || !(child instanceof Element) ||
		!((Element)child).hasAttribute(FUNCTOR)) {
	    System.err.println("Invalid compound node.");
		    return null;
	}
	Atom functor = Atom.intern(unMapName(((Element)child).getAttribute(FUNCTOR)));
	Vector args = new Vector();
		
	NodeList children = child.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Term o = parseNode(children.item(i));
	    if (o != null) args.add(o);
	}
	return new Compound(functor, args);
    }
	
    /**
     * Fills the empty Domain declared under this id; an id not registered, or registered as
     * another kind, gives null after a message. For currentContext, currentTopic and failsafe only
     * the first reference child is used, and it must resolve to a Script.
     */
    public Domain parseDomainNode(Node child) {
	if (!child.getNodeName().equals(DOMAIN) || !(child instanceof Element) ||
		!((Element)child).hasAttribute(ID)) {
	    System.err.println("Invalid domain node.");
		    return null;
	}
		
	long id;
	try {
	    id = Long.parseLong(((Element)child).getAttribute(ID));
	} catch (NumberFormatException nfe) {
	    idParseError(((Element)child).getAttribute(ID), nfe);
	    return null;
	}

	Term o = lookUpReference(id);
	if (!(o instanceof Domain)) {
	    System.err.println("ID " + id + " is not a domain.");
		    return null;
	}
	Domain result = (Domain)o;
		
	if( ((Element)child).hasAttribute(NAME) )
	    result.name = Atom.intern( unMapName( ((Element)child).getAttribute(NAME) ) );
		
	NodeList children = child.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node f = children.item(i);
	    if (f.getNodeName().equals(CURRENTCONTEXT)) {
		Node fRef = null;
		NodeList ops = f.getChildNodes();
		for (int j=0; fRef == null && j < ops.getLength(); j++) {
		    if (ops.item(j).getNodeName().equals(REFERENCE)) fRef = ops.item(j);
		}
		if (fRef != null) {
		    o = parseNode(fRef);
		    if (o instanceof Script) {
			result.currentContext = (Script)o;
		    }
		    else System.err.println("Invalid current context for domain: " + o); 
		}
	    }
	    else if (f.getNodeName().equals(CURRENTTOPIC)) {
		Node fRef = null;
		NodeList ops = f.getChildNodes();
		for (int j=0; fRef == null && j < ops.getLength(); j++) {
		    if (ops.item(j).getNodeName().equals(REFERENCE)) fRef = ops.item(j);
		}
		if (fRef != null) {
		    o = parseNode(fRef);
		    if (o instanceof Script) {
			result.currentTopic = (Script)o;
		    }
		    else System.err.println("Invalid current topic for domain: " + o); 
		}
	    }
	    else if (f.getNodeName().equals(FAILSAFE)) {
		Node fRef = null;
		NodeList ops = f.getChildNodes();
		for (int j=0; fRef == null && j < ops.getLength(); j++) {
		    if (ops.item(j).getNodeName().equals(REFERENCE)) fRef = ops.item(j);
		}
		if (fRef != null) {
		    o = parseNode(fRef);
		    if (o instanceof Script) {
			result.failsafe = (Script)o;
		    }
		    else System.err.println("Invalid failsafe for domain: " + o); 
		}
	    }
	    else if (f.getNodeName().equals(HISTORY)) {
		NodeList ops = f.getChildNodes();
		// Walking backwards and prepending keeps file order: references to A, B, C are met as C,
		// B, A and give the chain A, B, C.
		for (int j=ops.getLength() - 1; j >= 0; j--) {
		    if (ops.item(j).getNodeName().equals(REFERENCE)) {
			o = parseReferenceNode(ops.item(j));
			if (o instanceof Script) {
			    result.history = new Domain.TopicList((Script)o, result.history);
			}
			else System.err.println("Invalid prev topic for domain: " + o);
		    }
		}
	    }
	    else if (f.getNodeName().equals(TOPICS)) {
		NodeList ops = f.getChildNodes();
		for (int j=ops.getLength() - 1; j >= 0; j--) {
		    if (ops.item(j).getNodeName().equals(REFERENCE)) {
			o = parseReferenceNode(ops.item(j));
			if (o instanceof Script) {
			    result.topics = new Domain.TopicList((Script)o, result.topics);
			}
			else System.err.println("Invalid topic for domain: " + o);
		    }
		}
	    }
	}
		
	return result;
    }
	
    /**
     * Rebuilds an expr from two parts: the first non-text child of specification, which must be a
     * Compound, and the term inside value. If either is missing it gives null and registers
     * nothing. numArgs is one less than the specification's args length, matching the writer that
     * skips index 0: three entries give 2.
     */
    public Expr parseExprNode(Node child) {
	if (!child.getNodeName().equals(EXPR) || !(child instanceof Element) ||
		!((Element)child).hasAttribute(ID)) {
	    System.err.println("Invalid expr node.");
		    return null;
	}
	
	long id;
	try {
	    id = Long.parseLong(((Element)child).getAttribute(ID));
	} catch (NumberFormatException nfe) {
	    idParseError(((Element)child).getAttribute(ID), nfe);
	    return null;
	}
	
	Expr result;
	Compound spec = null;
	Term expr = null;
	NodeList nodes = child.getChildNodes();
	for (int i=0; i < nodes.getLength(); i++) {
	    Node node = nodes.item(i);
	    if (node.getNodeName().equals(SPECIFICATION)) {
		NodeList children = node.getChildNodes();
		for (int j=0; spec == null && j < children.getLength(); j++) {
		    if (!children.item(j).getNodeName().equals(TEXT)) {
			Term o = parseNode(children.item(j));
			if (o instanceof Compound) spec = (Compound)o;
			else System.err.println("Invalid function spec: " + o);
		    }
		}
	    }
	    else if (node.getNodeName().equals(VALUE)) 
		expr = parseValueNode(node);
	    else if (!node.getNodeName().equals(TEXT)) {
		System.err.println("Invalid child node of expr: " + node.getNodeName());
	    }
	}
	if (spec == null || expr == null) {
	    System.err.println("Invalid expr node.");
	    return null;
	}
	result = new Expr( spec.functor.name );
	// The functor's subr link is cleared here; the atomdef for that functor, which comes after all
	// bodies in the file, sets it again from its subrs references.
	spec.functor.subr = null;
	result.specification = spec;
	result.expr = expr;
	result.numArgs = spec.args.length - 1;
	result.next = null;
	
	// Registered only now, so an expr can be referred to only by elements later in the file.
	putReference(id, result);
	
	return result;
    }
	
    /**
     * Every child but whitespace text becomes one entry, in order; a child that gives null becomes
     * Atom._null. An exprlist with no entries is reported as invalid.
     */
    public ExprList parseExprListNode(Node in) {
	if (!in.getNodeName().equals(EXPRLIST)) return null;
			
	NodeList children = in.getChildNodes();
	ExprList result = null, lastResult = null;
	for (int i=0; i < children.getLength(); i++) {
	    if (children.item(i).getNodeName().equals(TEXT)) continue;
	    Term t = parseNode(children.item(i));
	    if (t == null) t = Atom._null;
	    if (result == null) lastResult = result = new ExprList(t);
	    else lastResult = lastResult.next = new ExprList(t);
	}
	if (result != null) return result;
	System.err.println("Invalid exprlist node.");
	return null;
    }
	
    /**
     * Builds a new Facets for the named slot from its comment, daemon, cache and multivalued
     * children. For cache and multivalued, the value true gives 2 and anything else gives 1. An
     * element without the value attribute leaves that flag at its starting value. When a flag
     * element holds several comments, the last is kept.
     */
    public Facets parseFacetsNode(Node child) {
		
	if (!child.getNodeName().equals(FACET) || !(child instanceof Element) ||
		!((Element)child).hasAttribute(NAME)) {
	    System.err.println("Invalid facets node.");
		    return null;
	}
		
	Facets result = new Facets( Atom.intern(unMapName(((Element)child).getAttribute(NAME))) );
	NodeList children = child.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node node = children.item(i);
	    if (node.getNodeName().equals(COMMENT)) result.comment = parseCommentNode(node);
	    else if (node.getNodeName().equals(DAEMON)) parseFacetDaemonNode(result, node);
	    else if (node.getNodeName().equals(CACHE)) {
		if (node instanceof Element && ((Element)node).hasAttribute(VALUE)) {
		    if (((Element)node).getAttribute(VALUE).equals(TRUE)) result.cache = 2;
		    else result.cache = 1;
				
		    Node commentNode = null;
		    NodeList cacheNodes = node.getChildNodes();
		    for (int j=0; j < cacheNodes.getLength(); j++) {
			if (cacheNodes.item(j).getNodeName().equals(COMMENT)) commentNode = cacheNodes.item(j);
		    }
		    if (commentNode != null) result.cache_comment = parseCommentNode(commentNode);
		}
	    }
	    else if (node.getNodeName().equals(MULTIVALUED)) {
		if (node instanceof Element && ((Element)node).hasAttribute(VALUE)) {
		    if (((Element)node).getAttribute(VALUE).equals(TRUE)) result.multivalued = 2;
		    else result.multivalued = 1;
				
		    Node commentNode = null;
		    NodeList multivaluedNodes = node.getChildNodes();
		    for (int j=0; j < multivaluedNodes.getLength(); j++) {
			if (multivaluedNodes.item(j).getNodeName().equals(COMMENT)) commentNode = multivaluedNodes.item(j);
		    }
		    if (commentNode != null) result.multivalued_comment = parseCommentNode(commentNode);
		}
	    }
	}
	return result;
    }

    /**
     * Stores the daemon term and optional comment in the facet field whose Atom name matches the
     * name attribute. Whitespace text parses to null, so the first child that gives a term becomes
     * the daemon. With no daemon term nothing is stored, not even the comment.
     */
    public void parseFacetDaemonNode(Facets f, Node in) {
	if (!in.getNodeName().equals(DAEMON) || !(in instanceof Element) ||
		!((Element)in).hasAttribute(NAME)) {
	    System.err.println("Invalid daemon node.");
		    return;
	}
		
	String name = unMapName( ((Element)in).getAttribute(NAME) );
	String comment = null;
	Term daemon = null;
		
	NodeList children = in.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(COMMENT)) {
		// Process as daemon comment.
		comment = parseCommentNode(child);
	    }
	    else if (daemon == null) {
		// Must be daemon function.
		daemon = parseNode(child);
	    }
	}

	if (daemon == null) return;
	if (name.equals(Atom._default.name)) {
	    f.value = daemon;
	    f.default_comment = comment;
	}
	else if (name.equals(Atom.range.name)) {
	    f.range = daemon;
	    f.range_comment = comment;
	}
	else if (name.equals(Atom.if_needed.name)) {
	    f.if_needed = daemon;
	    f.if_needed_comment = comment;
	}
	else if (name.equals(Atom.if_new.name)) {
	    f.if_new = daemon;
	    f.if_new_comment = comment;
	}
	else if (name.equals(Atom.if_added.name)) {
	    f.if_added = daemon;
	    f.if_added_comment = comment;
	}
	else if (name.equals(Atom.if_replaced.name)) {
	    f.if_replaced = daemon;
	    f.if_replaced_comment = comment;
	}
	else if (name.equals(Atom.if_removed.name)) {
	    f.if_removed = daemon;
	    f.if_removed_comment = comment;
	}
	else if (name.equals(Atom.if_destroyed.name)) {
	    f.if_destroyed = daemon;
	    f.if_destroyed_comment = comment;
	}
	else if (name.equals(Atom.help.name)) {
	    f.help = daemon;
	    f.help_comment = comment;
	}
	else System.err.println("Unknown daemon for facet: " + name);
    }
	
    /**
     * A non-element, or an empty or unparsable dval, falls through to the message and null.
     */
    public FSDouble parseDoubleNode(Node in) {
	if( in.getNodeName().equals(DOUBLE) &&
		(in instanceof Element) ) {
	    try {
		String dValue = ((Element)in).getAttribute(DVAL);
		if( !dValue.equals("") )
			return new FSDouble(Double.parseDouble(dValue));
	    } catch (NumberFormatException nfe) {}
	}
	System.err.println("Invalid double node.");
		return null;
    }
	
    /**
     * A non-element, or an empty or unparsable ival, falls through to the message and null; the
     * value is read as a long.
     */
    public FSInteger parseIntegerNode(Node in) {
	if( in.getNodeName().equals(INTEGER) &&
		(in instanceof Element) ) {
	    try {
		String iValue = ((Element)in).getAttribute(IVAL);
		if( !iValue.equals("") )
		    return new FSInteger(Long.parseLong(iValue));
	    } catch (NumberFormatException nfe) {}
	}
	System.err.println("Invalid integer node.");
	return null;
    }

    /**
     * Rebuilds an FSList from the non-text children in order. A child that parses to null becomes
     * Atom._null, so positions are kept. An element with no children, or only whitespace, gives
     * FSList.nil. A node that is not a list gives null, which several callers replace with
     * FSList.nil.
     */
    public FSList parseListNode(Node in) {
	if (!in.getNodeName().equals(LIST)) {
	    System.err.println("Invalid list node.");
		    return null;
	}
		
	NodeList children = in.getChildNodes();
	if (children.getLength() == 0) return FSList.nil;
	//Construct a list that matches the children.
	FSList result = FSList.nil, last = result;
	for (int i=0; i < children.getLength(); i++) {
	    if (!children.item(i).getNodeName().equals(TEXT)) {
		Term t = parseNode(children.item(i));
		if (t == null) t = Atom._null;
		if (last == FSList.nil) last = result = new FSList(t);
		else {
		    last.next = new FSList(t);
		    last = last.next;
		}
	    }
	}
	return result;
    }
	
    public FSString parseStringNode(Node in) {
	if (!in.getNodeName().equals(STRING) || !(in instanceof Element) ||
		!((Element)in).hasAttribute(STR)) {
	    System.err.println("Invalid string node.");
		    return null;
	}
	return new FSString( ((Element)in).getAttribute(STR) );
    }
	
    /**
     * Fills the empty Generic declared under this id with its name, comment, parents, instance
     * list and facets, keying each facet by its name atom. The instance list comes from the last
     * list child found, and one that fails to parse becomes FSList.nil. An unregistered id or one
     * of another kind gives null.
     */
    public Generic parseGenericNode(Node in) {
	if (!in.getNodeName().equals(GENERIC) || !(in instanceof Element) ||
		!((Element)in).hasAttribute(ID)) {
	    System.err.println("Invalid generic node.");
		    return null;
	}
	
	long id;
	try {
	    id = Long.parseLong(((Element)in).getAttribute(ID));
	} catch (NumberFormatException nfe) {
	    idParseError(((Element)in).getAttribute(ID), nfe);
	    return null;
	}

	Term o = lookUpReference(id);
	if (!(o instanceof Generic)) {
	    System.err.println("ID " + id + " is not a generic.");
		    return null;
	}
	Generic result = (Generic)o;
		
	if( ((Element)in).hasAttribute(NAME) )
	    result.name = Atom.intern( unMapName( ((Element)in).getAttribute(NAME) ) );
	
	NodeList children = in.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(COMMENT)) result.comment = parseCommentNode(child);
	    else if (child.getNodeName().equals(PARENTS)) result.parents = parseParentsNode(child);
	    else if (child.getNodeName().equals(INSTANCES)) {
		NodeList instanceChildren = child.getChildNodes();
		Node listNode = null;
		for (int j=0; j < instanceChildren.getLength(); j++) {
		    if (instanceChildren.item(j).getNodeName().equals(LIST)) listNode = instanceChildren.item(j);
		}
		if (listNode != null) {
		    result.instances = parseListNode(listNode);
		    if (result.instances == null) result.instances = FSList.nil;
		}
	    }
	    else if (child.getNodeName().equals(FACET)) {
		Facets f = parseFacetsNode(child);
		if (f != null) result.slots.put(f.name, f);
	    }
	    else if (!child.getNodeName().equals(TEXT)) System.err.println("Unknown child node in generic: " + child.getNodeName());
	}
		
	return result;
    }
	
    /**
     * Fills the empty Instance declared under this id with its name, comment, parents and slots.
     * The extra Script test rejects an id whose object is a Script, which parseScriptNode fills
     * instead.
     */
    public Instance parseInstanceNode(Node in) {
	if (!in.getNodeName().equals(INSTANCE) || !(in instanceof Element) ||
		!((Element)in).hasAttribute(ID)) {
	    System.err.println("Invalid instance node.");
		    return null;
	}
	
	long id;
	try {
	    id = Long.parseLong(((Element)in).getAttribute(ID));
	} catch (NumberFormatException nfe) {
	    idParseError(((Element)in).getAttribute(ID), nfe);
	    return null;
	}

	Term o = lookUpReference(id);
	if (!(o instanceof Instance) || (o instanceof Script)) {
	    System.err.println("ID " + id + " is not an instance.");
		    return null;
	}
	Instance result = (Instance)o;
		
	if( ((Element)in).hasAttribute(NAME) )
	    result.name = Atom.intern( unMapName( ((Element)in).getAttribute(NAME) ) );
	
	NodeList children = in.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(COMMENT))
		result.comment = parseCommentNode(child);
	    else if (child.getNodeName().equals(PARENTS))
		result.parents = parseParentsNode(child);
	    else if (child.getNodeName().equals(SLOT)) {
		Slot slot = parseSlotNode(child);
		if (slot != null) result.slots.put(slot.name, slot);
	    }
	    else if (!child.getNodeName().equals(TEXT)) System.err.println("Unknown child node in instance: " + child.getNodeName());
	}
		
	return result;
    }
	
	
    /**
     * Returns FSList.nil, never null, on each failure, so callers assign the result to parents
     * directly; when several list children are present the last one is used.
     */
    public FSList parseParentsNode(Node in) {
	if (!in.getNodeName().equals(PARENTS)) {
	    System.err.println("Invalid parent node.");
		    return FSList.nil;
	}
		
	NodeList children = in.getChildNodes();
	Node listChild = null;
	for (int j=0; j < children.getLength(); j++) {
	    Node child = children.item(j);
	    if (child.getNodeName().equals(LIST)) listChild = child;
	}
	if (listChild == null) {
	    System.err.println("Invalid parent node.");
		    return FSList.nil;
	}
	
 	FSList result = parseListNode(listChild);
	if (result == null) {
	    System.err.println("Invalid parent node.");
		    return FSList.nil;
	}
		
	return result;
    }

    /**
     * Rebuilds a Pattern by appending one node per child to an empty Pattern; an element with no
     * children gives an empty Pattern, matching the writer's empty element for a pattern whose
     * first is null.
     */
    public Pattern parsePatternNode(Node in) {
	if (!in.getNodeName().equals(PATTERN)) {
	    System.err.println("Invalid pattern node.");
		    return null;
	}
		
	NodeList children = in.getChildNodes();
	if (children.getLength() == 0) return new Pattern();
		
	//Construct a list that matches the children.
	Pattern result = new Pattern();
	for (int i=0; i < children.getLength(); i++) {
	    Term t = parseNode(children.item(i));
	    if (t == null) t = Atom._null;
	    result = result.append( new Pattern(t) );
	}
	return result;
    }
	
    /**
     * Rebuilds a rule from its parts, where only the first child of each kind counts. The
     * exception must be a nested rdr element, parsed by recursion, and the cornerstone case must
     * parse to an Atom. Without both a condition and a conclusion it gives null, which includes
     * any node that is not an rdr element.
     */
    public RDR parseRDRNode(Node child) {
	RDR result = new RDR();
		
	if (child.getNodeName().equals(RDR)) {
	    NodeList children = child.getChildNodes();
	    for (int i=0; i < children.getLength(); i++) {
		Node f = children.item(i);
		if (f.getNodeName().equals(COMMENT)) result.comment = parseCommentNode(f);
		else if (result.condition == null && f.getNodeName().equals(CONDITION)) {
		    Node condition = null;
		    NodeList ops = f.getChildNodes();
		    for (int j=0; condition == null && j < ops.getLength(); j++) {
			condition = ops.item(j);
			if (condition.getNodeName().equals(TEXT)) condition = null;
		    }
		    if (condition != null) result.condition = parseNode(condition);
		}
		else if (result.conclusion == null && f.getNodeName().equals(CONCLUSION)) {
		    Node conclusion = null;
		    NodeList ops = f.getChildNodes();
		    for (int j=0; conclusion == null && j < ops.getLength(); j++) {
			conclusion = ops.item(j);
			if (conclusion.getNodeName().equals(TEXT)) conclusion = null;
		    }
		    if (conclusion != null) result.conclusion = parseNode(conclusion);
		}
		else if (result.cornerstoneCase == null && f.getNodeName().equals(CORNERSTONE)) {
		    Node cornerstone = null;
		    NodeList ops = f.getChildNodes();
		    for (int j=0; cornerstone == null && j < ops.getLength(); j++) {
			cornerstone = ops.item(j);
			if (cornerstone.getNodeName().equals(TEXT)) cornerstone = null;
		    }
		    if (cornerstone != null) {
			Term o = parseNode(cornerstone);
			if (o instanceof Atom) result.cornerstoneCase = (Atom)o;
			else System.err.println("Invalid cornerstone case: " + o);
		    }
		}
		else if (result.exception == null && f.getNodeName().equals(EXCEPT)) {
		    Node exception = null;
		    NodeList ops = f.getChildNodes();
		    for (int j=0; exception == null && j < ops.getLength(); j++) {
			if (ops.item(j).getNodeName().equals(RDR)) exception= ops.item(j);
		    }
		    if (exception != null) result.exception = parseRDRNode(exception);
		}
		else if (result.alternative == null && f.getNodeName().equals(ALTERNATIVE)) {
		    Node alternative = null;
		    NodeList ops = f.getChildNodes();
		    for (int j=0; alternative == null && j < ops.getLength(); j++) {
			alternative = ops.item(j);
			if (alternative.getNodeName().equals(TEXT)) alternative = null;
		    }
		    if (alternative != null) result.alternative = parseNode(alternative);
		}
	    }
	}
		
	if (result.condition == null || result.conclusion == null) {
	    System.err.println("Invalid rdr node.");
		    return null;
	}
		
	return result;
    }
	
    /**
     * Fills the empty Script declared under this id from its children. trigger and failsafe share
     * the search for the first non-text child, then store it in the field their tag names. The
     * domain child holds the script's domain list, not a domain body.
     */
    public Script parseScriptNode(Node in) {
	if (!in.getNodeName().equals(SCRIPT) || !(in instanceof Element) ||
		!((Element)in).hasAttribute(ID)) {
	    System.err.println("Invalid script node.");
		    return null;
	}
	
	long id;
	try {
	    id = Long.parseLong(((Element)in).getAttribute(ID));
	} catch (NumberFormatException nfe) {
	    idParseError(((Element)in).getAttribute(ID), nfe);
	    return null;
	}

	Term o = lookUpReference(id);
	if (!(o instanceof Script)) {
	    System.err.println("ID " + id + " is not a script.");
		    return null;
	}
	Script result = (Script)o;
		
	if( ((Element)in).hasAttribute(NAME) )
	    result.name = Atom.intern( unMapName( ((Element)in).getAttribute(NAME) ) );
	
	NodeList children = in.getChildNodes();
	for (int i=0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(COMMENT)) result.comment = parseCommentNode(child);
	    else if (child.getNodeName().equals(PARENTS)) result.parents = parseParentsNode(child);
	    else if (child.getNodeName().equals(SLOT)) {
		Slot slot = parseSlotNode(child);
		if (slot != null) result.slots.put(slot.name, slot);
	    }
	    else if (child.getNodeName().equals(DOMAIN)) {
		NodeList domainChildren = child.getChildNodes();
		Node listNode = null;
		for (int j=0; listNode == null && j < domainChildren.getLength(); j++) {
		    if (domainChildren.item(j).getNodeName().equals(LIST)) listNode = domainChildren.item(j);
		}
		if (listNode != null) {
		    result.domains = parseListNode(listNode);
		    if (result.domains == null) result.domains = FSList.nil;
		}
	    }
	    else if (child.getNodeName().equals(TRIGGER) || child.getNodeName().equals(FAILSAFE)) {
		Node triggerNode = null;
		NodeList ops = child.getChildNodes();
		for (int j=0; triggerNode == null && j < ops.getLength(); j++) {
		    triggerNode = ops.item(j);
		    if (triggerNode.getNodeName().equals(TEXT)) triggerNode = null;
		}
		if (triggerNode != null && child.getNodeName().equals(FAILSAFE)) {
		    result.failsafe = (Atom)parseNode(triggerNode);
		}
		else if (triggerNode != null) {
		    result.trigger = parseNode(triggerNode);
		}
	    }
	    else if (child.getNodeName().equals(DAEMON)) parseScriptDaemonNode(result, child);
	    else if (child.getNodeName().equals(RECOGNISER)) {
		Node rdrNode = null;
		NodeList ops = child.getChildNodes();
		for (int j=0; rdrNode == null && j < ops.getLength(); j++) {
		    rdrNode = ops.item(j);
		    if (rdrNode.getNodeName().equals(TEXT)) rdrNode = null;
		}
		if (rdrNode != null) result.recogniser = parseNode(rdrNode);
	    }
	    else if (!child.getNodeName().equals(TEXT)) System.err.println("Unknown child node in script: " + child.getNodeName());
	}
		
	return result;
    }

    /**
     * Takes the first child that parses to a term, whitespace parsing to null, and stores it as
     * onEntry or onExit by the name attribute. A malformed element is ignored without a message.
     */
    public void parseScriptDaemonNode(Script script, Node in) {
	if (!in.getNodeName().equals(DAEMON) || !(in instanceof Element) ||
		!((Element)in).hasAttribute(NAME)) {
	    return;
	}
	String name = ((Element)in).getAttribute(NAME);
	Term daemon = null;
	NodeList children = in.getChildNodes();
	for (int i=0; daemon == null && i < children.getLength(); i++) daemon = parseNode(children.item(i));

	if (daemon != null) {
	    if (name.equals(Atom.on_entry.name)) script.onEntry = daemon;
	    else if (name.equals(Atom.on_exit.name)) script.onExit = daemon;
	    else System.err.println("Unknown daemon for script: " + name);
	}
    }
	
    /**
     * Same steps as parseAlternativesNode, giving a Sequence.
     */
    public Sequence parseSequenceNode(Node in) {
	if (!in.getNodeName().equals(SEQUENCE)) {
	    System.err.println("Invalid sequence node.");
		    return null;
	}
			
	FSList alts = null;
	NodeList children = in.getChildNodes();
	Node child = null;
	for (int i=0; child == null && i < children.getLength(); i++) {
	    child = children.item(i);
	    if (!child.getNodeName().equals(LIST)) child = null;
	}
	// No list child was found.
	if (child == null) {
	    System.err.println("Invalid sequence node.");
	    return null;
	}
		
	alts = parseListNode(child);
	if (alts == null) {
	    System.err.println("Invalid sequence node.");
	    return null;
	}
		
	return new Sequence(alts);
    }
	
    /**
     * Needs a value element whose content parses to a term, or it gives null and the caller drops
     * the slot. The first value element counts, and when there are several comments the last is
     * kept.
     */
    public Slot parseSlotNode(Node in) {
	if (!in.getNodeName().equals(SLOT) || !(in instanceof Element) ||
		!((Element)in).hasAttribute(NAME)) {
	    System.err.println("Invalid slot node.");
		    return null;
	}
	Atom atom = Atom.intern( unMapName( ((Element)in).getAttribute(NAME) ) );
		
	NodeList children = in.getChildNodes();
	String comment = null;
	Term value = null;
	for (int i=0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(COMMENT)) comment = parseCommentNode(child);
	    else if (value == null && child.getNodeName().equals(VALUE)) value = parseValueNode(child);
	}
		
	if (value != null) {
	    Slot result = new Slot(atom, value);
	    result.comment = comment;
	    return result;
	}
		
	System.err.println("Invalid slot node.");
	return null;
    }

    /**
     * Recreates a subr by reflection from the class name, name and argument count the writer
     * stored, then registers it under its id. numargs chooses the constructor: -1 selects the
     * (String) one and any other value the (String, int) one. For example, numargs 2 calls the
     * class's (String, int) constructor with the name and 2. Any failure prints a message and
     * gives null without registering the id.
     */
    public Subr parseSubrNode(Node child) {
	if (!child.getNodeName().equals(SUBR) || !(child instanceof Element) ||
		!((Element)child).hasAttribute(ID) || !((Element)child).hasAttribute(NAME) ||
		!((Element)child).hasAttribute(NUMARGS) || !((Element)child).hasAttribute(CLASS)) {
	    System.err.println("Invalid subr node.");
		    return null;
	}
	
	int nArgs = -1;
	long id;
	try {
	    id = Long.parseLong(((Element)child).getAttribute(ID));
	} catch (NumberFormatException nfe) {
	    idParseError(((Element)child).getAttribute(ID), nfe);
	    return null;
	}
	try {
	    nArgs = Integer.parseInt(((Element)child).getAttribute(NUMARGS));
	} catch (NumberFormatException nfe) {
	    System.err.println("Invalid format of nArgs for subr: " + ((Element)child).getAttribute(NUMARGS));
		    return null;
	}
	
	String name = unMapName( ((Element)child).getAttribute(NAME) );
	String className = ((Element)child).getAttribute(CLASS);

        // The class must be visible to the system class loader, or come from a module loaded from
        // a path, and extend Subr. Anything else is reported and gives null.
        ClassLoader loader = Utils.moduleLoader != null ? Utils.moduleLoader : ClassLoader.getSystemClassLoader();
        /*
         * Try to load the class.
         */
	Class subrClass;
        try {
            subrClass = loader.loadClass(className);
        } catch( ClassNotFoundException cnfe ) {
            System.err.println( name + ": Class " + className + " not found in system." );
            return null;
        }
        if( !Subr.class.isAssignableFrom( subrClass ) ) {
            System.err.println( name + ": Class " + className + " does not extend Subr." );
            return null;
        }
        /*
         * Get an instance of the subr using either a new string or a new string and an integer.
         */
        Constructor constructor;
        Class[] classes;
        try {
            if( nArgs == -1 ) classes = new Class[1];
            else {
                classes = new Class[2];
                classes[1] = Integer.TYPE;
            }
            classes[0] = String.class;
            // getDeclaredConstructor looks only at constructors the class itself declares, not
            // ones from its superclasses.
            constructor = subrClass.getDeclaredConstructor( classes );
            // An anonymous subclass's constructor is package-private, and a module's package is
            // another package to this class.
            constructor.setAccessible( true );
        } catch( Exception e ) {
            System.err.println( name + ": Unable to get constructor for class " + className + ".\n" + e.getMessage() );
            Constructor[] allConstructors = subrClass.getDeclaredConstructors();
            System.err.println( "Found " + allConstructors.length + " constructors: " );
            for( int i = 0; i < allConstructors.length; i++ ) {
                System.err.println( "\t" + allConstructors[i] );
            }
            return null;
        }
        Object newSubr;
        try {
            Object[] objects;
            if( nArgs == -1 ) objects = new Object[1];
            else {
                objects = new Object[2];
                objects[1] = new Integer( nArgs );
            }
            objects[0] = name;
            newSubr = constructor.newInstance( objects );
        } catch( Exception e ) {
            System.err.println( name + ": Unable construct instance for class " 
                    + className + ".\n" + e.getMessage() );
            return null;
        }
        if( !( newSubr instanceof Subr ) ) {
            System.err.println( name + ": Class " + className + " does not extend Subr." );
            return null;
        }

        ((Subr)newSubr).numArgs = nArgs;
        ((Subr)newSubr).next = null;
        ((Subr)newSubr).functor.subr = null;
	// The fields reset above leave the new subr unlinked; the atomdef for its name, later in the
	// file, links it into that atom's subr chain.
	putReference(id, (Subr)newSubr);
        return (Subr)newSubr;
    }

    /**
     * Returns the term of the first non-text child; an empty value element, or a node that is not
     * a value element, gives null after a message.
     */
    public Term parseValueNode(Node child) {
    	if (child.getNodeName().equals(VALUE)) {
    		Node valueNode = null;
    		NodeList ops = child.getChildNodes();
    		for (int j=0; valueNode == null && j < ops.getLength(); j++) {
    			if (!ops.item(j).getNodeName().equals(TEXT)) valueNode = ops.item(j);
    		}
    		if (valueNode != null) return(parseNode(valueNode));
    	}
    	System.err.println("Invalid value node.");
    	return(null);
    }

    /**
     * Both attributes must be non-empty and the offset an int; the variable then comes from
     * Variable.unserialise with the interned name.
     */
    public Variable parseVariableNode(Node child) {
    	if (!child.getNodeName().equals(VARIABLE) || !(child instanceof Element)) {
    		System.err.println("Invalid variable node.");
    		return(null);
    	}

    	String name = unMapName( ((Element)child).getAttribute(NAME) );
    	String offset = ((Element)child).getAttribute(OFFSET);

    	if (name.equals("") || offset.equals("")) {
    		System.err.println("Invalid variable node.");
    		return(null);
    	}

    	int o;
    	try {
    		o = Integer.parseInt(offset);
    	} catch (NumberFormatException nfe) {
    		System.err.println("Invalid variable node.");
    		return(null);
    	}

    	return(Variable.unserialise(Atom.intern(name), o));
    }

    /**
     * Resolves a reference element to the term registered under its id. An id not yet registered
     * gives null after lookUpReference's message. An empty id, or one that is not a number, also
     * gives null.
     */
    public Term parseReferenceNode(Node child) {
    	if (!child.getNodeName().equals(REFERENCE) && !(child instanceof Element)) {
    		System.err.println("Invalid reference node.");
    		return(null);
    	}

    	String id = ((Element)child).getAttribute(ID);
    	if (id.equals("")) {
    			System.err.println("Invalid reference node.");
    			return(null);
    	}

    	try {
    		return(lookUpReference(Long.parseLong(id)));
    	}
    	catch (NumberFormatException nfe) {
    		idParseError(id, nfe);
    	}

    	System.err.println("Invalid reference node.");
    	return(null);
    }

    /**
     * Reports the id that failed to parse; the exception itself is not printed.
     */
    public void idParseError(String id, NumberFormatException nfe) {
    	System.err.println("Unable to parse reference ID " + id + ".");
    }
    /**
     * A singly linked list held in ascending id order, used by serialiseReferences to write each
     * pass's bodies in id order.
     */
    class IDList {
	    long id;
	    Term term;
	    IDList next;
	    
	    IDList(long id, Term term) {
		    this.id = id;
		    this.term = term;
		    this.next = null;
	    }
	    
	    IDList(long id, Term term, IDList next) {
		    this.id = id;
		    this.term = term;
		    this.next = next;
	    }
	    
	    /**
	     * Inserts in order without replacing the head object. A smaller id is swapped into this
	     * node, and the old contents move to a new next node. Example: head 5, adding 3 gives 3
	     * then 5; adding 7 then walks to the tail and gives 3, 5, 7. An id equal to one present
	     * goes after it.
	     */
	    void add(long id, Term term) {
		    if (id < this.id) {
			    this.next = new IDList(this.id, this.term, this.next);
			    this.id = id;
			    this.term = term;
		    }
		    else if (this.next == null) {
			    this.next = new IDList(id, term);
		    }
		    else this.next.add(id, term);
	    }
    }
}
