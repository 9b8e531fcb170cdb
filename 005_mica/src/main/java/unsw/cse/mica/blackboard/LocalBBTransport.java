package unsw.cse.mica.blackboard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.MessageHandler;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;

/**
 * In-process access to a blackboard, used by LocalAgentTransport. It becomes the blackboard's
 * transport: messages for local agents go to their handlers, messages for any other agent go to
 * the transport the blackboard had before, so build a network transport first to mix both kinds
 * of agent.
 */
public class LocalBBTransport implements BlackboardTransport {

	private Blackboard bb;
	/**
	 * Null if the blackboard had no transport; messages for unknown agents are then dropped.
	 */
	private BlackboardTransport previous;
	/** Local agent name to its MessageHandler. */
	private Map handlers = new HashMap();

	public LocalBBTransport(Blackboard bb) {
		this.bb = bb;
		// Read before setTransport below replaces it, or it would point back at this object.
		this.previous = bb.getTransport();
		bb.setTransport(this);
	}

	public TypeManager getTypeManager() {
		return bb.getTypeManager();
	}

	/**
	 * Returns the name the blackboard assigned.
	 */
	public String connect(String basename, MessageHandler handler) {
		// A message for this name sent before the put below is routed as if the agent were not
		// local.
		String name = bb.connect(basename);
		synchronized (handlers) {
			handlers.put(name, handler);
		}
		return name;
	}

	public String disconnect(String agentName) {
		// The handler is removed only after the blackboard disconnects, so messages sent during
		// disconnect still reach it.
		String result = bb.disconnect(agentName);
		synchronized (handlers) {
			handlers.remove(agentName);
		}
		return result;
	}

	public String register(String agentName, String mobType) {
		return bb.register(agentName, mobType);
	}

	public String unregister(String agentName, String mobType) {
		return bb.unregister(agentName, mobType);
	}

	public Mob getMob(String agentName, String mobName) {
		return bb.readMob(agentName, mobName);
	}

	public String writeMob(String agentName, Mob mob) {
		return bb.writeMob(agentName, mob);
	}

	public String replaceMob(String agentName, Mob mob) {
		return bb.replaceMob(agentName, mob);
	}

	public String deleteMob(String agentName, String mobName) {
		return bb.deleteMob(agentName, mobName);
	}

	public List mobSearch(String agentName, String query) {
		return bb.mobSearch(agentName, query);
	}

	/*-----------------------------------------------------------*/
	// BlackboardTransport

	private MessageHandler getHandler(String agentName) {
		synchronized (handlers) {
			return (MessageHandler)handlers.get(agentName);
		}
	}

	public void sendNewMob(String agentName, Mob mob) {
		// Looked up under the lock but called outside it, so a handler may call back into this
		// transport.
		MessageHandler h = getHandler(agentName);
		if (h != null) {
			h.handleNewMob(mob);
		} else if (previous != null) {
			previous.sendNewMob(agentName, mob);
		}
	}

	public void sendDeletedMob(String agentName, Mob mob) {
		MessageHandler h = getHandler(agentName);
		if (h != null) {
			h.handleDeletedMob(mob);
		} else if (previous != null) {
			previous.sendDeletedMob(agentName, mob);
		}
	}

	public void sendReplacedMob(String agentName, Mob oldMob, Mob newMob) {
		MessageHandler h = getHandler(agentName);
		if (h != null) {
			h.handleReplacedMob(oldMob, newMob);
		} else if (previous != null) {
			previous.sendReplacedMob(agentName, oldMob, newMob);
		}
	}

	public void sendTypeManagerChanged(String agentName) {
		MessageHandler h = getHandler(agentName);
		if (h != null) {
			h.handleTypeManagerChanged();
		} else if (previous != null) {
			previous.sendTypeManagerChanged(agentName);
		}
	}

	/**
	 * Local agents need no opening; the previous transport is opened and closed with this one.
	 */
	public void open() throws TransportException {
		// Opened only if not already open, so opening twice leaves previous untouched.
		if (previous != null && !previous.isOpen()) {
			previous.open();
		}
	}

	public boolean isOpen() {
		// Always true, even when previous is closed, because local delivery needs no opening.
		return true;
	}

	public void close() throws TransportException {
		if (previous != null && previous.isOpen()) {
			previous.close();
		}
	}
}
