/*
 * Operations an agent performs against a blackboard: connecting under a name, registering
 * patterns, fetching the type manager, and writing, reading, replacing, deleting and searching
 * mobs. Every method declares TransportException; all but connect, disconnect, getTypeManager and
 * writeMob also declare ActionException.
 */
package unsw.cse.mica.agent;

import java.util.List;

import unsw.cse.mica.ActionException;
import unsw.cse.mica.TransportException;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;

public interface AgentActions
{
	/**
	 * Returns the name actually used, which can differ from the one requested, as
	 * LocalAgentTransport returns whatever the blackboard assigns.
	 */
	public String connect(String name) throws TransportException;
	public void disconnect() throws TransportException;
	
	public TypeManager getTypeManager() throws TransportException;

	public void register(String pattern) throws TransportException, ActionException;
	public void unregister(String pattern) throws TransportException, ActionException;

	public String writeMob(Mob mob) throws TransportException;
	public void deleteMob(String mobName) throws TransportException, ActionException;
	public Mob readMob(String mobName) throws TransportException, ActionException;
	public void replaceMob(Mob mob) throws TransportException, ActionException;
	public List mobSearch(String queryText) throws TransportException, ActionException;
}
