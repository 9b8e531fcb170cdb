/*
 * Wraps one accepted socket as an agent connection, passing on its streams and turning
 * IOExceptions into TransportExceptions.
 */
package unsw.cse.mica.blackboard.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import unsw.cse.mica.TransportException;

public class TCPBlackboardAgentConnection implements BlackboardAgentConnection {
	private Socket socket;

	public TCPBlackboardAgentConnection(Socket s) {
		this.socket = s;
	}

	public void close() throws TransportException {
		// A second close, or a close after a failed one, reports "not connected".
		if(socket == null) {
			throw new TransportException("not connected");
		}

		try {
			socket.close();
			socket = null;
		} catch(IOException e) {
			// Cleared on failure too, so the connection counts as closed either way.
			socket = null;
			throw new TransportException("Error closing socket", e);
		}
	}

	public InputStream getInputStream() throws TransportException {
		try {
			return socket.getInputStream();
		} catch(IOException e) {
			// Translate exception
			throw new TransportException("Error getting InputStream", e);
		}
	}

	public OutputStream getOutputStream() throws TransportException {
		try {
			return socket.getOutputStream();
		} catch(IOException e) {
			// Translate exception
			throw new TransportException("Error getting InputStream", e);
		}
	}
}
