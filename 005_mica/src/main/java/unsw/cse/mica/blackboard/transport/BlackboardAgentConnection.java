/*
 * Abstracts one agent's two-way byte channel: the streams a protocol reads requests from and
 * writes replies to, plus close.
 */
package unsw.cse.mica.blackboard.transport;

import java.io.InputStream;
import java.io.OutputStream;

import unsw.cse.mica.TransportException;

public interface BlackboardAgentConnection {
	public void close() throws TransportException;
	public InputStream getInputStream() throws TransportException;
	public OutputStream getOutputStream() throws TransportException;
}
