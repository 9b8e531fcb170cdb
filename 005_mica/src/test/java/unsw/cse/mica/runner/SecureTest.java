/*
 * Builds blackboard and agent transports the way the runner's BlackboardHandler and AgentHandler
 * do, from argument lists parsed by BlackboardSettings and AgentSettings. It then checks the
 * secure protocol's per-agent authorisation, how SimpleBlackboardSecurityManager applies a rule
 * file, and an SSL connection. open and close bracket each transport test through the shared bb
 * and transport fields: open initialises the blackboard before creating the transport, and close
 * tears down in the reverse order. Security and type files are read from config relative to the
 * working directory.
 */
package unsw.cse.mica.runner;

import static org.junit.jupiter.api.Assertions.*;
import static unsw.cse.mica.TestBlackboard.name;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.TestBlackboard;
import unsw.cse.mica.TestBlackboard.TestAgent;
import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.blackboard.BlackboardTransport;
import unsw.cse.mica.blackboard.SQLBlackboard;
import unsw.cse.mica.blackboard.secure.BlackboardSecurityManager;
import unsw.cse.mica.blackboard.secure.SimpleBlackboardSecurityManager;
import unsw.cse.mica.data.LocalTypeManager;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.ListProperties;

/**
 * The secure and SSL transports as the handlers build them from their command-line settings, with
 * the shipped config/security files and a keystore made by keytool.
 */
class SecureTest {

	@TempDir
	File dir;

	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own blackboard.
	 */
	SQLBlackboard bb = new SQLBlackboard();
	BlackboardTransport transport;

	/** Opens a blackboard with the transport BlackboardHandler builds for these arguments. */
	int open(String... args) throws Exception {
		ListProperties props = new ListProperties();
		props.add("micaHome", ".");
		props.add("typePath", "config/type");
		props.add("dbPath", new File(dir, "db").getAbsolutePath());
		props.add("persistent", "false");
		bb.init(props);
		int port = TestBlackboard.freePort();
		BlackboardSettings settings = new BlackboardSettings();
		ArrayList list = new ArrayList(Arrays.asList(args));
		// The free port is appended after the caller's arguments, so callers never pass one
		// themselves.
		list.add("-port=" + port);
		settings.processArgs(list);
		// The transport kind follows the parsed settings, such as the secure protocol or an ssl
		// connection.
		transport = BlackboardHandler.createTransport(bb, settings);
		transport.open();
		return port;
	}

	void close() throws MicaException {
		transport.close();
		bb.terminate();
	}

	static AgentSettings settings(int port, String... args) {
		AgentSettings settings = new AgentSettings();
		ArrayList list = new ArrayList(Arrays.asList(args));
		list.addAll(Arrays.asList("-port=" + port, "--"));
		settings.processArgs(list);
		return settings;
	}

	/** An agent on the transport AgentHandler builds for these arguments, connected. */
	static TestAgent agent(String name, int port, String... args) throws MicaException {
		TestAgent agent = new TestAgent();
		// The handler-built transport is set on the agent before init, which connects under the
		// requested name.
		agent.setTransport(AgentHandler.createTransport(agent, settings(port, args)));
		agent.init(name(name));
		return agent;
	}

	/**
	 * With the secure protocol, MobMaker2 with its password may write while Spawner without one
	 * may only read, and its writeMob throws. A wrong password makes connect throw and leaves the
	 * transport unconnected, so a later write is refused as well.
	 */
	@Test
	void secureProtocolAcceptsAndRefusesByAgentAndRule() throws Exception {
		int port = open("-transportProtocol=secure");
		try {
			String secure = "-transportProtocol=secure";
			TestAgent staff = agent("MobMaker2", port, secure, "-transportPassword=s3cret");
			TestAgent guest = agent("Spawner", port, secure);
			guest.getTransport().register("note");
			assertNotNull(staff.getTransport().writeMob(new Mob("note")));
			assertEquals("note", guest.nextNew().getType()); // everyone reads
			assertThrows(TransportException.class, () -> guest.getTransport().writeMob(new Mob("note")));

			AgentTransport at = AgentHandler.createTransport(new TestAgent(), settings(port, secure, "-transportPassword=wrong"));
			assertThrows(TransportException.class, () -> at.connect("MobMaker2"));
			assertFalse(at.isConnected());
			assertThrows(TransportException.class, () -> at.writeMob(new Mob("note")));
			staff.terminate();
			guest.terminate();
		} finally {
			close();
		}
	}

	/**
	 * Rules are tried in order. The test relies on the shipped agents.xml putting Timer, not
	 * Spawner, in group staff: Timer may write a note, Spawner only a note whose public slot is
	 * yes, and anything no rule matches takes the default reject.
	 */
	@Test
	void rulesFirstMatchWinsElseTheDefault() throws Exception {
		File agents = new File("config/security/agents.xml");
		File rules = new File(dir, "rules.xml");
		LocalTypeManager types = new LocalTypeManager();
		// The loaded type hierarchy is what lets the type rule see textFromUser as a text.
		types.loadTypesDirectory();
		Files.writeString(rules.toPath(), "<rules default='reject'>"
			+ "<if><type name='text'/><then/><reject/></if>"
			+ "<if><group name='staff'/><then/><accept/></if>"
			+ "<if><slot name='public' value='yes'/><then/><accept/></if></rules>");
		SimpleBlackboardSecurityManager sm = new SimpleBlackboardSecurityManager(agents.getPath(), rules.getPath(), types);
		int write = BlackboardSecurityManager.ACTION_WRITEMOB;
		Mob note = new Mob("note");
		Mob publicNote = new Mob("note");
		publicNote.addSlot("public", "yes");
		assertFalse(sm.isAuthorised("Timer", write, new Mob("textFromUser"))); // a subtype, before the staff rule
		assertTrue(sm.isAuthorised("Timer", write, note));
		assertTrue(sm.isAuthorised("Spawner", write, publicNote));
		assertFalse(sm.isAuthorised("Spawner", write, note));

		// With no default attribute, what no rule matches is accepted: Spawner's note passes while
		// the only rule now rejects Timer.
		Files.writeString(rules.toPath(), "<rules><if><group name='staff'/><then/><reject/></if></rules>");
		sm = new SimpleBlackboardSecurityManager(agents.getPath(), rules.getPath(), types);
		assertFalse(sm.isAuthorised("Timer", write, note));
		assertTrue(sm.isAuthorised("Spawner", write, note));
	}

	@Test
	void sslConnectionWithAKeytoolKeystore() throws Exception {
		File ks = new File(dir, "KeyStore");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
			"-genkeypair", "-alias", "blackboard", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
			"-dname", "CN=blackboard", "-keystore", ks.getPath(), "-storepass", "123456").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The standard JSSE system properties use the generated keystore as both key store and
		// trust store, so the self-signed key is trusted by the agent in this same JVM. They are
		// set before open creates the SSL transport.
		System.setProperty("javax.net.ssl.keyStore", ks.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "123456");
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "123456");
		int port = open("-transportConnection=ssl");
		try {
			TestAgent a = agent("A", port, "-transportConnection=ssl");
			a.getTransport().register("note");
			String name = a.getTransport().writeMob(new Mob("note"));
			// The agent is notified of its own write, and the name writeMob returned is the
			// notified mob's name.
			assertEquals(name, a.nextNew().getName());
			a.terminate();
		} finally {
			close();
		}
	}
}
