/*
 * Drives the two Swing agent windows, MobSpawner and MobMaker2, against a real blackboard and
 * checks the mobs they write. Both tests are skipped on a headless JVM. The button helper walks
 * the component tree depth first and returns the first JButton with matching text. Clicks and
 * edits run on the event dispatch thread through invokeAndWait, so the test thread goes on only
 * after the click handlers have run.
 */
package unsw.cse.mica.tools;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unsw.cse.mica.TestBlackboard;
import unsw.cse.mica.TestBlackboard.TestAgent;
import unsw.cse.mica.agent.Message;
import unsw.cse.mica.agent.XMLOverTCPAgentTransport;
import unsw.cse.mica.blackboard.SQLBlackboard;
import unsw.cse.mica.blackboard.XMLOverTCPBlackboardTransport;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.ListProperties;

/** The two agent windows; they need a display (CI runs the tests under Xvfb). */
class WindowsTest {

	@TempDir
	File dir;

	static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			// Every Container is searched recursively, a JButton with other text included; null
			// means no match anywhere in the tree.
			if (child instanceof Container && button((Container) child, text) != null) {
				return button((Container) child, text);
			}
		}
		return null;
	}

	/** MobSpawner's own main, which connects to localhost:8500; skipped if that port is taken. */
	@Test
	void spawnerMainWritesFiftyPairsPerClick() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Binding port 8500 and closing it at once only probes that it is free; if binding fails
		// the test is aborted as skipped, not failed.
		try (ServerSocket probe = new ServerSocket(8500)) {
		} catch (java.io.IOException e) {
			assumeTrue(false, "port 8500 in use");
		}
		// Set up by hand rather than with TestBlackboard, because MobSpawner.main connects to the
		// fixed port 8500 while TestBlackboard picks a free one.
		SQLBlackboard bb = new SQLBlackboard();
		ListProperties props = new ListProperties();
		props.add("micaHome", ".");
		props.add("typePath", "config/type");
		props.add("dbPath", new File(dir, "db").getAbsolutePath());
		props.add("persistent", "false");
		bb.init(props);
		XMLOverTCPBlackboardTransport transport = new XMLOverTCPBlackboardTransport(bb, 8500);
		transport.open();
		try {
			TestAgent listener = new TestAgent();
			new XMLOverTCPAgentTransport(listener, "localhost", 8500);
			listener.init(null);
			listener.getTransport().register("text");
			MobSpawner.main(new String[0]);
			Frame frame = null;
			// Every frame in the JVM is scanned, keeping the visible one titled Spawner.
			for (Frame f : Frame.getFrames()) {
				if (f.isVisible() && "Spawner".equals(f.getTitle())) {
					frame = f;
				}
			}
			JButton spawn = button(frame, "Spawn");
			SwingUtilities.invokeAndWait(spawn::doClick);
			// One click gives 100 mobs in pairs with the same utterance, textFromUser first. For i
			// = 0 and 1 it is foo 0; i = 7 gives foo 3 as textForUser, since 7 / 2 = 3 and 7 is
			// odd. The listener registered for text receives both types.
			for (int i = 0; i < 100; i++) {
				Message m = listener.next();
				assertEquals("foo " + i / 2, m.getMob1().getSlot1("utterance"));
				assertEquals(i % 2 == 0 ? "textFromUser" : "textForUser", m.getMob1().getType());
			}
			Frame closing = frame;
			// Closing sends a WINDOW_CLOSING event on the dispatch thread instead of calling
			// dispose, so the window's own close handling runs.
			SwingUtilities.invokeAndWait(() -> closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING)));
			listener.terminate();
		} finally {
			transport.close();
			bb.terminate();
		}
	}

	@Test
	void mobMakerListsTypesAddedLaterAndWritesTheCellBeingEditedAndClears() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		try (TestBlackboard bb = TestBlackboard.start(dir, false)) {
			MobMaker2 maker = new MobMaker2();
			new XMLOverTCPAgentTransport(maker, "localhost", bb.getPort());
			maker.init(new ListProperties());
			// typeModel lists the known type names, and textFromUser is there from the start.
			assertTrue(names(maker).contains("textFromUser"));
			// A mob of a type not known before must appear in the maker's list within about five
			// seconds, with nothing done to the maker itself.
			bb.connect("writer").getTransport().writeMob(new Mob("brandNewType"));
			for (int i = 0; i < 50 && !names(maker).contains("brandNewType"); i++) {
				Thread.sleep(100);
			}
			assertTrue(names(maker).contains("brandNewType"));
			// the value still being typed is written too
			TestAgent reader = bb.connect("reader");
			reader.getTransport().register("memo");
			SwingUtilities.invokeAndWait(() -> {
				maker.typeBox.getEditor().setItem("memo");
				// Column 0 of row 0 gets colour, then column 1 gets teal. Starting the second edit
				// makes JTable stop the first editor and keep colour, but teal is still in the
				// open editor when Write is clicked.
				for (String[] cell : new String[][] {{"0", "colour"}, {"1", "teal"}}) {
					maker.slotTable.editCellAt(0, Integer.parseInt(cell[0]));
					((JTextField) maker.slotTable.getEditorComponent()).setText(cell[1]);
				}
				button((Container) SwingUtilities.getRoot(maker.slotTable), MobMaker2.WRITE).doClick();
			});
			Mob m = reader.nextNew();
			assertEquals("teal", m.getSlot1("colour"), m.toString());
			// Clear while a second row is being edited, then Write: a mob with no slots
			SwingUtilities.invokeAndWait(() -> {
				Container root = (Container) SwingUtilities.getRoot(maker.slotTable);
				button(root, MobMaker2.ADDSLOTS).doClick();
				maker.slotTable.editCellAt(1, 0);
				((JTextField) maker.slotTable.getEditorComponent()).setText("X");
				button(root, MobMaker2.CLEAR).doClick();
				maker.typeBox.getEditor().setItem("memo");
				button(root, MobMaker2.WRITE).doClick();
			});
			// only the slots the blackboard adds
			assertEquals(java.util.Set.of("creator", "creationTime"), new java.util.HashSet<>(reader.nextNew().getSlots()));
			maker.terminate();
		}
	}

	/**
	 * A fresh copy of the type combo box model, taken on each check of the polling loop.
	 */
	static java.util.List<Object> names(MobMaker2 maker) {
		java.util.List<Object> names = new java.util.ArrayList<>();
		for (int i = 0; i < maker.typeModel.getSize(); i++) {
			names.add(maker.typeModel.getElementAt(i));
		}
		return names;
	}
}
