package unsw.cse.framescript;

import unsw.cse.mica.MicaException;

/** A Mica error met by a FrameScript subroutine, so the subroutine can throw it as an FSException.
 */
public class FSMicaException extends FSException {

    private static final long serialVersionUID = 1;

    public FSMicaException(MicaException e) {
	super(e);
    }

    /** Fetch the detailed error message.
        @return the message of the Mica exception
        */
    public String getMessage() {
	// Both overrides go to cause. printStackTrace prints only cause's trace, not this exception's
	// own frames.
	return cause.getMessage();
    }

    /** Output the full java stack trace
        */
    public void printStackTrace() {
	cause.printStackTrace();
    }
}
