/*
 * Joins one Blackboard to many agents. The listening connection reports each accepted agent
 * connection; a fresh protocol from the factory is wired to it, with a per-connection
 * CompoundTransportAgent as its action handler. The agent is entered in the name map only once it
 * sends connect. Blackboard notifications are routed by agent name through that map to the agent's
 * protocol. The constructor registers as the blackboard's transport and as the connection's
 * handler, so both are set before open() starts accepting.
 */
package unsw.cse.mica.blackboard.transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.blackboard.Blackboard;
import unsw.cse.mica.blackboard.BlackboardTransport;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.Debug;

public class CompoundBlackboardTransport implements BlackboardTransport,
		BlackboardConnectionHandler {
	protected Blackboard bb;
	private BlackboardConnection connection;
	private BlackboardProtocolFactory protocolFactory;
	/**
	 * Maps the blackboard-assigned agent name to its CompoundTransportAgent; it is changed only
	 * under this object's lock.
	 */
	private HashMap agents;

	/** Constructs a new CompoundBlackboardTransport, connecting
	 * the given Blackboard to the given BlackboardConnection, using
	 * protocols created with the given BlackboardProtocolFactory.
	 */
	public CompoundBlackboardTransport(Blackboard bb,
			BlackboardConnection connection,
			BlackboardProtocolFactory protocolFactory) {
		this.bb = bb;
		bb.setTransport(this);
		this.connection = connection;
		this.protocolFactory = protocolFactory;
		this.connection.setAgentConnectionHandler(this);

		agents = new HashMap();
	}

	/**
	 * Counts connected agents only: a connection that has not yet sent connect is not in the map.
	 */
	protected int getAgentCount() {
		return agents.size();
	}

	public void open() throws TransportException {
		connection.open();
	}

	public boolean isOpen() {
		return connection.isOpen();
	}

	public void close() throws TransportException {
		// Close all agent connections and protocols, from a copy taken under the lock that
		// connecting and disconnecting agents hold...
		Iterator it;
		synchronized(this) {
			it = new ArrayList(agents.values()).iterator();
		}
		while(it.hasNext()) {
			// The protocol is closed before its connection: for the XML protocol this sets its
			// closing flag, so the parser failure caused by the socket closing does not trigger a
			// disconnect.
			CompoundTransportAgent cta = (CompoundTransportAgent)it.next();
			cta.protocol.close();
			cta.connection.close();
		}
		synchronized(this) {
			// Cleared here because protocols closed this way skip disconnect, so onDisconnected
			// never removes them.
			agents.clear();
		}

		connection.close();
	}

	public synchronized void agentConnectionOpened(
			BlackboardAgentConnection abc) {
		// One agent object per accepted connection; its agentName stays null until the agent sends
		// connect.
		CompoundTransportAgent cta = new CompoundTransportAgent(this);
		cta.connection = abc;
		cta.protocol = protocolFactory.createProtocol();
		cta.protocol.setConnection(cta.connection);
		// Parsed requests reach the blackboard through the agent object, which also keeps the map
		// up to date on connect and disconnect.
		cta.protocol.setActionHandler(cta);
		try {
			cta.protocol.open();
		} catch(TransportException e) {
			// If open fails, nothing has been added to the map.
			Debug.dp(Debug.IMPORTANT, "Error establishing new connection!");
			// Can't do much about that, other than log...
		}
	}

	protected synchronized void onConnected(CompoundTransportAgent cta) {
		// A name already in the map has its earlier entry replaced, as HashMap.put does.
		agents.put(cta.agentName, cta);
	}

	protected synchronized void onDisconnected(CompoundTransportAgent cta) {
		agents.remove(cta.agentName);
	}

	// --- BlackboardTransport methods ---

	public void sendNewMob(String agentName, Mob m) {
		// The name must belong to a connected agent; an unknown name gets null from the map, so
		// the call throws a NullPointerException.
		Debug.dp(Debug.TRACE, "CBT: Sending NewMob message to " + agentName);
		((CompoundTransportAgent)agents.get(agentName)).protocol.sendNewMob(m);
	}

	public void sendDeletedMob(String agentName, Mob m) {
		Debug.dp(Debug.TRACE, "CBT: Sending DeletedMob message to " + agentName);
		((CompoundTransportAgent)agents.get(agentName)).protocol
				.sendDeletedMob(m);
	}

	public void sendReplacedMob(String agentName, Mob oldmob, Mob newmob) {
		Debug.dp(Debug.TRACE, "CBT: Sending DeletedMob message to " + agentName);
		((CompoundTransportAgent)agents.get(agentName)).protocol
				.sendReplacedMob(oldmob, newmob);
	}

	public void sendTypeManagerChanged(String agentName) {
		Debug.dp(Debug.TRACE, "CBT: Sending TypeManagerChanged message to " + agentName);
		((CompoundTransportAgent)agents.get(agentName)).protocol
				.sendTypeManagerChanged();
	}
}
