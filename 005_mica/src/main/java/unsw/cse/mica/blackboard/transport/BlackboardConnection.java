/*
 * Accepts incoming agent connections; after open(), each new connection goes to the handler set by
 * setAgentConnectionHandler().
 */
package unsw.cse.mica.blackboard.transport;

import unsw.cse.mica.TransportException;

public interface BlackboardConnection {
	public void setAgentConnectionHandler(BlackboardConnectionHandler handler);
	public void open() throws TransportException;
	public boolean isOpen();
	public void close() throws TransportException;
}
