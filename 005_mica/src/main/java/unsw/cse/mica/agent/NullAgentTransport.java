/*
 * Stands in for a blackboard connection: connect and disconnect only set a flag, reads and
 * searches return null, deletes, registrations and replacements do nothing, and writes print the
 * mob to standard output. The type manager is a LocalTypeManager loaded from the types directory
 * at construction, and getTypeManager returns it.
 */
package unsw.cse.mica.agent;

import java.util.List;

import unsw.cse.mica.ActionException;
import unsw.cse.mica.MicaException;
import unsw.cse.mica.TransportException;
import unsw.cse.mica.data.LocalTypeManager;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;

/** A class that can be put in place of the real thing for use in agents when there is no BB. Useful for unit tests, agent simulators, and dry runs. */

public class NullAgentTransport implements AgentTransport
{
	private LocalTypeManager tm;
	private String name;
	private boolean connected;
	
	public NullAgentTransport(Agent a) throws MicaException
	{
		tm = new LocalTypeManager();
		tm.loadTypesDirectory();
		a.setTransport(this);
	}
	
	public String getAgentName() {return name;}
	public boolean isConnected() {return connected;}
	
	public void setMessageHandler(MessageHandler mh) {;}
	
	/**
	 * Accepts any name as given, so connect("sim") returns "sim" with no blackboard involved.
	 */
	public String connect(String agentName) throws TransportException {this.name=agentName;connected=true;return agentName;}
	public void deleteMob(String mobName) throws TransportException, ActionException {;}
	public void disconnect() throws TransportException {connected=false;}
	public TypeManager getTypeManager() throws TransportException {return tm;}

	public List mobSearch(String queryText) throws TransportException, ActionException {return null;}
	public Mob readMob(String mobName) throws TransportException, ActionException {return null;}
	public void register(String pattern) throws TransportException, ActionException {;}
	public void unregister(String pattern) throws TransportException, ActionException {;}

	/**
	 * Returns null rather than an assigned name.
	 */
	public String writeMob(Mob mob) throws TransportException {System.out.println("Writing mob "+mob.toString());return null;}
	public void replaceMob(Mob newMob) throws TransportException {;}
}
