package unsw.cse.framescript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper for the interpreter's tests: runs FrameScript source text and returns what it
 * printed. The interpreter's state (atoms, their values and subroutines) is global to the JVM, so
 * FrameScript.init() runs once and every run sees what earlier runs defined; tests pick names of
 * their own.
 */
final class Repl {

    private Repl() {
    }

    /**
     * Runs source through the interactive read-eval loop (Utils.evloop with no file) and returns
     * the printed output, prompts ("> ") included.
     */
    static synchronized String run(String source) {
        // No file is passed, so the loop prompts and prints each result.
        return capture(() -> Utils.evloop(new Parser(new Atomiser(source)), null));
    }

    /**
     * The output of run(source) as lines, each with its leading prompts removed, empty lines
     * dropped: "1 + 2. print(3)." gives ["3", "3", "3"].
     */
    static List<String> results(String source) {
        List<String> lines = new ArrayList<>();
        for (String line : run(source).split("\n")) {
            // Several prompts can precede one output line, so all of them are stripped.
            while (line.startsWith("> "))
                line = line.substring(2);
            if (!line.isEmpty())
                lines.add(line);
        }
        return lines;
    }

    /** Loads source as a file through Utils.loadFile and returns what the load printed. */
    static synchronized String load(String source) throws IOException {
        File f = File.createTempFile("fsload", ".fs");
        try {
            Files.write(f.toPath(), source.getBytes(StandardCharsets.UTF_8));
            return capture(() -> Utils.loadFile(f.getPath()));
        } finally {
            f.delete();
        }
    }

    /**
     * Starts the real program (FrameScript.main) in a new JVM with the given files, feeds it stdin
     * and returns its standard output followed by "exit=<status>".
     */
    static String main(String stdin, String... files) throws Exception {
        List<String> cmd = new ArrayList<>();
        // Runs the child on the same Java installation as the tests.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        // The class path is the directory or jar that FrameScript was loaded from.
        cmd.add(new File(FrameScript.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        cmd.add("unsw.cse.framescript.FrameScript");
        for (String f : files)
            cmd.add(f);
        // Standard error is discarded, so only standard output is compared.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the interpreter end of input, which ends its loop.
        p.getOutputStream().close();
        // Reading to the end before waiting keeps a full output pipe from blocking the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A child still running after 20 seconds is killed, and the test fails.
        if (!p.waitFor(20, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("interpreter did not end");
        }
        return out + "exit=" + p.exitValue();
    }

    interface Body {
        void run() throws Exception;
    }

    static String capture(Body body) {
        PrintStream saved = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            FrameScript.init();
            saved = FrameScript.out;
            // Autoflush keeps nothing buffered when the stream is swapped back.
            FrameScript.out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
            body.run();
        } catch (Exception e) {
            // Any exception fails the test, with the exception as the cause.
            throw new AssertionError(e);
        } finally {
            // saved is null only when init threw before out was replaced.
            if (saved != null)
                FrameScript.out = saved;
        }
        // Line endings are normalised so the expected strings hold on every platform.
        return bytes.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
    }
}
