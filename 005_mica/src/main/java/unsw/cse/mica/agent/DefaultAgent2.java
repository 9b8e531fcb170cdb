package unsw.cse.mica.agent;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.RemoteTypeManager;
import unsw.cse.mica.sync.SynchronizedAgentActions;
import unsw.cse.mica.sync.SynchronizedTransport;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.MicaProperties;

/** Implementation class for the new Agent API - allows an agent to connect to a blackboard, keep a track of changes to mob/type assignments (by way of message handlers), and makes information available.
 * 
 * This is the agent's base class.
 * Note: if an agent is going to have multiple threads each needing to have access to RemoteTypeManager then there's a good case for making this class thread-safe.
 */
public abstract class DefaultAgent2 implements Agent
{
	/**
	 * Property key whose value replaces the default agent name at init.
	 */
	public static final String PARAM_NAME = "name";
	protected AgentTransport at;

	/** ********************* Type Management **************** */
	protected RemoteTypeManager types = new RemoteTypeManager();

	/**
	 * When true, setTransport wraps the transport unless it already implements
	 * SynchronizedAgentActions.
	 */
	private boolean synchronizeTransport = false;

	public DefaultAgent2() { this(false); }
	public DefaultAgent2(boolean synchronizeTransport) {this.synchronizeTransport = synchronizeTransport;}

	public void setTransport(AgentTransport at)
	{
		// The type manager reads types through this transport, so it must be set before
		// types.update() runs in init.
		types.setRemoteSource(at);
		this.at = at;
		if(synchronizeTransport)
		{
			if(at instanceof SynchronizedAgentActions)
				Debug.dp(Debug.TRACE,"DefaultAgent2: transport is of class "+at.getClass().getName()+" which is already synchronized");
			else
			{
				Debug.dp(Debug.TRACE,"DefaultAgent2: transport is of class "+at.getClass().getName()+" and needs to wrapped in a SynchronizedTransport");
				new SynchronizedTransport(this,this.at);
			}
		}
	}
	public AgentTransport getTransport() {return at;}

	public synchronized void init(MicaProperties props) throws MicaException
	{
		// Connects only once: with no transport, or one already connected, init does nothing, so
		// calling it twice is harmless.
		if(at!=null && !at.isConnected())
		{
			String agentName = this.getClass().getName();
			// Default name is the simple class name, e.g. unsw.cse.mica.agent.GUIAgent becomes
			// GUIAgent; a class without a package keeps its full name.
			if(agentName.lastIndexOf('.')!=-1) agentName = agentName.substring(agentName.lastIndexOf('.')+1);
			if(props != null && props.hasParam(PARAM_NAME)) agentName = props.getValue(PARAM_NAME);
			Debug.dp(Debug.TRACE,"DefaultAgent2: connecting with name "+agentName);
			// The returned name is only logged; later code reads at.getAgentName().
			String connectedName = at.connect(agentName);
			Debug.dp(Debug.TRACE,"DefaultAgent2: connected with name "+connectedName);
			// Types are loaded only once connected, from the transport given to setTransport.
			types.update();			
		} /* nb if you didn't set an agent transport here, you're gonna get a null-pointer exception if you try to use it, but there is method to allow you to check that "at != null && at.isConnected" so it's okay. */
	}
	/**
	 * Disconnects only if a transport is set and connected, so repeated calls do nothing.
	 */
	public synchronized void terminate() throws MicaException {if(at!=null && at.isConnected()) {at.disconnect();}}

	/**
	 * These defaults share the agent's lock with init and terminate; an override drops
	 * synchronized unless it declares it again.
	 */
	public synchronized void handleNewMob(Mob mob) {;}
	public synchronized void handleDeletedMob(Mob mob) {;}
	public synchronized void handleReplacedMob(Mob oldMob, Mob newMob) {;}

	/** React to changes in the type hierarchy by updating the RemoteTypeManager.
	 *  Note: if a sub-class needs to do this *first* and some other stuff in response to this, it should override this and call super.handleTypeManagerChanged()
	 */
	public synchronized void handleTypeManagerChanged() {try{types.update();}catch(MicaException me){Debug.dp(Debug.IMPORTANT,at.getAgentName()+": Error updating type manager: "+me);}}

	/** helper/convenience method for other bits that need to access the type resources */
	public boolean isATypeOf(Mob mob, String type) {return types.isATypeOf(mob,type);}
}
