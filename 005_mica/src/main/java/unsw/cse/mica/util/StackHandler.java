package unsw.cse.mica.util;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * Handles a stack of XML handlers, all of which extending
 * StackableHandler. The stack allows "micro"
 * handlers that share the handler stack, provides central code
 * for processing arbitrary amounts of nested elements and
 * alleviates the problem of content being appended to containing
 * handlers e.g. when using char buffers or StringBuffers.</p>
 * 
 *
 **/
public class StackHandler  extends DefaultHandler {
    
    /**
     * The Stack of handlers
     **/
    private Stack stack = new Stack();
    
    /*-----------------------------------------------------------*/
    /**
     * Contructor with the initial handler
     **/
    public StackHandler (StackableHandler start) {
	// The start handler stays at the bottom: popping it makes stack.peek() throw
	// EmptyStackException.
	push (start);
    }
    
    /*-----------------------------------------------------------*/
    /***
     * Push a new handler onto the stack.
     */
    public void push (StackableHandler handler) {
	// The back-reference is set first so the handler can push or pop from its own callbacks.
	handler.setStackHandler (this);
	stack.push (handler);
	// top mirrors the stack's top; push and pop must keep both in step, since every event goes to
	// top.
	top = handler;
    }
    
    /*-----------------------------------------------------------*/
    /***
     * Pop the old handler and set the new one.
     */
    public void pop () throws SAXException {
	pop (null);
    }
    
    /***
     * Pop the old handler and set the new one.
     */
    public void pop (Object userInfo) throws SAXException {
	StackableHandler oldHandler = top;
	// Detaching the old handler turns any further pop() on it into a no-op.
	oldHandler.setStackHandler (null);
	stack.pop();
	top = (StackableHandler)stack.peek();
	// onPopped runs after top is updated, so the revealed handler can push again; userInfo carries
	// results back from the popped handler.
	top.onPopped (oldHandler, userInfo);
    }
    
    /*-----------------------------------------------------------*/
    /** Current stack handler. */
    private StackableHandler top;
    
    /*-----------------------------------------------------------*/
    // Filtering implementation.
    
    public void characters (char ch[], int start, int length) 
	throws SAXException {
	// Events reach only the top handler. A handler pushed inside startElement also gets that
	// element's endElement, so it must pop itself there.
	top.characters (ch, start, length);
    }
    
    public void endDocument () throws SAXException {
	top.endDocument();
    }
    
    public void endElement (String uri, String localName, String qName) 
	throws SAXException {
	top.endElement (uri, localName, qName);
    }
    
    public void endPrefixMapping (String prefix) throws SAXException {
	top.endPrefixMapping (prefix);
    }
    
    public void ignorableWhitespace (char ch[], int start, int length) 
	throws SAXException {
	top.ignorableWhitespace (ch, start, length);
    }
    
    public void processingInstruction (String target, String data) 
	throws SAXException {
	top.processingInstruction (target, data);
    }
    
    public void setDocumentLocator (Locator locator) {
	// Only the handler on top at this moment gets the locator; handlers pushed later never receive
	// it.
	top.setDocumentLocator (locator);
    }
    
    public void skippedEntity (String name) throws SAXException {
	top.skippedEntity (name);
    }
    
    public void startDocument () throws SAXException {
	top.startDocument();
    }
    
    public void startElement (String uri, String localName, 
			      String qName, Attributes atts) 
	throws SAXException {
	top.startElement (uri, localName, qName, atts);
    }
    
    public void startPrefixMapping (String prefix, String uri) 
	throws SAXException {
	top.startPrefixMapping (prefix, uri);
    }
    
    public void error (SAXParseException exception) 
	throws SAXException {
	top.error (exception);
    }
    
    public void fatalError (SAXParseException exception) 
	throws SAXException {
	top.fatalError (exception);
    }
    
    public void notationDecl (String name, String publicId, 
			      String systemId) throws SAXException {
	top.notationDecl (name, publicId, systemId);
    }
    
    public InputSource resolveEntity (String publicId, String systemId) 
	throws IOException, SAXException {
	return top.resolveEntity (publicId, systemId);
    }
    
    public void unparsedEntityDecl (String name, String publicId, 
				    String systemId, String notationName)
	throws SAXException {
	top.unparsedEntityDecl (name, publicId, systemId, notationName);
    }
    
    public void warning (SAXParseException exception) throws SAXException {
	top.warning (exception);
    }
    /*-----------------------------------------------------------*/
}
