/*
 * Exercises the blackboard's helper tools inside the test JVM. Each test except the bare Timer and
 * the file hand-off runs against its own TestBlackboard in a fresh temporary directory. Agents
 * connect over XML-over-TCP or in-process transports, are driven through writes and registrations,
 * and read back what the blackboard sent through TestAgent's queue, whose next waits at most five
 * seconds. Where a result arrives asynchronously, the test polls with short sleeps up to a fixed
 * count before asserting, so a slow run only takes longer.
 */
package unsw.cse.mica;

import static org.junit.jupiter.api.Assertions.*;
import static unsw.cse.mica.TestBlackboard.name;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unsw.cse.mica.TestBlackboard.TestAgent;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.agent.AgentTransportUtils;
import unsw.cse.mica.agent.DefaultAgent2;
import unsw.cse.mica.agent.LocalAgentTransport;
import unsw.cse.mica.agent.XMLOverTCPAgentTransport;
import unsw.cse.mica.blackboard.LocalBBTransport;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.runner.RunnerAgentTransportWrapper;
import unsw.cse.mica.service.ServiceException;
import unsw.cse.mica.service.ServiceUtils;
import unsw.cse.mica.sync.SynchronizedAgentActions;
import unsw.cse.mica.sync.SynchronizedUtils;
import unsw.cse.mica.tools.proxy.Proxy;
import unsw.cse.mica.tools.proxy.ProxyAgent;
import unsw.cse.mica.tools.proxy.ProxySet;
import unsw.cse.mica.tools.timer.Timer;
import unsw.cse.mica.tools.timer.TimerAgent;
import unsw.cse.mica.tools.timer.TimerEvent;
import unsw.cse.mica.tools.timer.TimerUtils;
import unsw.cse.mica.util.ListProperties;

/** The blackboard's tools in one process: timer, proxies, synchronous replies, file hand-off, local agents. */
class ToolsTest {

	/**
	 * JUnit creates a new empty directory for each test and deletes it afterwards; every
	 * blackboard database in this class lives under it.
	 */
	@TempDir
	File dir;

	/**
	 * The TimerAgent is just another TCP client of the same blackboard. The client registers for
	 * the event type and asks the timer for ticks, then for a one-shot event.
	 */
	@Test
	void timerFiresPeriodicEventsAndDisconnectsOnTerminate() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			TimerAgent timer = new TimerAgent();
			// The constructed transport is not kept here; the agent reaches it later through
			// getTransport, so the constructor has to attach itself to the agent.
			new XMLOverTCPAgentTransport(timer, "localhost", bb.getPort());
			timer.init(new ListProperties());
			TestAgent a = bb.connect("client");
			a.getTransport().register(TimerUtils.TYPE_timerEvent);
			// The type must be the one registered on the line above or no tick would be delivered;
			// 50 is the period in ms and 3 the count, matching the three ticks awaited below.
			a.getTransport().writeMob(TimerUtils.createPeriodRequestMob(TimerUtils.TYPE_timerEvent, "tick", 50, 3));
			for (int i = 0; i < 3; i++) {
				// nextNew skips other message kinds and fails once five seconds pass with nothing,
				// so a missing tick fails here instead of hanging.
				assertEquals("tick", a.nextNew().getSlot1(TimerUtils.SLOT_eventName));
			}
			// a fourth tick would come before this
			a.getTransport().writeMob(TimerUtils.createRelativeRequestMob(TimerUtils.TYPE_timerEvent, "done", 300));
			assertEquals("done", a.nextNew().getSlot1(TimerUtils.SLOT_eventName));
			// terminate must also drop the timer's connection, which is checked on the agent's own
			// transport.
			timer.terminate();
			assertFalse(timer.getTransport().isConnected());
		}
	}

	@Test
	void periodicTimerGivesEachFiringItsDueTimeWithTheHandlerUninterrupted() throws Exception {
		// Moving the start 100 ms back leaves even the last of the three due times, t0 + 40, 60 ms
		// in the past.
		long t0 = System.currentTimeMillis() - 100;
		// The handler appends to this list while the polling loop below reads its size, possibly
		// on another thread, so a concurrent list is used.
		List<String> fired = new CopyOnWriteArrayList<>();
		// Each firing is recorded as its due time minus t0, with " interrupted" appended if the
		// handler thread's interrupt flag is set. For the second firing getTime() is t0 + 20,
		// giving "20"; the expected list has no suffix, so the flag must be clear inside the
		// handler.
		Timer timer = new Timer(e -> fired.add((e.getTime() - t0) + (Thread.currentThread().isInterrupted() ? " interrupted" : "")));
		timer.init();
		// all three are overdue, so each fires straight after the interrupt of its rescheduling
		timer.addEvent(new TimerEvent("timerEvent", "tick", t0, 20, 3));
		// Polls every 20 ms for up to 100 rounds, about two seconds, stopping as soon as three
		// firings are in.
		for (int i = 0; i < 100 && fired.size() < 3; i++) {
			Thread.sleep(20);
		}
		timer.terminate();
		// Exact equality also rules out extra firings before terminate and fixes the order to the
		// due times.
		assertEquals(List.of("0", "20", "40"), fired);
	}

	/**
	 * A bare concrete Proxy, so the anonymous ProxySet below has something to build its members
	 * from.
	 */
	static class Note extends Proxy {
		Note(Mob mob, ProxyAgent agent) {
			super(mob, agent);
		}
	}

	@Test
	void proxySetFollowsTheBlackboard() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			ProxyAgent agent = new ProxyAgent();
			new XMLOverTCPAgentTransport(agent, "localhost", bb.getPort());
			agent.getTransport().connect("proxies");
			// The set follows mobs of type note; createMember(Mob) wraps each in a Note tied to
			// the set's agent.
			ProxySet notes = new ProxySet() {
				public String getType() { return "note"; }
				public Proxy createMember(Mob mob) { return new Note(mob, getAgent()); }
			};
			agent.add(notes);
			Proxy mine = notes.createMember();
			assertTrue(notes.add(mine));
			TestAgent other = bb.connect("other");
			String theirs = other.getTransport().writeMob(new Mob("note"));
			// writeMob returned the new mob's name, which is the key get uses; this waits up to 50
			// x 100 ms for the notification to bring that mob into the set.
			for (int i = 0; i < 50 && notes.get(theirs) == null; i++) {
				Thread.sleep(100);
			}
			// Two members, the one added locally and the one the other agent wrote; refresh must
			// leave the count at 2, neither dropping nor duplicating either.
			assertEquals(2, notes.size());
			notes.refresh();
			assertEquals(2, notes.size());
			// Removing a member deletes its mob on the blackboard too, which the other agent
			// confirms by reading it back as null.
			assertTrue(notes.remove(mine));
			assertNull(other.getTransport().readMob(mine.getMobName()));
			// clear goes through deleting, so observers are told before it returns
			List<Thread> told = new CopyOnWriteArrayList<>();
			// The observer records the thread it ran on; finding the test's own thread below shows
			// it was told during clear.
			notes.addObserver((o, arg) -> told.add(Thread.currentThread()));
			notes.clear();
			assertTrue(notes.isEmpty());
			assertTrue(told.contains(Thread.currentThread()));
			// clear also deleted the other agent's mob on the blackboard, not just the local
			// entry.
			assertNull(other.getTransport().readMob(theirs));
			agent.getTransport().disconnect();
		}
	}

	/**
	 * Built with super(true), unlike the replier; the test later casts this agent's transport to
	 * SynchronizedAgentActions.
	 */
	static class Requester extends DefaultAgent2 {
		Requester() {
			super(true);
		}
	}

	@Test
	void synchronousWriteGetsItsReplyOrTimesOut() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			// Answers each question it is told of with a mob built by createReply, written through
			// the inherited at transport; a MicaException is rethrown unchecked.
			DefaultAgent2 replier = new DefaultAgent2() {
				public void handleNewMob(Mob mob) {
					try {
						at.writeMob(SynchronizedUtils.createReply(mob, "answer"));
					} catch (MicaException e) {
						throw new RuntimeException(e);
					}
				}
			};
			new XMLOverTCPAgentTransport(replier, "localhost", bb.getPort());
			replier.init(name("replier"));
			replier.getTransport().register("question");
			Requester req = new Requester();
			new XMLOverTCPAgentTransport(req, "localhost", bb.getPort());
			req.init(name("asker"));
			req.getTransport().register("answer");
			SynchronizedAgentActions sync = (SynchronizedAgentActions) req.getTransport();

			// Writes a question and waits up to 5000 ms; the reply's type is answer because the
			// replier builds it that way.
			SynchronizedAgentActions.WriteReply wr = sync.synchronizedWriteMob(new Mob("question"), 5000);
			assertEquals("answer", wr.getReply().getType());
			// replyTo holds several values here, and one of them must be the name of the question
			// just written.
			assertTrue(wr.getReply().getSlot("replyTo").contains(wr.getName()));

			// No agent registered for unanswered, so the call returns a null reply after its 300
			// ms timeout but still reports the written mob's name, well within three seconds.
			long start = System.currentTimeMillis();
			wr = sync.synchronizedWriteMob(new Mob("unanswered"), 300);
			assertNull(wr.getReply());
			assertNotNull(wr.getName());
			assertTrue(System.currentTimeMillis() - start < 3000);

			// a write that fails leaves nothing for the next reply to wait on
			req.getTransport().disconnect();
			assertThrows(TransportException.class, () -> sync.synchronizedWriteMob(new Mob("question"), 300));
			// The test registers for answer again after reconnecting; the preemptive 10 s limit
			// turns a wait on something left over from the failed write into a failure rather than
			// a hang.
			req.getTransport().connect("asker");
			req.getTransport().register("answer");
			assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertEquals("answer", sync.synchronizedWriteMob(new Mob("question"), 5000).getReply().getType()));
			replier.terminate();
			req.terminate();
		}
	}

	/** The command lines on their fixed port 7707: -send in a thread, -receive retried until it listens. */
	@Test
	void fileHandOffCommandLines() throws Exception {
		// Seed 1 gives the same 20000 bytes on every run.
		byte[] data = new byte[20000];
		new Random(1).nextBytes(data);
		File src = new File(dir, "src");
		Files.write(src.toPath(), data);
		// Exceptions on the sending thread are only printed; a failed send shows up as the receive
		// loop running out or the byte comparison failing.
		Thread sender = new Thread(() -> {
			try {
				ServiceUtils.main(new String[] {"-send", src.getPath(), "10000"});
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		sender.start();
		File dst = new File(dir, "dst");
		// Each ServiceException is taken to mean nothing listens yet: below i = 100 the loop waits
		// 50 ms and retries, and a failure at i = 100 fails the assertion, about five seconds in
		// all.
		for (int i = 0; ; i++) {
			try {
				ServiceUtils.main(new String[] {"-receive", dst.getPath(), "1000000"});
				break;
			} catch (ServiceException e) {
				assertTrue(i < 100, "sender never listened");
				Thread.sleep(50);
			}
		}
		// Waits at most 10 s for the sender to finish, then compares the received file byte for
		// byte.
		sender.join(10000);
		assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
		// the sender freed its port
		new ServerSocket(7707, 50, InetAddress.getByName("localhost")).close();
	}

	/**
	 * Both in-process agents ask for the name same; the second gets a different name from connect,
	 * and getAgentName reports that same assigned name.
	 */
	@Test
	void inProcessAgentsGetTheAssignedNameAndCanUnregister() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			LocalBBTransport local = new LocalBBTransport(bb.getBlackboard());
			TestAgent a = new TestAgent();
			new LocalAgentTransport(a, local);
			a.init(name("same"));
			TestAgent b = new TestAgent();
			new LocalAgentTransport(b, local);
			String assigned = b.getTransport().connect("same");
			assertNotEquals("same", assigned);
			assertEquals(b.getTransport().getAgentName(), assigned);

			// A TCP agent receives the note an in-process agent wrote, so both kinds of client
			// share one blackboard.
			TestAgent remote = bb.connect("remote");
			remote.getTransport().register("note");
			b.getTransport().register("note");
			b.getTransport().register("marker");
			a.getTransport().writeMob(new Mob("note"));
			assertEquals("note", b.nextNew().getType());
			assertEquals("note", remote.nextNew().getType());
			// After b unregisters note, a writes a note and then a marker; b's next new mob must
			// be the marker, so the second note never reached b.
			b.getTransport().unregister("note");
			a.getTransport().writeMob(new Mob("note"));
			a.getTransport().writeMob(new Mob("marker"));
			assertEquals("marker", b.nextNew().getType());
			a.terminate();
			b.terminate();
		}
	}

	@Test
	void parallelConnectionSeesThroughTheRunnerWrapper() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			TestAgent first = new TestAgent();
			// The runner wrapper sits around the TCP transport, yet getPort and getHost must still
			// report the wrapped transport's port and host.
			AgentTransport wrapped = new RunnerAgentTransportWrapper(new XMLOverTCPAgentTransport(first, "localhost", bb.getPort()));
			assertEquals(bb.getPort(), AgentTransportUtils.getPort(wrapped));
			assertEquals("localhost", AgentTransportUtils.getHost(wrapped));
			TestAgent second = new TestAgent();
			// createParallelConnection reaches through the wrapper and builds an XML-over-TCP
			// transport for the second agent; init then connects it to the same blackboard.
			AgentTransport copy = AgentTransportUtils.createParallelConnection(wrapped, second);
			assertTrue(copy instanceof XMLOverTCPAgentTransport);
			second.init(name("second"));
			assertTrue(second.getTransport().isConnected());
			second.terminate();
		}
	}
}
