package unsw.cse.mica.data;

import java.util.Set;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.agent.AgentActions;

/**
 * An agent's cached copy of the blackboard's type hierarchy. Until the first update it knows only
 * "mob". update() fetches the hierarchy again, e.g. after a typemanagerchanged message. The
 * methods are synchronized, so several threads of an agent can share one instance.
 */
public class RemoteTypeManager implements TypeManager {

	private AgentActions source;
	/**
	 * Starts as a fresh LocalTypeManager and is replaced by each update.
	 */
	private TypeManager types = new LocalTypeManager();

	public synchronized void setRemoteSource(AgentActions source) {
		this.source = source;
	}

	/**
	 * Replaces the cached hierarchy with the one the blackboard holds now.
	 */
	public void update() throws MicaException {
		AgentActions s;
		synchronized (this) {
			s = source;
		}
		// The request is made outside the lock, so queries keep working while it waits.
		TypeManager tm = s.getTypeManager();
		// A null answer keeps the cached hierarchy.
		if (tm != null) {
			synchronized (this) {
				// The whole manager is swapped rather than merged, so sets returned before the
				// update still describe the old hierarchy.
				types = tm;
			}
		}
	}

	public synchronized boolean hasType(String typeName) {
		return types.hasType(typeName);
	}

	public synchronized boolean isATypeOf(String typeName1, String typeName2) {
		return types.isATypeOf(typeName1, typeName2);
	}

	public synchronized boolean isATypeOf(Mob mob, String typeName) {
		return types.isATypeOf(mob, typeName);
	}

	public synchronized String getPersistence(String typeName) {
		return types.getPersistence(typeName);
	}

	public synchronized Set getAllTypeNames() {
		return types.getAllTypeNames();
	}

	public synchronized Set getParents(String typeName) {
		return types.getParents(typeName);
	}

	public synchronized Set getChildren(String typeName) {
		return types.getChildren(typeName);
	}

	public synchronized Set getAncestors(String typeName) {
		return types.getAncestors(typeName);
	}

	public synchronized Set getDescendants(String typeName) {
		return types.getDescendants(typeName);
	}

	public synchronized String toXML() {
		return types.toXML();
	}

	public synchronized String toString() {
		return types.toString();
	}
}
