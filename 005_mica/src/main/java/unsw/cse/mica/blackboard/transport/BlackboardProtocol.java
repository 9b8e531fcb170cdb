/*
 * Speaks a wire protocol over one agent connection: setConnection and setActionHandler come before
 * open(), incoming requests go to the action handler, and outgoing notifications use the inherited
 * sender methods.
 */
package unsw.cse.mica.blackboard.transport;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.blackboard.BlackboardActions;

public interface BlackboardProtocol extends BlackboardAgentMessageSender {
	public void setActionHandler(BlackboardActions bb);
	public void setConnection(BlackboardAgentConnection abc);
	public String getAgentName();
	public void open() throws TransportException;
	public boolean isOpen();
	public void close() throws TransportException;
}
