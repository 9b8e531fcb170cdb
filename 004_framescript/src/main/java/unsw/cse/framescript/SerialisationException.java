package unsw.cse.framescript;

/** A saved state that cannot be read back. */
public class SerialisationException extends Exception {

    /**
     * Exceptions are Serializable, so this fixes the class's serial id.
     */
    private static final long serialVersionUID = 1;

    public SerialisationException(Exception cause) {
        super(cause);
    }
}
