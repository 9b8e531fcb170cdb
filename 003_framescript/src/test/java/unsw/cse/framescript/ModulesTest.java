/*
 * Loads the path-planning and string-helper modules into the interpreter shared by all tests, then
 * checks room path planning, the string and slot builtins, botTCP over local sockets, and
 * save/restore across two separate interpreter processes. The BeforeAll hook must run first, since
 * it defines the proom frame every room and c1 instance uses. Each test picks its own prefixes
 * (p2, p3, c1, tcp1) because the interpreter keeps one global state. The process-based test shares
 * nothing between its two runs but the saved XML file.
 */
package unsw.cse.framescript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Path planning, the string helpers and botTCP. */
class ModulesTest {

    @BeforeAll
    static void load() {
        Fs.results("load_module(\"unsw.cse.framescript.PathPlanning\").\n"
            + "load_module(\"unsw.cse.framescript.ColmModule\").\n"
            + "proom ako object.\n");
    }

    /** Rooms p<n>s, p<n>a, p<n>b, p<n>t, p<n>u: s borders a and b, both border t, u borders none. */
    private static String rooms(String p, int costA, int costB) {
        // The two routes s-a-t and s-b-t have the same length and differ only in the cost given to
        // a or b, so the chosen path shows which cost the planner took into account.
        return p + "s isa proom with name: \"s\" variable_cost: 1.\n"
            + p + "a isa proom with name: \"a\" variable_cost: " + costA + ".\n"
            + p + "b isa proom with name: \"b\" variable_cost: " + costB + ".\n"
            + p + "t isa proom with name: \"t\" variable_cost: 1.\n"
            + p + "u isa proom with name: \"u\" variable_cost: 1.\n"
            + "borders of " + p + "s = [" + p + "a, " + p + "b].\n"
            + "borders of " + p + "a = [" + p + "s, " + p + "t].\n"
            + "borders of " + p + "b = [" + p + "s, " + p + "t].\n"
            + "borders of " + p + "t = [" + p + "a, " + p + "b].\n"
            + "borders of " + p + "u = [].\n"
            + p + "all = [" + p + "s, " + p + "a, " + p + "b, " + p + "t, " + p + "u].\n";
    }

    @Test
    void cheapestOfTwoPathsAndNoPath() {
        // the dearer room comes first among s's borders, so the first path found is not the cheapest
        Fs.results(rooms("p2", 5, 1) + rooms("p3", 1, 5));
        // With a=5 and b=1 the plan goes through b; with a=1 and b=5 it goes through a. The
        // unreachable room u gives the empty list, printed directly rather than through forall,
        // and start equal to goal gives just s.
        assertEquals(List.of("[ \"s\" \"b\" \"t\" ]", "[ \"s\" \"a\" \"t\" ]", "[ ]", "[ \"s\" ]"),
            Fs.results("forall r in room_path_plan(p2s, p2t, p2all) : name of r.\n"
                + "forall r in room_path_plan(p3s, p3t, p3all) : name of r.\n"
                + "room_path_plan(p2s, p2u, p2all).\n"
                + "forall r in room_path_plan(p2s, p2s, p2all) : name of r.\n"));
    }

    @Test
    void stringAndSlotHelpers() {
        // A missing slot gives the null atom, printed as ** Done. nth_char counts from zero, so
        // index 1 of "hello" is "e" and index 2 is "l". str_2_list makes one string per character,
        // and the empty string gives an empty list.
        assertEquals(List.of("<Instance Frame c1>", "\"Ann\"", "\"Ann\"", "** Done", "<Expr c1nth(n)>", "\"e\"",
                "\"l\"", "[ \"a\" \"b\" \"c\" ]", "[ ]", "[ \"a\" \"\\\" ]"),
            Fs.results("c1 isa proom with name: \"Ann\".\n"
                + "get(c1, name).\n"
                + "get(c1, \"name\").\n"
                + "get(c1, age).\n"
                + "c1nth(n) = nth_char(n, \"hello\").\n"
                + "c1nth(1).\n"
                + "c1nth(2).\n"
                + "str_2_list(\"abc\").\n"
                + "str_2_list(\"\").\n"
                // this module's string reader: an escaped backslash before the closing quote
                + "str_2_list(\"a\\\\\").\n"));
    }

    @Test
    @Timeout(20)
    void botTcpReadsLinesAndWritesEachResponse() throws Exception {
        Fs.results("tcp1 :: domain tcpd\n"
            + "  * hello * => [Hi there]\n"
            + "  * bye * => [Goodbye]\n"
            + ".\n");
        InetAddress local = InetAddress.getByName("localhost");
        // botTCP is expected to read its input lines from port 6789 and send each response to port
        // 1234, both on localhost; binding fails if either port is already in use.
        try (ServerSocket lines = new ServerSocket(6789, 50, local);
             ServerSocket answers = new ServerSocket(1234, 50, local)) {
            // the line server: sends two sentences at once, then closes
            CompletableFuture<Void> feed = CompletableFuture.runAsync(() -> {
                try (Socket s = lines.accept(); OutputStream o = s.getOutputStream()) {
                    // Closing the socket after both lines ends the bot's input, and that is what
                    // lets botTCP return.
                    o.write("hello you\nbye now\n".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // This blocks until botTCP returns. The output holds the reply to the starting <<
            // hello >>, one "? " line per response, and "Bye!" once input ends.
            String out = Fs.run("botTCP(tcpd, << hello >>).\n");
            // get rethrows any failure of the line server, so a broken feed fails the test here.
            feed.get();
            assertEquals("> Hi there\n? Hi there\n? Goodbye\n? Bye!\n> ", out);
            // each response came on a connection of its own, which the bot closed
            List<String> got = new ArrayList<>();
            // The bot's two connections wait in the server's backlog, so accepting them after
            // botTCP has returned still yields them in order. readAllBytes returns only once the
            // bot closes each connection, and the timeout bounds that wait.
            for (int i = 0; i < 2; i++)
                try (Socket s = answers.accept()) {
                    s.setSoTimeout(5000);
                    got.add(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                }
            assertEquals(List.of("Hi there\n", "Goodbye\n"), got);
        }
    }

    /** The interpreter as the README starts it, on this module's class path (its XMLSerialiser first). */
    static String interpreter(String stdin) throws Exception {
        // On a class path the first entry wins, so any class present in both locations loads from
        // this module's build output.
        String cp = new File(ColmModule.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
            + File.pathSeparator
            + new File(FrameScript.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
            "unsw.cse.framescript.FrameScript").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin gives the interpreter end of input, so it exits; stderr is discarded so
        // only prompts and results are read.
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        return out;
    }

    @Test
    void saveAfterAConversationAndRestoreAFunctionWithLocals(@TempDir Path dir) throws Exception {
        String xml = dir.resolve("s.xml").toString();
        // endsWith ignores the output of the definitions and checks only the last replies. The
        // rule for back calls previous_topic before giving its text.
        assertTrue(interpreter("f(x) = (var a, b; a = x + 1; b = a * 2; b).\n"
            + "s :: domain d failsafe oops  * hi * => [hello]  * back * => [#previous_topic() back] .\n"
            + "oops :: * => [oops ^0] .\n"
            + "new_event(d, << hi >>).\n"
            + "new_event(d, << back >>).\n"
            + "save(\"" + xml + "\").\n").endsWith("> << hello >>\n> << back >>\n> ** Done\n> "));
        // After restore, f(2) traces a=3, b=6. "blah" matches no rule, so the failsafe topic oops
        // answers and echoes the input through ^0.
        assertTrue(interpreter("restore(\"" + xml + "\").\nf(2).\nnew_event(d, << hi >>).\nnew_event(d, << blah >>).\n")
            .endsWith("> ** Done\n> 6\n> << hello >>\n> << oops blah >>\n> "));
    }
}
