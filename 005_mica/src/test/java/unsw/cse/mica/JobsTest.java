/*
 * Tests each job end to end. Two tests launch the blackboard or an agent in a child JVM and wait
 * for its "<PROCESS> ..." lines on standard output. The others run a TestBlackboard in the test's
 * temporary directory and drive it through TestAgent connections. The persistence test restarts
 * the blackboard on the same directory to see which mobs survive.
 */
package unsw.cse.mica;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unsw.cse.mica.TestBlackboard.TestAgent;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.agent.Message;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.tools.timer.TimerUtils;

/** One test per job: the server and an agent in their own processes, the actions, persistence. */
class JobsTest {

	/**
	 * A fresh directory per test, which holds the blackboard's database between restarts within a
	 * test.
	 */
	@TempDir
	File dir;

	/** Starts a child JVM on this class path; stderr goes to stdout. */
	static Process java(String... args) throws Exception {
		// Reuses this JVM's java binary and class path so the child sees the same classes.
		// Headless mode keeps it from needing a display.
		List<String> cmd = new ArrayList<>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one reader drain everything the child prints.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** Reads the child's output up to the given line; fails if it ends first. */
	static void await(BufferedReader out, String line) throws Exception {
		// Skips every line until one equals the target exactly. A null from readLine means the
		// stream ended, and the assertion fails the test.
		for (String l = out.readLine(); ; l = out.readLine()) {
			assertNotNull(l, "output ended before " + line);
			if (l.equals(line)) {
				return;
			}
		}
	}

	/**
	 * Sends terminate on the child's standard input, then expects the "<PROCESS> terminated" line,
	 * an exit within 10 seconds and exit code 0.
	 */
	static void terminate(Process p, BufferedReader out) throws Exception {
		OutputStream in = p.getOutputStream();
		in.write("terminate\n".getBytes());
		// Flushing pushes the command to the child without closing its input.
		in.flush();
		await(out, "<PROCESS> terminated");
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	@Test
	void blackboardServerProcess() throws Exception {
		// Preemptive, so a child that never prints the awaited line aborts the test after 60
		// seconds instead of blocking the suite.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			int port = TestBlackboard.freePort();
			Process p = java("unsw.cse.mica.runner.BlackboardHandler", "-port=" + port,
				"dbPath=" + new File(dir, "db").getAbsolutePath());
			try {
				BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
				await(out, "<PROCESS> initialising");
				await(out, "<PROCESS> initialised");
				TestAgent a = new TestAgent();
				// The transport is not stored; the test reaches it later through a.getTransport().
				new unsw.cse.mica.agent.XMLOverTCPAgentTransport(a, "localhost", port);
				a.init(TestBlackboard.name("probe"));
				assertEquals("probe", a.getTransport().getAgentName());
				assertTrue(a.isATypeOf("textFromUser", "text"));
				a.terminate();
				terminate(p, out);
			} finally {
				// Kills the child if an assertion failed before terminate ran.
				p.destroyForcibly();
			}
		});
	}

	@Test
	void agentInItsOwnProcess() throws Exception {
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
				Process p = java("unsw.cse.mica.runner.AgentHandler", "unsw.cse.mica.tools.timer.TimerAgent",
					"-host=localhost", "-port=" + bb.getPort(), "--", "name=Timer");
				try {
					BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
					await(out, "<PROCESS> initialised");
					TestAgent a = bb.connect("client");
					a.getTransport().register(TimerUtils.TYPE_timerEvent);
					a.getTransport().writeMob(TimerUtils.createRelativeRequestMob(TimerUtils.TYPE_timerEvent, "ping", 100));
					// The reply is the timerEvent the Timer agent wrote. The creator slot shows it
					// came from the child process.
					Message m = a.next();
					assertEquals("ping", m.getMob1().getSlot1(TimerUtils.SLOT_eventName));
					assertEquals("Timer", m.getMob1().getSlot1("creator"));
					terminate(p, out);
				} finally {
					p.destroyForcibly();
				}
			}
		});
	}

	@Test
	void agentActionsAndNotifications() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			TestAgent a = bb.connect("A");
			TestAgent b = bb.connect("B");
			AgentTransport at = a.getTransport();
			AgentTransport bt = b.getTransport();
			bt.register("note");
			bt.register("marker");

			Mob note = new Mob("note");
			note.addSlot("text", "first");
			String name = at.writeMob(note);
			assertNotNull(name);
			// a new type: every agent hears of it, and its type manager learns it
			assertTrue(a.next().isTypeManagerChanged());
			assertTrue(a.isATypeOf("note", "mob"));
			assertTrue(at.getTypeManager().hasType("note"));
			assertTrue(b.next().isTypeManagerChanged());
			Message m = b.next();
			assertTrue(m.isNewMob());
			assertEquals(name, m.getMob1().getName());
			assertEquals("A", m.getMob1().getSlot1("creator"));

			Mob read = bt.readMob(name);
			assertEquals("first", read.getSlot1("text"));
			read.setSlot("text", List.of("second"));
			bt.replaceMob(read);
			m = b.next();
			assertTrue(m.isReplacedMob());
			assertEquals("first", m.getMob1().getSlot1("text"));
			assertEquals("second", m.getMob2().getSlot1("text"));
			// A replace records the replacing agent as modifier, while the creator slot keeps the
			// original writer.
			assertEquals("B", m.getMob2().getSlot1("modifier"));
			assertEquals("A", at.readMob(name).getSlot1("creator"));

			List found = at.mobSearch("select * from mobs where typeof(mob, 'note')");
			assertEquals(1, found.size());
			assertEquals("second", ((Mob) found.get(0)).getSlot1("text"));

			at.deleteMob(name);
			m = b.next();
			assertTrue(m.isDeletedMob());
			assertEquals("A", m.getMob1().getSlot1("deleter"));
			assertNull(at.readMob(name));
			// Deleting an already deleted mob fails with the result "nosuchmob".
			ActionException e = assertThrows(ActionException.class, () -> at.deleteMob(name));
			assertEquals("nosuchmob", e.getMessage());
			// A mob that was never written has no name on the blackboard, so replacing it fails.
			assertThrows(ActionException.class, () -> at.replaceMob(new Mob("note")));

			// after unregistering, the next message b gets is for the type it still has
			bt.unregister("note");
			at.writeMob(new Mob("note"));
			at.writeMob(new Mob("marker"));
			// "marker" is a new type, so typemanagerchanged arrives first; the note write reaches
			// b not at all.
			assertTrue(b.next().isTypeManagerChanged());
			assertEquals("marker", b.next().getMob1().getType());
		}
	}

	@Test
	void persistenceAcrossRestart() throws Exception {
		String permanent, connected, transientName;
		try (TestBlackboard bb = TestBlackboard.start(dir, true)) {
			AgentTransport at = bb.connect("A").getTransport();
			permanent = at.writeMob(new Mob("note"));
			Mob c = new Mob("note");
			c.setPersistence("connected");
			connected = at.writeMob(c);
			Mob t = new Mob("note");
			t.setPersistence("transient");
			transientName = at.writeMob(t);
			assertNotNull(transientName);
			// A transient mob is given a name, but it cannot be read back.
			assertNull(at.readMob(transientName));
			assertEquals("connected", at.readMob(connected).getPersistence());
		}
		// Second start on the same directory: only the default-persistence (permanent) mob
		// survives, while the connected and transient ones are gone.
		try (TestBlackboard bb = TestBlackboard.start(dir, true)) {
			AgentTransport at = bb.connect("B").getTransport();
			assertEquals("permanent", at.readMob(permanent).getPersistence());
			// "note" was added at run time; a search by an ancestor still finds it
			assertEquals(1, at.mobSearch("select * from mobs where typeOf(mob,'mob')").size());
			assertNull(at.readMob(connected));
			assertNull(at.readMob(transientName));
		}
		// Started with false, the blackboard no longer finds the mob the earlier runs kept.
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			assertNull(bb.connect("C").getTransport().readMob(permanent));
		}
	}
}
