package unsw.cse.mica.util;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>A handler that can be placed on the stack of a StackHandler.
 * The stack allows "micro"
 * handlers that share the handler stack, provides central code
 * for processing arbitrary amounts of nested elements and
 * alleviates the problem of content being appended to containing
 * handlers e.g. when using char buffers or StringBuffers.</p>
 * 
 *
 **/
public abstract class StackableHandler extends DefaultHandler {

    /***
     * <p>Sets the current stack handler for this handler. This can be
     * used for pushing new handlers on the stack.
     */
    public void setStackHandler (StackHandler stack) {
	// Set by StackHandler on push and cleared to null on pop.
	this.stack = stack;
    }
    
    /***
     * <p>Push a new handler onto the stack, which becomes the current
     * handler.
     */
    public void push (StackableHandler handler) {
       // Valid only while this handler is on a StackHandler; otherwise the reference is null.
       stack.push (handler);
    }
    
    /***
     * <p>Pop the current handler and set the new one.
     */
    public void pop () throws SAXException {
      pop (null);
    }
    
    /***
     * <p>Pop the current handler and set the new one. The given object
     * is passed to the onPopped() method.
     */
    public void pop (Object userInfo) throws SAXException {
        // After this handler has been popped the reference is null, so a second pop does nothing.
        if (stack!=null) {
	    stack.pop (userInfo);
        }
    }
        
    /***
     * <p>Called from the StackHandler when the handler was
     * successfully popped from the Stack.
     * May be overwritten 
     */
    public void onPopped (StackableHandler poppedHandler, Object userInfo) throws SAXException {
    }

    /*-----------------------------------------------------------*/
    /** Current StackHandler. */
    private StackHandler stack;
    
    /*-----------------------------------------------------------*/

}
