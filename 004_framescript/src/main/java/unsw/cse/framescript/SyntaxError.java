package unsw.cse.framescript;

/** An error in FrameScript source text. */
public class SyntaxError extends FSException {

    private static final long serialVersionUID = 1;

    /**
     * Without a reader the file and line fields stay as FSException leaves them.
     */
    public SyntaxError(String message) {
        super(message);
    }

    /** where (may be null) gives the file and line the reader had reached. */
    public SyntaxError(String message, Atomiser where) {
        super(message);
        // A null reader leaves the position fields as the superclass set them.
        if (where != null) {
            file = where.file;
            lineno = where.lineno();
        }
    }
}
