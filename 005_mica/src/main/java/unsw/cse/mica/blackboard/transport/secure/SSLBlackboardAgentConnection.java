/*
 * Wraps one accepted SSLSocket as an agent connection, handing out its streams until close;
 * IOExceptions are rethrown as TransportException.
 */
package unsw.cse.mica.blackboard.transport.secure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.blackboard.transport.BlackboardAgentConnection;

public class SSLBlackboardAgentConnection implements
		BlackboardAgentConnection {
	
	/**
	 * Set to null by close; every method checks for null first and throws "not connected", so the
	 * object cannot be reopened.
	 */
	private SSLSocket s;
	
	public SSLBlackboardAgentConnection(SSLSocket s) {
		this.s = s;
	}

	/* (non-Javadoc)
	 * @see unsw.cse.mica.blackboard.transport.BlackboardAgentConnection#close()
	 */
	public void close() throws TransportException {
		if (s == null) {
			throw new TransportException("not connected");
		}
		try {	
			s.close();
		} catch (IOException e) {
			throw new TransportException(e);
		} finally {
			// Cleared in finally so that a close that fails still leaves the connection marked
			// closed; a second close then throws "not connected" rather than retrying.
			s = null;
		}
	}

	/* (non-Javadoc)
	 * @see unsw.cse.mica.blackboard.transport.BlackboardAgentConnection#getInputStream()
	 */
	public InputStream getInputStream() throws TransportException {
		if (s == null) {
			throw new TransportException("not connected");
		}
		try {
			return s.getInputStream();
		} catch (IOException e) {
			throw new TransportException(e);
		}
	}

	/* (non-Javadoc)
	 * @see unsw.cse.mica.blackboard.transport.BlackboardAgentConnection#getOutputStream()
	 */
	public OutputStream getOutputStream() throws TransportException {
		if (s == null) {
			throw new TransportException("not connected");
		}
		try {
			return s.getOutputStream();
		} catch (IOException e) {
			throw new TransportException(e);
		}
	}

}
