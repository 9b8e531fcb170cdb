package unsw.cse.framescript;

import java.io.IOException;

public class FSIOException extends FSException {

    private static final long serialVersionUID = 1;
    
    String funct;
    String filename;
    
    public FSIOException(String funct, String filename, IOException e) {
	super(e);
	this.funct = funct;
	this.filename = filename;
    }
    
    /** Fetch the detailed error message.
        @return the detailed error message
        */
    public String getMessage() {
	String s = "";
	if (funct != null) {
	    s = funct + " - ";
	}
	if (filename != null) {
	    s = s + filename + " - ";
	}
	return s + cause.getMessage();
    }
    
    /** Output the full java stack trace
        */
    public void printStackTrace() {
	cause.printStackTrace();
    }
}
