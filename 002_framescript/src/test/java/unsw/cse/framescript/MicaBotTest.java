/*
 * Runs MicaBot, SimpleTextAgent and MicaBotSerialiser against an SQL blackboard opened once for
 * the whole class on a free local port. A recording agent named User connects, the greeting domain
 * is written to a file, and a main bot starts in this JVM through the FrameScript read-eval loop.
 * Tests send textFromUser mobs and wait for replies from bots run here with run, or from MicaBot
 * or AgentHandler in child JVMs started with java and ended with finish. withoutMainBot keeps the
 * main bot quiet where another bot must be the one to answer.
 */
package unsw.cse.framescript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.DefaultAgent2;
import unsw.cse.mica.agent.XMLOverTCPAgentTransport;
import unsw.cse.mica.blackboard.SQLBlackboard;
import unsw.cse.mica.blackboard.XMLOverTCPBlackboardTransport;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.runner.AgentHandler;
import unsw.cse.mica.util.ListProperties;

/** MicaBot, SimpleTextAgent and MicaBotSerialiser against a real blackboard. */
class MicaBotTest {

    /**
     * ^2 is the text matched by the second *. So "my name is Ann" matches with an empty first *
     * and answers "Nice to meet you Ann".
     */
    static final String DOMAIN = "greet :: domain greeting\n"
        + "  * my name is * => [Nice to meet you ^2]\n"
        + "  * hello * => [Hello there]\n"
        + "  * odd * => [RECOGALT #set_NOMOREALTS_suffix(sorry)]\n"
        + "  * good * => [got ^2]\n"
        + "  * tally * => [^(current_micabot()) has ^(length(instances_of(timerRequest)))]\n"
        + "  NOMOREALTS * => [none left ^1]\n"
        + "  * call yourself * => [now called ^(mica_connect(^2))]\n"
        + "  * who are you * => [I am ^(current_micabot())]\n"
        + "  * ask * => [answer ^(utterance of mica_write_wait_for_reply(head(mica_query("
        + "\"select * from mobs where typeof(mob, 'object')\")), 5000))]\n"
        + ".\n";

    @TempDir
    static Path dir;
    static SQLBlackboard bb;
    static XMLOverTCPBlackboardTransport bbt;
    static int port;
    static Watcher user;
    static String domainFile;
    /**
     * Maps each child process to the file its merged output goes to, which finish reads back.
     */
    static final Map<Process, Path> outputs = new HashMap<>();

    /** A user agent that records every mob it is sent. */
    static class Watcher extends DefaultAgent2 {
        /**
         * A thread-safe queue filled by handleNewMob and drained by next.
         */
        final LinkedBlockingQueue<Mob> mobs = new LinkedBlockingQueue<>();

        public void handleNewMob(Mob mob) {
            mobs.add(mob);
        }

        /** The next mob of the type whose creator is not this agent, waiting up to 10 s. */
        Mob next(String type) throws Exception {
            // One deadline covers the whole wait, so each poll waits only for the time left and
            // returns null once it passes.
            long end = System.currentTimeMillis() + 10000;
            // Mobs of other types and mobs this agent created are taken off the queue and dropped,
            // so a later call cannot see them.
            for (Mob m; (m = mobs.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
                if (m.getType().equals(type) && !at.getAgentName().equals(m.getSlot1("creator")))
                    return m;
            return null;
        }

        String reply() throws Exception {
            Mob m = next("textForUser");
            return m == null ? null : m.getSlot1("utterance");
        }

        void say(String utt, String... alts) throws Exception {
            Mob m = new Mob("textFromUser");
            m.addSlot("utterance", utt);
            // Each alternative becomes a further value of the one alternatives slot, in the order
            // given.
            for (String a : alts)
                m.addSlot("alternatives", a);
            m.setPersistence("transient");
            at.writeMob(m);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        bb = new SQLBlackboard();
        ListProperties props = new ListProperties();
        // micaHome is a relative path, resolved against the working directory of the test run.
        props.add("micaHome", "../005_mica");
        props.add("typePath", "config/type");
        props.add("dbPath", dir.resolve("blackboard").toString());
        props.add("persistent", "false");
        bb.init(props);
        // Binding port 0 lets the system choose a free port, and the socket is closed at once so
        // the blackboard transport can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        bbt = new XMLOverTCPBlackboardTransport(bb, port);
        bbt.open();
        user = new Watcher();
        new XMLOverTCPAgentTransport(user, "localhost", port);
        ListProperties name = new ListProperties();
        name.add("name", "User");
        user.init(name);
        // This single registration is what lets reply receive the bots' textForUser mobs.
        user.getTransport().register("text");
        domainFile = dir.resolve("greet.fs").toString();
        Files.writeString(Path.of(domainFile), DOMAIN);
        // The cast selects the init overload that takes a MicaBot.
        MicaBot.init((MicaBot) null);
        // mainbot also takes timerEvent mobs, the type of the reply in
        // replyToAnswersAWriteUnderThePlainTypeWithPlainStrings.
        run(DOMAIN + "mainbot = micabot(greeting, \"localhost\", " + port + ").\nmica_register(mainbot, timerEvent).\n");
    }

    @BeforeEach
    void forgetEarlierMobs() {
        user.mobs.clear();
    }

    @AfterAll
    static void stop() throws Exception {
        // Bots are disconnected before the user agent, the transport and the blackboard are shut
        // down.
        MicaBot.disconnectBots();
        user.terminate();
        try {
            bbt.close();
        } catch (TransportException e) {
            // the connections of bots whose process ended are already closed
        }
        bb.terminate();
    }

    /** Runs source through the read-eval loop in this JVM and returns what it printed. */
    static String run(String source) throws Exception {
        // FrameScript.out is static, so output is captured by swapping it and is restored in
        // finally even if evaluation throws.
        PrintStream saved = FrameScript.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FrameScript.out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        try {
            Utils.evloop(new Parser(new Atomiser(source)), null);
        } finally {
            FrameScript.out = saved;
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Runs the body with mainbot deaf to text, so only the bots the body starts answer it. */
    static void withoutMainBot(Executable body) throws Throwable {
        // Registering again in finally leaves mainbot answering text for later tests even when the
        // body fails.
        run("mica_unregister(mainbot, textFromUser).\n");
        try {
            body.execute();
        } finally {
            run("mica_register(mainbot, textFromUser).\n");
        }
    }

    /** Starts a main class of the program in a new JVM on the class path of these modules. */
    static Process java(String main, String... args) throws Exception {
        String cp = "";
        // Adds one code location per module, each followed by the path separator.
        for (Class<?> c : new Class<?>[] {MicaBot.class, FrameScript.class, Mob.class})
            cp += new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator;
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", cp, main));
        cmd.addAll(List.of(args));
        File out = File.createTempFile("out", ".txt", dir.toFile());
        // Standard error joins standard output in the file, so one read gives everything the child
        // printed.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        outputs.put(p, out.toPath());
        return p;
    }

    /** Writes the input, closes it and returns the output once the process ends. */
    static String finish(Process p, String input) throws Exception {
        // Closing the writer ends the child's standard input after these lines.
        try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            w.write(input);
        }
        boolean ended = p.waitFor(20, TimeUnit.SECONDS);
        // A child still running after 20 s is killed, but its output is still read so the failed
        // assertion shows it.
        if (!ended)
            p.destroyForcibly();
        String out = Files.readString(outputs.get(p));
        assertTrue(ended, out);
        return out;
    }

    @Test
    void micaBotMainRunsBotsAndTheBlackboardBuiltins() throws Throwable {
        // "object" is the object frame's name, so the bot knows the type as mob$object.
        Mob obj = new Mob("object");
        obj.addSlot("note", "o1");
        // writeMob returns the name the blackboard gave the mob, which is used below to read it
        // back.
        String name = user.getTransport().writeMob(obj);
        withoutMainBot(() -> {
            Process p = java("unsw.cse.framescript.MicaBot", domainFile);
            Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
            in.write("b = micabot(greeting, \"hello\", \"localhost\", " + port + ").\n"
                + "n = mica_write_mob(b, new(timerRequest, eventName = \"e1\")).\n"
                + "eventName of mica_read_mob(b, n).\n"
                + "mica_read_mob(b, \"nosuch\").\n");
            in.flush();
            assertEquals("Hello there", user.reply());
            user.say("my name is Ann");
            assertEquals("Nice to meet you Ann", user.reply());
            user.say("tally");
            // The child's second input line wrote one timerRequest, so the count is 1. \w+ takes
            // the bot's name.
            assertTrue(user.reply().matches("<MicaBot \\w+> has 1"));
            // Each input line prints one "> " line in order. These are the read frame, the copy's
            // name, o2, Done for the replace, the quoted name, the query's notes in either order
            // through the two lookaheads, three Dones for the two deletes and the read, then
            // MainBot.
            String out = finish(p, "o = mica_read_mob(b, \"" + name + "\").\nc = mica_write_mob(b, o).\n"
                + "replace(o, note, o2).\nmica_replace_mob(b, o).\nget_mob_name(o).\n"
                + "forall m in mica_query(b, \"select * from mobs where typeof(mob, 'object')\") : note of m.\n"
                + "mica_delete_mob(b, c).\nmica_delete_mob(b, get_mob_name(o)).\nmica_read_mob(b, get_mob_name(o)).\n"
                + "mica_connect(b, \"MainBot\").\n");
            // The copy and the replaced mob stay of type object; the deleted one reads as $null.
            assertTrue(out.matches("(?s).*> e1\n> \\*\\* Done\n> <Instance Frame of mob\\$object>\n> object\\d+\n> o2\n"
                + "> \\*\\* Done\n> \"" + name + "\"\n> \\[(?=[^\n]* o1 )(?=[^\n]* o2 )[^\n]*\\]\n(> \\*\\* Done\n){3}> MainBot\n.*"), out);
        });
    }

    @Test
    void agentHandlerStartsABotThatAnswersAtOnce() throws Exception {
        // Arguments after "--" go to the bot: its domain file, the domain name and an initial
        // utterance that it answers at once.
        Process p = java(AgentHandler.class.getName(), MicaBot.class.getName(), "-host=localhost", "-port=" + port,
            "--", "file=" + domainFile, "domain=greeting", "init=my name is Runner");
        assertEquals("Nice to meet you Runner", user.reply());
        assertTrue(finish(p, "").contains("<PROCESS> initialised"));
    }

    @Test
    void chatWindowSendsTypedLinesAndShowsReplies() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        SimpleTextAgent a = new SimpleTextAgent();
        a.setTransport(new XMLOverTCPAgentTransport(a, "localhost", port));
        a.init(new ListProperties());
        try {
            String want = "";
            // Each turn pairs an input with the text it adds to the window. A blank line adds
            // nothing, and null means User speaks instead, with the window still showing that line
            // and its reply.
            for (String[] turn : new String[][] {{"my name is Cy", "my name is Cy\nNice to meet you Cy\n"},
                    {"  ", ""}, {"hello again", "hello again\nHello there\n"},
                    {null, "my name is Zed\nNice to meet you Zed\n"}}) {
                if (turn[0] == null)
                    user.say("my name is Zed");
                else
                    SwingUtilities.invokeAndWait(() -> { a.inputfield.setText(turn[0]); a.inputfield.postActionEvent(); });
                want += turn[1];
                // Waits up to 100 × 50 ms = 5 s per turn for the window text to reach the expected
                // length.
                for (int i = 0; i < 100 && a.doc.getLength() < want.length(); i++)
                    Thread.sleep(50);
            }
            assertEquals(want, a.doc.getText(0, a.doc.getLength()));
            assertEquals(Color.BLUE, StyleConstants.getForeground(a.doc.getCharacterElement(0).getAttributes()));
            assertEquals(Color.GREEN, StyleConstants.getForeground(a.doc.getCharacterElement(want.indexOf("Zed")).getAttributes()));
            List<String> recalled = new ArrayList<>();
            // Two UPs recall the last typed line and then the one before it, and DOWN steps
            // forward again. The blank line and User's line are not recalled.
            for (int key : new int[] {KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_DOWN})
                SwingUtilities.invokeAndWait(() -> {
                    a.inputfield.dispatchEvent(new KeyEvent(a.inputfield, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
                    recalled.add(a.inputfield.getText());
                });
            assertEquals(List.of("hello again", "my name is Cy", "hello again"), recalled);
        } finally {
            a.terminate();
        }
    }

    @Test
    void aBotRenamesItselfFromItsRules() throws Throwable {
        withoutMainBot(() -> {
            // This bot stays connected after the test, and the finally only stops it from hearing
            // text.
            run("renamer = micabot(greeting, \"localhost\", " + port + ").\n");
            try {
                user.say("call yourself Zorro");
                assertEquals("now called Zorro", user.reply());
                user.say("who are you now");
                assertEquals("I am <MicaBot Zorro>", user.reply());
            } finally {
                run("mica_unregister(renamer, textFromUser).\n");
            }
        });
    }

    @Test
    void saveAndRestoreKeepMobTypes() throws Throwable {
        // Backslashes become slashes so the path holds none inside the FrameScript string literal.
        String file = dir.resolve("state.xml").toString().replace("\\", "/");
        withoutMainBot(() -> {
            finish(java("unsw.cse.framescript.MicaBot", domainFile),
                "b = micabot(greeting, \"localhost\", " + port + ").\nsave(\"" + file + "\").\n");
            // The restored bot alone answers, so its input stays open until the answer is in.
            Process p = java("unsw.cse.framescript.MicaBot");
            Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
            // The mob is made before any bot connects, so its type can only come from the file.
            in.write("restore(\"" + file + "\").\nm = new(textFromUser, utterance = \"my name is Restored\").\n"
                + "b = micabot(greeting, \"localhost\", " + port + ").\nmica_write_mob(b, m).\n");
            in.flush();
            String reply = user.reply();
            // finish is evaluated before assertEquals, once reply is in, and its output becomes
            // the failure message.
            assertEquals("Nice to meet you Restored", reply, finish(p, ""));
        });
    }

    @Test
    void alternativesThenNomorealtsInABotsReply() throws Exception {
        // The first two alternatives both hit the odd rule, whose RECOGALT moves on. So "a good
        // one" answers with ^2 = "one".
        user.say("an odd one", "odd again", "a good one");
        assertEquals("got one", user.reply());
        // When every alternative is odd, none is left, and the NOMOREALTS rule answers with the
        // suffix set to "sorry".
        user.say("odd", "odd too");
        assertEquals("none left sorry", user.reply());
    }

    @Test
    void mobTypeParentsBecomeGenericParents() throws Exception {
        // The parents run from textFromUser to text to mobFrame, and inHerits follows both steps.
        MobGeneric from = MicaBot.getMobType("textFromUser", null, null);
        MobGeneric text = MicaBot.getMobType("text", null, null);
        assertSame(text, from.parents.first);
        assertSame(MicaBot.mobFrame, text.parents.first);
        assertTrue(from.inHerits(MicaBot.mobFrame));
    }

    @Test
    void replyToAnswersAWriteUnderThePlainTypeWithPlainStrings() throws Exception {
        // "object" is the object frame's name, so the bot knows the type as mob$object.
        Mob obj = new Mob("object");
        obj.addSlot("note", "two words");
        user.getTransport().writeMob(obj);
        user.getTransport().register("object");
        user.say("please ask");
        // The object mob written above is skipped because this agent created it. That leaves the
        // bot's write, which carries the note of the mob it queried.
        Mob request = user.next("object");
        assertNotNull(request);
        assertEquals("two words", request.getSlot1("note"));
        Mob reply = new Mob("timerEvent");
        // The reply is a timerEvent linked to the request by replyTo, and its utterance 42 fills
        // the ask rule's answer.
        reply.addSlot("replyTo", request.getName());
        reply.addSlot("utterance", "42");
        user.getTransport().writeMob(reply);
        assertEquals("answer 42", user.reply());
    }
}
