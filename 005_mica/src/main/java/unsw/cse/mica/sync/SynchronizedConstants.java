package unsw.cse.mica.sync;

/**
 * Constants.
 */
public interface SynchronizedConstants
{
    /**
     * The slot naming the request mobs that a reply answers.
     */
    public static final String SLOT_REPLYTO = "replyTo";
}
