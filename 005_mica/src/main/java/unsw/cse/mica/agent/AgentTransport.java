package unsw.cse.mica.agent;

/**
 * An extension of the AgentActions interface, AgentTransport represents the channel through which the Agent communicates with a Mica Blackboard.
 *  Used for writing, reading, and searching after connecting.
 */

public interface AgentTransport extends AgentActions
{
	/**
	 * Agents check this before connect or disconnect, as DefaultAgent2 does.
	 */
	public boolean isConnected();
	public String getAgentName();

	/** Set the handler for the messages which indicate changes occuring in this agents world. */
	public void setMessageHandler(MessageHandler mh);
}
