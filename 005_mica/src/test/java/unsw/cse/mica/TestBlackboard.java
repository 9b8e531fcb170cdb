package unsw.cse.mica;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unsw.cse.mica.agent.DefaultAgent2;
import unsw.cse.mica.agent.Message;
import unsw.cse.mica.agent.XMLOverTCPAgentTransport;
import unsw.cse.mica.blackboard.SQLBlackboard;
import unsw.cse.mica.blackboard.XMLOverTCPBlackboardTransport;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.ListProperties;

/**
 * A blackboard for tests: an SQLBlackboard with the module's config/type, a database under the
 * given directory, and the plain XML-over-TCP transport on a free loopback port. Agents connect
 * with connect(name) and record what the blackboard sends them.
 *
 * <pre>
 * try (TestBlackboard bb = TestBlackboard.start(tempDir, false)) {
 *     TestBlackboard.TestAgent a = bb.connect("A");
 *     a.getTransport().register("note");
 *     a.getTransport().writeMob(new Mob("note"));
 *     Message m = a.next();   // the newmob notification
 * }
 * </pre>
 */
public class TestBlackboard implements AutoCloseable {

	private final SQLBlackboard bb = new SQLBlackboard();
	private final XMLOverTCPBlackboardTransport transport;
	private final int port;
	private final List<TestAgent> agents = new ArrayList<>();

	private TestBlackboard(File dir, boolean persistent) throws Exception {
		ListProperties props = new ListProperties();
		// typePath config/type is taken from the working directory's module, so tests run from the
		// module directory.
		props.add("micaHome", ".");
		props.add("typePath", "config/type");
		props.add("dbPath", new File(dir, "blackboard").getAbsolutePath());
		// With false, mobs left by an earlier blackboard on the same dir are not kept.
		props.add("persistent", "" + persistent);
		bb.init(props);
		port = freePort();
		transport = new XMLOverTCPBlackboardTransport(bb, port);
		transport.open();
	}

	/**
	 * Starts a blackboard whose database lives in dir; persistent keeps the mobs a previous
	 * blackboard on the same dir left.
	 */
	public static TestBlackboard start(File dir, boolean persistent) throws Exception {
		return new TestBlackboard(dir, persistent);
	}

	public static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port. The socket is closed on return so the transport can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public int getPort() {
		return port;
	}

	public SQLBlackboard getBlackboard() {
		return bb;
	}

	/**
	 * Connects a new recording agent over TCP, asking for the given name.
	 */
	public TestAgent connect(String name) throws MicaException {
		TestAgent agent = new TestAgent();
		new XMLOverTCPAgentTransport(agent, "localhost", port);
		// Only a requested name; on a collision the blackboard hands out another one.
		agent.init(name(name));
		// Recorded so that close disconnects it.
		agents.add(agent);
		return agent;
	}

	/** Agent properties asking for the given name. */
	public static ListProperties name(String name) {
		ListProperties props = new ListProperties();
		props.add("name", name);
		return props;
	}

	/**
	 * Disconnects the agents still connected, closes the transport and the blackboard.
	 */
	public void close() throws Exception {
		for (TestAgent a : agents) {
			a.terminate();
		}
		// Agents are disconnected first, then the transport and the blackboard are closed.
		transport.close();
		bb.terminate();
	}

	/**
	 * A DefaultAgent2 that queues every message it gets from the blackboard.
	 */
	public static class TestAgent extends DefaultAgent2 {
		private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();

		public void handleNewMob(Mob mob) {
			// Unbounded queue, so the transport's callback never blocks on a slow test.
			messages.add(new Message(Message.TYPE_NEWMOB, mob));
		}

		public void handleDeletedMob(Mob mob) {
			messages.add(new Message(Message.TYPE_DELETEDMOB, mob));
		}

		public void handleReplacedMob(Mob oldMob, Mob newMob) {
			messages.add(new Message(Message.TYPE_REPLACEDMOB, oldMob, newMob));
		}

		public void handleTypeManagerChanged() {
			// super runs first so the agent's types are updated before the test sees the notice;
			// isATypeOf right after next() relies on that.
			super.handleTypeManagerChanged();
			messages.add(new Message(Message.TYPE_TYPEMANAGERCHANGED));
		}

		/**
		 * The next message, waiting up to 5 s; null if none came.
		 */
		public Message next() throws InterruptedException {
			// A null result means nothing came within 5 s; callers assert on it rather than
			// waiting forever.
			return messages.poll(5, TimeUnit.SECONDS);
		}

		/** The next new mob, skipping other messages; fails if none came. */
		public Mob nextNew() throws InterruptedException {
			for (Message m = next(); ; m = next()) {
				assertNotNull(m, "no new mob came");
				if (m.isNewMob()) {
					return m.getMob1();
				}
			}
		}

		public boolean isATypeOf(String type, String superType) {
			return types.isATypeOf(type, superType);
		}
	}
}
