package unsw.cse.framescript;

/** A string literal not closed on its line. */
public class StringNotClosedException extends SyntaxError {

    private static final long serialVersionUID = 1;

    /**
     * where is the Atomiser handed on to SyntaxError.
     */
    public StringNotClosedException(String message, Atomiser where) {
        super(message, where);
    }
}
