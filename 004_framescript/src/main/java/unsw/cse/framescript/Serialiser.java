package unsw.cse.framescript;

import java.io.IOException;

/** Saves the interpreter's state to a file and restores it. */
public interface Serialiser {

    void serialiseTo(String filename) throws IOException;

    /**
     * IOException reports file failures; SerialisationException reports content that cannot be
     * restored.
     */
    void unserialiseFrom(String filename) throws IOException, SerialisationException;
}
