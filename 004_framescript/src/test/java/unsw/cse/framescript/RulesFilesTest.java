/*
 * Covers ripple-down rules, ask, file loading and output, modules, tracing and saving state. Tests
 * that read answers from standard input, or that need a fresh interpreter, start the real program
 * through Repl.main and compare its whole standard output. The others use Repl.results or
 * Repl.load in the shared interpreter. Files are written under a @TempDir directory.
 */
package unsw.cse.framescript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ripple-down rules, ask, files, modules, trace/verbose, save and restore. */
class RulesFilesTest {

    /** A module for load_module: its init registers test_mod/1. */
    public static class TestModule {
        /**
         * Run by load_module given this class's name, it registers test_mod for one argument.
         * test_mod evaluates a[1], its argument, and returns it in a string after "mod ".
         */
        public static void init() throws FSException {
            new Subr("test_mod", 1) {
                public Term apply(Instance i, Term[] a, StackFrame s) throws FSException {
                    return new FSString("mod " + a[1].eval(i, s));
                }
            };
        }
    }

    /**
     * flies is a ripple-down rule: legs == 2 concludes yes with tweety as its case, and an
     * exception concludes no, with pingu as its case, when penguin is yes. if_replaced calls
     * fix_rdr, so replacing a flies value can add a rule. The four instances give rdr cases that
     * differ in penguin and big.
     */
    static final String BIRDS = "bird ako object with legs: default 2\n"
        + "  flies: if_needed if legs == 2 then yes because tweety\n"
        + "           except (if penguin == yes then no because pingu) else no\n"
        + "         if_replaced fix_rdr() .\n"
        + "tweety isa bird.\npingu isa bird with wings: 2 penguin: yes .\nemu isa bird with wings: 2 penguin: no .\n"
        + "ostrich isa bird with wings: 2 big: yes penguin: no .\n";

    @Test
    void rdrAsksEachInstanceAndAddsTheExceptionRule(@TempDir Path dir) throws Exception {
        // The birds file is loaded at startup. The stdin lines after rdr answer its questions in
        // the order that the expected output shows.
        Path birds = Files.writeString(dir.resolve("birds.fs"), BIRDS);
        // Each answer is read from its own line: the statement's and the answers' newlines answer nothing.
        String out = Repl.main("flies of tweety.\nflies of pingu.\n(true and not false) or false.\n"
            + "rdr(bird, flies).\n\n\nruns\ny\ny\nwalks\ny\nkiwi isa bird with wings: 2 big: no penguin: no.\n"
            // replace fires fix_rdr: nothing to ask while the last rule's case (ostrich) has that value.
            + "flies of kiwi.\nreplace(kiwi, flies, walks).\nreplace(kiwi, flies, hops).\nn\ny\n"
            + "flies of new(bird, penguin = no, big = no).\n", birds.toString());
        // rdr accepts tweety and pingu with blank lines, corrects emu to runs with two conditions,
        // and corrects ostrich to walks with big == yes. kiwi then gets runs, and replacing with
        // walks asks nothing. Replacing with hops rejects big != yes and accepts big == no, so a
        // new bird with those slots gives hops.
        assertEquals("FrameScript System\n> yes\n> no\n> true\n"
            + "> What is the correct conclusion for tweety? [yes]\n"
            + "What is the correct conclusion for pingu? [no]\n"
            + "What is the correct conclusion for emu? [yes]\n"
            + "Does penguin != yes help explain the exception?\n"
            + "Does penguin == no help explain the exception?\n"
            + "What is the correct conclusion for ostrich? [runs]\n"
            + "Does big == yes help explain the exception?\n"
            + "** Done\n> <Instance Frame kiwi>\n> runs\n> walks\n"
            + "> Does big != yes help explain the exception?\nDoes big == no help explain the exception?\n"
            + "hops\n> hops\n> exit=0", out);
    }

    @Test
    void askReadsTheAnswerFromInput() throws Exception {
        // ask prints its question and returns the next input line, so x becomes red.
        assertEquals("FrameScript System\n> colour?\nred\n> \"red!\"\n> exit=0",
            Repl.main("x = ask(\"colour?\").\nred\nas_string(x, \"!\").\n"));
        // no answer at the end of input is the null atom
        assertEquals("FrameScript System\n> q\n** Done\n> exit=0", Repl.main("ask(\"q\").\n"));
    }

    @Test
    void filesOutputAndModules(@TempDir Path dir) throws Exception {
        // a.fs loads inner/b.fs by a relative path, and from_a is expected to be 42, so that path
        // is resolved against sub/.
        Files.createDirectories(dir.resolve("sub/inner"));
        Files.writeString(dir.resolve("sub/a.fs"), "load(\"inner/b.fs\").\nfrom_a = from_b + 1.\n");
        Files.writeString(dir.resolve("sub/inner/b.fs"), "from_b = 41.\n");
        // The first output_to_file writes one to o.txt; reopening with true appends two, and maybe
        // as the flag is an error.
        String o = dir.resolve("o.txt").toString();
        assertEquals(List.of("** Done", "42", "** Done", "** Done", "FS Exception: output_to_file - "
                + "argument 2 must be a boolean.", "(maybe == maybe)", "** Done", "\"mod 3\"",
                "FS Exception: load_module - class NoSuchModule not found"),
            Repl.results("load(\"" + dir.resolve("sub/a.fs") + "\").\nfrom_a.\n"
                + "output_to_file(\"" + o + "\"); print(one); close_output().\n"
                + "output_to_file(\"" + o + "\", true); print(two); close_output(\"" + o + "\").\n"
                + "output_to_file(\"" + o + "\", maybe).\n"
                + "load_module(\"unsw.cse.framescript.RulesFilesTest$TestModule\").\ntest_mod(3).\n"
                + "load_module(\"" + dir + "\", \"NoSuchModule\").\n"));
        // Only the printed words reached the file; the loop's result lines stayed in the captured
        // output.
        assertEquals("one\ntwo\n", Files.readString(dir.resolve("o.txt")));
    }

    @Test
    void traceAndVerbose() throws Exception {
        // trace writes to System.err, so it is swapped for a buffer and restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            Repl.run("trace(true).\n1 + 2.\ntrace(false).\n3 + 4.\n");
        } finally {
            System.setErr(err);
        }
        // Calls after trace(true) log an entry line (|>) and an exit line with the result (|<).
        // trace(false) logs only its entry, and 3 + 4 logs nothing.
        assertEquals("< trace - true\n|> +(1, 2)\n|< + - 3\n|> trace(false)\n",
            bytes.toString().replace("\r\n", "\n"));
        // While loading, results print only while verbose is on: verbose(true) shows true and 1 +
        // 2 shows 3, but 5 after verbose(false) shows nothing.
        assertEquals("true\n3\n", Repl.load("verbose(true).\n1 + 2.\nverbose(false).\n5.\n"));
    }

    @Test
    void restoreIntoAFreshInterpreterAnswersAsTheSavedOne(@TempDir Path dir) throws Exception {
        // The state holds a function with a local, the birds and two chat domains. The second
        // domain names oops as its failsafe, and the test expects oops to answer input that its
        // own rule does not match.
        Path state = Files.writeString(dir.resolve("state.fs"),
            "sq(n) = (var a; a = n * n; a = a + 1; a - 1).\n" + BIRDS
            + "greet :: domain chat\n  * my name is * => [Hi ^2]\n  * anything *\n.\n"
            + "fsafe :: domain chat2 failsafe oops  * hi * => [hello] .\noops :: * => [oops ^0] .\n");
        String classes = new File(RulesFilesTest.class.getProtectionDomain().getCodeSource()
            .getLocation().toURI()).getPath();
        // The module is loaded in both processes, so test_mod exists before saving and after
        // restoring.
        String module = "load_module(\"" + classes + "\", \"unsw.cse.framescript.RulesFilesTest$TestModule\").\n";
        String xml = dir.resolve("st.xml").toString();
        // The domain is saved after a conversation, with its history.
        assertEquals("FrameScript System\n> ** Done\n> << Hi al >>\n> ** Done\n> exit=0",
            Repl.main(module + "new_event(chat, << my name is al >>).\nsave(\"" + xml + "\").\n",
                state.toString()));
        // This process loads no files and only restores st.xml. sq(5), the birds' answers, greet's
        // ^2 reply, test_mod and the failsafe's oops blah show that the restored state answers
        // like the saved one.
        String out = Repl.main(module + "restore(\"" + xml + "\").\nsq(5).\nflies of pingu.\n"
            + "flies of emu.\nnew_event(chat, << my name is jo >>).\nnew_event(chat, << anything >>).\n"
            + "test_mod(1).\nnew_event(chat2, << blah >>).\nprint_as_text(greet).\n");
        // The two ** Done lines come from load_module and restore.
        assertTrue(out.startsWith("FrameScript System\n> ** Done\n> ** Done\n> 25\n> no\n> yes\n"
            + "> << Hi jo >>\n> << anything >>\n> \"mod 1\"\n> << oops blah >>\n"), out);
        // The last rule, answering ^0, prints as its bare pattern.
        assertTrue(out.contains("\t* anything *\n.\n<Script greet>"), out);
    }
}
