/*
 * Parses a type description document with SAX, turning each mobdecl element and its parent
 * children into a LocalTypeManager.addType call when the mobdecl closes. Include elements read
 * further files or directories into the same manager during the parse. TypeExceptions are wrapped
 * in SAXException to leave the callbacks, and fromXML unwraps them again.
 */
package unsw.cse.mica.data;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unsw.cse.mica.util.StackableHandler;

public class LocalTypeManagerXMLHandler extends StackableHandler {
	
	public static final String ELEMENT_TYPEDESC = "typedesc";
	public static final String ELEMENT_MOBDECL = "mobdecl";
	public static final String ELEMENT_INCLUDE = "include";
	
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_PERSISTENCE = "persistence";
	public static final String ATTRIBUTE_DIR = "dir";
	public static final String ATTRIBUTE_FILE = "file";
	
	public static final String ELEMENT_PARENT = "parent";
	
	private LocalTypeManager types;
	/**
	 * Name, persistence and parents of the open mobdecl; all are null between declarations.
	 */
	private String name;
	private String persistence;
	private ArrayList parents;
	
	public LocalTypeManagerXMLHandler() {
		setTypeManager(new LocalTypeManager());
	}
	
	public LocalTypeManagerXMLHandler(LocalTypeManager types) {
		setTypeManager(types);
	}
	
	/**
	 * Sets the local type manager associated with this handler.
	 * @param types the new type manager to use
	 */
	public void setTypeManager(LocalTypeManager types) {
		this.types = types;
	}

	public void startElement (String uri, String name, String qName, Attributes attrs) throws SAXException {
		if (qName.equals(ELEMENT_MOBDECL)) {
			this.name = attrs.getValue(ATTRIBUTE_NAME);
			this.persistence = attrs.getValue(ATTRIBUTE_PERSISTENCE);
			this.parents = new ArrayList();
		} else if (qName.equals(ELEMENT_PARENT)) {		    
			String parent = attrs.getValue(ATTRIBUTE_NAME);
			parents.add(parent);
		} else if (qName.equals(ELEMENT_INCLUDE)) {
			// A non-null name means a mobdecl is still open, since endElement clears it.
			if (this.name != null) {
				throw new SAXException(new TypeException("Error: <" + ELEMENT_INCLUDE + "> cannot be specified inside a <" + ELEMENT_MOBDECL + ">"));
			}
			String includeDir = attrs.getValue(ATTRIBUTE_DIR);
			String includeFile = attrs.getValue(ATTRIBUTE_FILE);
			// Exactly one of dir and file must be given; both or neither end in the error below.
			if (includeDir != null && includeFile == null) {
				File f = new File(includeDir);
				if (!f.isAbsolute()) {
					// Relative paths are resolved against the directory of the file being read, so
					// they need the parse to have been started by readTypeFile.
					File cf = types.getCurrentFile().getParentFile();
					f = new File(cf, includeDir);
				}
				try {
					types.loadTypesDirectory(f.getAbsolutePath());
				} catch (TypeException e) {
					throw new SAXException(e);
				}
			} else if (includeFile != null && includeDir == null) {
				File f = new File(includeFile);
				if (!f.isAbsolute()) {
					File cf = types.getCurrentFile().getParentFile();
					f = new File(cf, includeFile);
				}
				try {
					types.readTypeFile(f);
				} catch (TypeException e) {
					throw new SAXException(e);
				}
			} else {
				throw new SAXException(new TypeException("Error: <" + ELEMENT_INCLUDE + "> must have either a '" + ATTRIBUTE_DIR + "' or a '" + ATTRIBUTE_FILE + "' attribute"));
			}			
		}
	}

	public void endElement (String uri, String name, String qName) throws SAXException {	
		if (qName.equals(ELEMENT_TYPEDESC)) {
			pop();
		} else if (qName.equals(ELEMENT_MOBDECL)) {
			// A mobdecl with no parent elements gives an empty array, which addType turns into a
			// "mob" parent.
			String[] parentsArr = (String[])parents.toArray(new String[parents.size()]);
			try {
				types.addType(this.name, this.persistence, parentsArr);
			} catch (TypeException e) {
				throw new SAXException(e);
			}
			// Cleared so a later include is accepted and the next mobdecl starts fresh.
			this.name = null;
			this.persistence = null;
			this.parents = null;
		}
	}
	
	public static LocalTypeManager fromXML(String xml) throws TypeException {
		return LocalTypeManagerXMLHandler.fromXML(new StringReader(xml));
	}
	
	public static LocalTypeManager fromXML(Reader r) throws TypeException {
		
		// A new manager, already holding "mob", receives every declaration in the document.
		LocalTypeManager types = new LocalTypeManager();
		
		InputSource in = new InputSource(r);
		LocalTypeManagerXMLHandler handler = new LocalTypeManagerXMLHandler(types);
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = spf.newSAXParser();
			parser.parse(in, handler);
		} catch (Exception e) {
			if (e instanceof SAXException) {
				// Hands back the TypeException thrown inside a callback, e.g. an unknown parent
				// name rejected by addParent, instead of its wrapper; any other failure is wrapped
				// in a new TypeException.
				if (e.getCause() != null && e.getCause() instanceof TypeException) {
					throw (TypeException)e.getCause();
				} 
			}
			throw new TypeException(e);
		}
		
		return types;
	}
}
