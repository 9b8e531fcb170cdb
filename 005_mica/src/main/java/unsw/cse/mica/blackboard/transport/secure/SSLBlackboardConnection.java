package unsw.cse.mica.blackboard.transport.secure;

import java.io.IOException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.blackboard.transport.BlackboardConnection;
import unsw.cse.mica.blackboard.transport.BlackboardConnectionHandler;
import unsw.cse.mica.util.Debug;

/**
 * Listens for SSL agent connections on one port. Each accepted socket is passed to the handler on
 * the listener thread.
 */
public class SSLBlackboardConnection implements BlackboardConnection,
		Runnable {
	
	private BlackboardConnectionHandler handler;
	
	private int port;
	private SSLServerSocket socket;
	
	private Thread listener;	
	private volatile boolean stopFlag;
	
	public SSLBlackboardConnection(int port) {
		this.port = port;
	}
	
	/**
	 * This must be set before open(), because run() hands every accepted socket to it.
	 */
	public void setAgentConnectionHandler(BlackboardConnectionHandler h) {
		this.handler = h;
	}
	
	/* (non-Javadoc)
	 * @see unsw.cse.mica.blackboard.transport.BlackboardConnection#close()
	 */
	public void close() throws TransportException {
		if (socket == null) {
			throw new TransportException("not connected");
		}
		// The flag is set before the socket is closed, so run() treats the resulting IOException
		// as a shutdown rather than an error.
		stopFlag = true;
		// Interrupting does not unblock accept(). Closing the socket below is what ends the loop.
		// run() clears the listener when its loop ends, which an accept error ends early.
		Thread t = listener;
		if(t != null) {
			t.interrupt();
		}
		try {
			socket.close();
			socket = null;
		} catch(IOException e) {
			// The socket is cleared on failure too, so isOpen() reports false afterwards.
			socket = null;
			throw new TransportException("Error closing socket", e);
		}
		Debug.dp(Debug.TRACE, "SSL connection closed.");
	}
	
	/* (non-Javadoc)
	 * @see unsw.cse.mica.blackboard.transport.BlackboardConnection#isOpen()
	 */
	public boolean isOpen() {
		return (socket != null);
	}

	/* (non-Javadoc)
	 * @see unsw.cse.mica.blackboard.transport.BlackboardConnection#open()
	 */
	public void open() throws TransportException {
		if (socket != null) {
			throw new TransportException("already connected");
		}
		
		try {
			SSLServerSocketFactory factory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
			socket = (SSLServerSocket) factory.createServerSocket(port);
			socket.setReuseAddress(true);
		} catch (IOException e) {
			throw new TransportException("Error opening server socket on port " + port, e);
		}
		
		// The listener starts only after the server socket is bound. A bind failure therefore
		// leaves no thread running.
		listener = new Thread(this, "SSLSocketListenThread");
		listener.start();
		Debug.dp(Debug.TRACE, "SSL connection opened.");
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		stopFlag = false;
		// Taken once: close() clears the field, and accept() on the closed socket then ends the
		// loop.
		SSLServerSocket server = socket;
		while (!stopFlag) {
			try {
				SSLSocket s = (SSLSocket)server.accept();
				handler.agentConnectionOpened(new SSLBlackboardAgentConnection(s));
			} catch(IOException e) {
				// An IOException always ends the loop, but it is only printed when close() was not
				// the cause.
				if (stopFlag) {
					// suppress stack trace - closing of socket in close() triggers IOException
				} else {
					e.printStackTrace();	
				}
				// bail out of loop
				break;
			}
		}
		listener = null;
	}
}
