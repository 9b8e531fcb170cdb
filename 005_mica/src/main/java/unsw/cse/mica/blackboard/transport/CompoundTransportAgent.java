/*
 * Serves as the action handler for one agent's protocol: each request is forwarded to the owning
 * transport's blackboard, and connect and disconnect also tell the transport to add or remove this
 * agent in its name map.
 */
package unsw.cse.mica.blackboard.transport;

import java.util.List;

import unsw.cse.mica.blackboard.BlackboardActions;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;

/** Operates a BlackboardProtocol on behalf of a CompoundBlackboardTransport.
 * Responds by delegating to the owning CompoundBlackboardTransport.
 */
class CompoundTransportAgent implements BlackboardActions {
	/**
	 * Owning transport; it supplies the blackboard and the map callbacks.
	 */
	protected CompoundBlackboardTransport transport;
	/**
	 * Name returned by the blackboard on connect; it is the key under which the transport stores
	 * this agent.
	 */
	protected String agentName;
	protected BlackboardAgentConnection connection;
	protected BlackboardProtocol protocol;

	public CompoundTransportAgent(CompoundBlackboardTransport cbt) {
		this.transport = cbt;
		// The protocol, agentName, and connection get assigned by
		// CompoundBlackboardTransport after the CTA is constructed.
	}

	public String connect(String agentName) {
		// Keeps the name the blackboard returns, not the one requested, because sends look agents
		// up by that returned name.
		this.agentName = transport.bb.connect(agentName);
		// Must come after the assignment, since onConnected keys the map by agentName.
		transport.onConnected(this);
		return this.agentName;
	}

	public String disconnect(String agentName) {
		String name = transport.bb.disconnect(agentName);
		// onDisconnected removes by the stored agentName, not by the argument passed to the
		// blackboard.
		transport.onDisconnected(this);
		return name;
	}

	public TypeManager getTypeManager() {
		return transport.bb.getTypeManager();
	}

	public String register(String agentName, String mobType) {
		return transport.bb.register(agentName, mobType);
	}

	public String unregister(String agentName, String mobType) {
		return transport.bb.unregister(agentName, mobType);
	}

	public Mob readMob(String agentName, String mobName) {
		return transport.bb.readMob(agentName, mobName);
	}

	public String writeMob(String agentName, Mob mob) {
		return transport.bb.writeMob(agentName, mob);
	}

	public String deleteMob(String agentName, String mobName) {
		return transport.bb.deleteMob(agentName, mobName);
	}

	public String replaceMob(String agentName, Mob mob) {
		return transport.bb.replaceMob(agentName, mob);
	}

	public List mobSearch(String agentName, String query) {
		return transport.bb.mobSearch(agentName, query);
	}
}
