package unsw.cse.framescript;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs FrameScript source through the interpreter's read-eval loop (Utils.evloop) and
 * returns what it printed. The interpreter's state is global to the JVM, so tests pick names of
 * their own.
 */
final class Fs {

    private Fs() {
    }

    /** The printed output, prompts included. */
    static synchronized String run(String source) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Stays null until init() succeeds, so the finally block restores the stream only after it
        // was actually replaced.
        PrintStream saved = null;
        try {
            FrameScript.init();
            saved = FrameScript.out;
            // Autoflush is on, so everything printed is already in bytes by the time evloop
            // returns.
            FrameScript.out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
            Utils.evloop(new Parser(new Atomiser(source)), null);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            if (saved != null)
                FrameScript.out = saved;
        }
        // Line endings are normalised, so expected strings can use \n on any platform.
        return bytes.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
    }

    /** The printed lines, each without its leading prompts, empty lines dropped. */
    static List<String> results(String source) {
        List<String> lines = new ArrayList<>();
        for (String line : run(source).split("\n")) {
            // A line can start with several prompts, for example from statements that printed
            // nothing, so all of them are stripped.
            while (line.startsWith("> "))
                line = line.substring(2);
            if (!line.isEmpty())
                lines.add(line);
        }
        return lines;
    }
}
