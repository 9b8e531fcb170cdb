package unsw.cse.framescript;

/** A running conversation with a domain (a console bot or a blackboard agent). */
public interface Conversation {

    void processInput(String input) throws FSException;

    void processInput(String input, String[] alternatives) throws FSException;

    /**
     * Input already built as a pattern, not a string to be parsed.
     */
    void processInput(Pattern input) throws FSException;

    /** Text sent after the last alternative answer. */
    void setNoMoreAltsSuffix(Term suffix);
}
