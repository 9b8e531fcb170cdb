/*
 * Contract for an agent: it receives blackboard notifications as a MessageHandler, holds its
 * transport, and is initialised with properties and later terminated.
 */
package unsw.cse.mica.agent;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.util.MicaProperties;

public interface Agent extends MessageHandler
{
	public void setTransport(AgentTransport at);
	public AgentTransport getTransport();

	public void init(MicaProperties props) throws MicaException;
	public void terminate() throws MicaException;
}
