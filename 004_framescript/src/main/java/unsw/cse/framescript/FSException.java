package unsw.cse.framescript;

import java.net.URL;

/** FrameScript runtime error exception.
 */
public class FSException extends Exception {

    private static final long serialVersionUID = 1;
    
    String message = null;
    Exception cause = null;
    StackFrame stack;
    URL file = null;
    /**
     * -1 means no line is known; it stays so unless a stack frame supplies one.
     */
    int lineno = -1;
    
    /** Create a FrameScript exception with a message.
        @param message a string describing the exception
        */
    public FSException(String message) {
	super(message);
	this.message = message;
    }
    
    /** Create a FrameScript exception with a message - called by
        built in functions.
        @param message a string describing the exception
        @param stack the StackFrame which invoked the Subr
    */
    public FSException(String message, StackFrame stack) {
	super(message);
	this.message = message;
	this.stack = stack;
	getFileData();
    }
    
    /** Create a FrameScript exception propigating a regular java exception.
        @param cause an Exception describing the cause of the exception
        */
    public FSException(Exception cause) {
	super(cause);
	this.cause = cause;
    }
    
    /** Create a FrameScript exception based on a lower level exception,
        providing a Frame Script stack for diagnositics.
        @param cause an Exception describing the cause of the Frame Script
        exception
        @param stack the StackFrame which invoked the code which caused the exception
        */
    public FSException(Exception cause, StackFrame stack) {
	super(cause);
	this.cause = cause;
	this.stack = stack;
	getFileData();
    }
    
    /** Fetch the detailed error message.
        @return the detailed error message
    */
    public String getMessage() {
	String message = null;
	if (this.message == null) {
	    if (cause != null) {
		message = cause.getMessage();
	    }
	    if (message == null)
		message = super.getMessage();
	} else  {
	    message = this.message;
	}
	// The prefix appears only when a stack frame gave a file, producing e.g. file(12): Divide by
	// zero error.
	if (file != null) {
	    return file + "(" + lineno + "): " + message;
	} else {
	    return message;
	}
    }
    
    /** Each time an exception is thrown out of a subroutine, the parent
        subroutine supplies its stack here so that a complete stack trace
        can be presented.
        @param stack the parent stack frame.
        @throws <CODE>FSException</CODE> the FSException is thrown again.
        */
    public FSException setParentStackFrame(StackFrame stack) throws FSException {
	if (this.stack == null) {
	    this.stack = stack;
	    getFileData();
	} else if (this.stack != stack) {
	    StackFrame current = this.stack;
	    while (current.prev != null && current.prev != stack) {
		current = current.prev;
	    }
	    current.prev = stack;
	}
	throw this;
    }
    
    /** Take the file and line number from the stack frame, if it has them.
     */
    void getFileData() {
	if (stack != null && stack.file != null && stack.lineno != -1) {
	    file = stack.file;
	    lineno = stack.lineno;
	}
    }

    /** Display the Frame Script stack trace for this exception
     */
    public void dumpStack() {
	if (stack != null) {
	    stack.dump();
	}
    }
    
}
