package unsw.cse.mica.blackboard.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import unsw.cse.mica.TransportException;

public class TCPBlackboardConnection implements BlackboardConnection,
		Runnable {
	private BlackboardConnectionHandler handler;
	private int port;
	private ServerSocket socket;
	private Thread listener;
	private volatile boolean stopFlag;

	public TCPBlackboardConnection(int port) {
		this.port = port;
	}

	public void setAgentConnectionHandler(BlackboardConnectionHandler handler) {
		this.handler = handler;
	}

	public void open() throws TransportException {
		if(socket != null) {
			throw new TransportException("already connected");
		}

		try {
			// Opens a ServerSocket...
			socket = new ServerSocket();
			// Lets the port be bound again straight after a previous listener closes, even if old
			// connections still hold it.
			socket.setReuseAddress(true);
			// Bind to all local addresses
			socket.bind(new InetSocketAddress(port));
		} catch(IOException e) {
			throw new TransportException("Error opening server socket "
					+ "on port " + port, e);
		}

		// Start listener thread...
		listener = new Thread(this, "TCPSocketListenThread");
		listener.start();
	}

	public boolean isOpen() {
		return socket != null;
	}

	public void close() throws TransportException {
		if(socket == null) {
			throw new TransportException("not connected");
		}

		// Stop listener thread...
		stopFlag = true;
		// An interrupt alone does not wake a blocked accept(). Closing the socket below makes
		// accept() throw, and that ends the loop.
		// run() clears the listener when its loop ends, which an accept error ends early.
		Thread t = listener;
		if(t != null) {
			t.interrupt();
		}

		try {
			socket.close();
			socket = null;
		} catch(IOException e) {
			socket = null;
			throw new TransportException("Error closing socket", e);
		}
	}

	public void run() {
		stopFlag = false;
		// Taken once: close() clears the field, and accept() on the closed socket then ends the
		// loop.
		ServerSocket server = socket;
		// Each accepted socket is handed over on this thread, so a slow handler delays the next
		// accept.
		while(!stopFlag) {
			try {
				Socket s = server.accept();
				handler.agentConnectionOpened(
						new TCPBlackboardAgentConnection(s));
			} catch (IOException e) {
				// Happens when socket closed.
				if(!stopFlag) {
					e.printStackTrace();
				}
				break;
			}
		}
		listener = null;
	}
}
