/*
 * Connects an agent to a blackboard in the same process: each action is forwarded to the
 * LocalBBTransport together with the name the blackboard assigned at connect. The transport passes
 * itself to the blackboard as the message handler and relays each notification into a
 * QueuedMessageHandler, so the agent's handler runs on that queue's own thread. Actions and
 * notifications belong between connect and disconnect, since the name and the queue exist only
 * then.
 */
package unsw.cse.mica.agent;

import java.util.List;

import unsw.cse.mica.blackboard.LocalBBTransport;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;
import unsw.cse.mica.util.Debug;

/** This class allows an agent to have an in-process connection to the Mica blackboard. */
public class LocalAgentTransport implements AgentTransport, MessageHandler
{
	private LocalBBTransport bbTransport;
	/**
	 * Wraps the handler current at connect time, so a setMessageHandler call made afterwards does
	 * not change delivery until the next connect.
	 */
	private QueuedMessageHandler queue;
	private MessageHandler handler;
	private String agentName;

	/**
	 * Attaches itself to the agent straight away, so the agent holds this transport before connect
	 * is called.
	 */
	public LocalAgentTransport(Agent handler, LocalBBTransport bb)
	{
		this.handler = handler;
		this.bbTransport = bb;
		handler.setTransport(this);
	}
	
	public void setMessageHandler(MessageHandler mh) {handler = mh;}
	
	/** AgentActions implementation */
	public TypeManager getTypeManager() {return bbTransport.getTypeManager();}
	
	/** MessageHandler implementation */
	public synchronized void handleNewMob(Mob mob)
		{Debug.dp(Debug.TRACE,"LocalAgentTransport("+agentName+"): adding new mob "+mob.getName()+" to queue");queue.handleNewMob(mob);}
	public synchronized void handleDeletedMob(Mob mob)
		{Debug.dp(Debug.TRACE,"LocalAgentTransport("+agentName+"): adding deleted mob "+mob.getName()+" to queue");queue.handleDeletedMob(mob);}
	public synchronized void handleReplacedMob(Mob oldMob, Mob newMob)
		{Debug.dp(Debug.TRACE,"LocalAgentTransport("+agentName+"): adding replaced mob "+newMob.getName()+" to queue");queue.handleReplacedMob(oldMob,newMob);}
	public synchronized void handleTypeManagerChanged()
		{Debug.dp(Debug.TRACE,"LocalAgentTransport("+agentName+"): adding typeManagerChanged to queue");queue.handleTypeManagerChanged();}

	/** AgentActions implementations */
	public synchronized void deleteMob(String mobName) {bbTransport.deleteMob(agentName,mobName);}
	public synchronized Mob readMob(String mobName) {return bbTransport.getMob(agentName,mobName);}
	public synchronized String writeMob(Mob mob) {return bbTransport.writeMob(agentName,mob);}
	public synchronized void replaceMob(Mob mob) {bbTransport.replaceMob(agentName,mob);}
	public synchronized List mobSearch(String query) {return bbTransport.mobSearch(agentName,query);}
	
	public synchronized String connect(String basename) 
	{
		// The blackboard's name is kept for all later calls and returned.
		agentName = bbTransport.connect(basename, this);
		queue = new QueuedMessageHandler(handler,basename+"(LAT)"); // "(LAT)" = Local Agent Transport
		return agentName;
	}
	public boolean isConnected() {return agentName != null;}
	public String getAgentName() {return agentName;}
	/**
	 * Tells the blackboard first, then stops the queue thread; clearing agentName last is what
	 * makes isConnected return false.
	 */
	public synchronized void disconnect() {bbTransport.disconnect(agentName);queue.terminate();queue=null;agentName=null;}

	public synchronized void register(String pattern) {bbTransport.register(agentName,pattern);}
	public synchronized void unregister(String pattern) {bbTransport.unregister(agentName,pattern);}
}
