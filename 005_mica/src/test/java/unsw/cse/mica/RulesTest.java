/*
 * Checks the blackboard's rules as agents see them over TCP: unique agent and mob names,
 * type-aware search, removal of connected mobs with their creator, delivery order, slot encoding,
 * and concurrent writers. Each test starts its own TestBlackboard in a temporary directory and
 * closes it when the test ends.
 */
package unsw.cse.mica;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unsw.cse.mica.TestBlackboard.TestAgent;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.agent.Message;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.XMLProtocolUtils;

/** The blackboard's rules, seen by agents over TCP. */
class RulesTest {

	@TempDir
	File dir;

	@Test
	void namesAreMadeUniqueOnCollision() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			TestAgent a = bb.connect("Same");
			TestAgent b = bb.connect("Same");
			assertEquals("Same", a.getTransport().getAgentName());
			// A second agent asking for a taken name is given a different one.
			assertNotEquals("Same", b.getTransport().getAgentName());

			Mob m = new Mob("note");
			m.setName("mine");
			assertEquals("mine", a.getTransport().writeMob(m));
			// Writing the same named mob again yields a new name rather than overwriting "mine".
			String second = a.getTransport().writeMob(m);
			assertNotEquals("mine", second);
			assertEquals(second, a.getTransport().readMob(second).getName());
			assertNotEquals(a.getTransport().writeMob(new Mob("note")), a.getTransport().writeMob(new Mob("note")));
		}
	}

	@Test
	void searchMatchesSubtypes() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			AgentTransport at = bb.connect("A").getTransport();
			Set<String> text = new HashSet<>();
			for (String type : new String[] {"textFromUser", "textForUser", "text"}) {
				Mob m = new Mob(type);
				// Permanent, since a transient mob cannot be read back, as JobsTest shows, and the
				// search is expected to return these mobs.
				m.setPersistence("permanent");
				text.add(at.writeMob(m));
			}
			String other = at.writeMob(new Mob("note"));
			assertEquals(text, names(at.mobSearch("select * from mobs where typeOf(mob,'text')")));
			// Keyword case and spacing inside typeof do not matter.
			assertEquals(Set.of(other), names(at.mobSearch("SELECT * FROM mobs WHERE typeof( mob , 'note' )")));
			// Three text mobs plus the note, all descendants of mob.
			assertEquals(4, at.mobSearch("select * from mobs where typeOf(mob,'mob')").size());
			// An unknown type gives an empty result, not an error.
			assertEquals(0, at.mobSearch("select * from mobs where typeOf(mob,'nosuchtype')").size());
		}
	}

	static Set<String> names(List mobs) {
		Set<String> names = new HashSet<>();
		for (Object m : mobs) {
			names.add(((Mob) m).getName());
		}
		return names;
	}

	@Test
	void connectedMobsGoWithTheirCreator() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			TestAgent a = bb.connect("A");
			TestAgent b = bb.connect("B");
			b.getTransport().register("timerRequest");
			// timerRequest is declared connected in config/type
			String name = a.getTransport().writeMob(new Mob("timerRequest"));
			assertTrue(b.next().isNewMob());
			// The creator's disconnect deletes its connected mob, which b hears as deletedmob.
			a.terminate();
			Message m = b.next();
			assertTrue(m.isDeletedMob());
			assertEquals(name, m.getMob1().getName());
			assertNull(b.getTransport().readMob(name));

			// also when the creator closes its socket without disconnect
			try (Socket s = new Socket("localhost", bb.getPort())) {
				// A raw client: it opens agentmessage, connects and writes, but never sends
				// disconnect or the closing tag.
				s.getOutputStream().write((XMLProtocolUtils.openAgentXML() + XMLProtocolUtils.connectMsg("C")
					+ XMLProtocolUtils.writeMobMsg(new Mob("timerRequest"))).getBytes());
				assertTrue(b.next().isNewMob());
				// Ends the stream from the client, which the blackboard treats like a disconnect
				// for the connected mob.
				s.shutdownOutput();
				assertTrue(b.next().isDeletedMob());
			}
		}
	}

	@Test
	void writerRegisteredForItsOwnTypeHearsEverythingInOrder() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			TestAgent a = bb.connect("A");
			AgentTransport at = a.getTransport();
			// Registering for the parent type "text" also delivers textFromUser mobs, including
			// the writer's own.
			at.register("text");
			List<String> written = new ArrayList<>();
			for (int i = 0; i < 5; i++) {
				Mob m = new Mob("textFromUser");
				m.addSlot("utterance", "line " + i);
				written.add(at.writeMob(m));
			}
			// Notifications arrive in write order and carry the slot values and the type's default
			// persistence.
			for (int i = 0; i < 5; i++) {
				Message m = a.next();
				assertTrue(m.isNewMob());
				assertEquals(written.get(i), m.getMob1().getName());
				assertEquals("line " + i, m.getMob1().getSlot1("utterance"));
				assertEquals("transient", m.getMob1().getPersistence());
			}
		}
	}

	@Test
	void slotsCrossTheWireIntact() throws Exception {
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			TestAgent a = bb.connect("A");
			AgentTransport at = a.getTransport();
			at.register("note");
			Mob m = new Mob("note");
			// An empty slot must come back as an empty list, distinct from the empty-string value
			// in "multi".
			m.addEmptySlot("empty");
			m.addSlot("multi", "a & b");
			m.addSlot("multi", "");
			// Markup and quote characters test the escaping on both the write and the read paths.
			m.addSlot("multi", "<c> 'd' \"e\"");
			String name = at.writeMob(m);
			// "note" is new to this blackboard, so a typemanagerchanged comes before the newmob.
			a.next(); // typemanagerchanged
			// The same checks apply to the pushed notification and to a fresh read.
			for (Mob got : new Mob[] {a.next().getMob1(), at.readMob(name)}) {
				assertEquals(List.of(), got.getSlot("empty"));
				assertEquals(List.of("a & b", "", "<c> 'd' \"e\""), got.getSlot("multi"));
			}
		}
	}

	@Test
	void agentsWritingToEachOtherAtOnceDoNotDeadlock() throws Exception {
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
				TestAgent a = bb.connect("A");
				TestAgent b = bb.connect("B");
				a.getTransport().register("textForUser");
				b.getTransport().register("textFromUser");
				// Each agent writes the type the other is registered for, so both connections send
				// and receive at once.
				Thread ta = writer(a, "textFromUser");
				Thread tb = writer(b, "textForUser");
				ta.join();
				tb.join();
				// 100 writes each, so each agent should have 100 notifications waiting.
				for (int i = 0; i < 100; i++) {
					assertNotNull(a.next());
					assertNotNull(b.next());
				}
			}
		});
	}

	static Thread writer(TestAgent agent, String type) {
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 100; i++) {
					agent.getTransport().writeMob(new Mob(type));
				}
			} catch (MicaException e) {
				// Runnable cannot throw a checked exception, so the failure is wrapped and ends
				// this thread.
				throw new RuntimeException(e);
			}
		});
		t.start();
		return t;
	}
}
