package unsw.cse.mica.agent.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;


import unsw.cse.mica.TransportException;

/**
 * Handles the socket connection to the blackboard for an Agent.
 * (Actual communication is handled by an AgentProtocol object).
 */
public class TCPAgentConnection implements AgentConnection {

  private String host;

  private int port;

  /**
   * This is true only between a successful connect() and the next disconnect(). The socket is null
   * whenever it is false.
   */
  private boolean connected = false;

  private Socket socket;


  /**
   * Create a new connection.
   *
   * @param host server hostname
   * @param port server connection port
   */
  public TCPAgentConnection(String host, int port) {
    // No lookup or connection happens here; bad values surface only at connect() as a
    // TransportException.
    this.host = host;
    this.port = port;
  }

  /**
   * Return server hostname associated with this object.
   */
  public String getHost() {
    return host;
  }

  /**
   * Return server connection port associated with this object.
   */
  public int getPort() {
    return port;
  }

  /**
   * Connect to the blackboard.
   *
   * @throws TransportException if there are communication problems.
   */
  public void connect()
    throws TransportException {

    // A second connect() is rejected, so an open socket is never silently replaced.
    if (connected) {
      throw new TransportException("already connected");
    }

    try {
      // The constructor also opens the connection.
      socket = new Socket(host, port);
      // This is set only after the socket exists, so a failed attempt leaves the object
      // disconnected and connect() can be retried.
      connected = true;
    }
    catch (Exception ex) {
      // Every failure, such as an unknown host or a refused connection, surfaces as a
      // TransportException.
      throw new TransportException("Error creating socket.", ex);
    }
  }

  /**
   * Disconnect from the blackboard.
   *
   * @throws TransportException if there are communication problems.
   */
  public void disconnect()
    throws TransportException {

    // Disconnecting twice throws, so CompoundAgentTransport checks isConnected() first.
    if (!connected) {
      throw new TransportException("not connected");
    }
    try {
      // Closing the socket also closes both of its streams, so a parser still reading the input
      // stream fails.
      socket.close();
    }
    catch (IOException ex) {
      throw new TransportException("Unable to close socket.", ex);
    }
    finally {
      // This runs even if close() fails, so the object always ends up disconnected and a new
      // connect() is allowed.
      connected = false;
      socket = null;
    }
  }

  /**
   * Return an input stream to read from.
   *
   * @throws TransportException if the stream could not be obtained.
   */
  public InputStream getInputStream()
    throws TransportException {

    // Streams are only available while connected, never after disconnect().
    if (!connected) {
      throw new TransportException("not connected");
    }
    try {
      return socket.getInputStream();
    }
    catch (IOException ex) {
      throw new TransportException(ex);
    }
  }

  /**
   * Return an output stream to write to.
   *
   * @throws TransportException if the stream could not be obtained.
   */
  public OutputStream getOutputStream()
    throws TransportException {

    if (!connected) {
      throw new TransportException("not connected");
    }
    try {
      return socket.getOutputStream();
    } catch (IOException ex) {
      throw new TransportException(ex);
    }
  }

  /**
   * Is this connection connected to the server?
   */
  public boolean isConnected() {
    // This reports local state only; a connection closed by the server is not detected here.
    return connected;
  }
}
