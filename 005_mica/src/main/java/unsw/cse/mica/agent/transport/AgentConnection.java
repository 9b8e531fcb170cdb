package unsw.cse.mica.agent.transport;

import java.io.InputStream;
import java.io.OutputStream;

import unsw.cse.mica.TransportException;

/**
 * Handles the socket connection to the blackboard for an Agent.
 * (Actual communication is handled by an XMLAgentProtocol object).
 */
public interface AgentConnection {

  /**
   * Streams are requested only after connect(); callers invoke disconnect() only while
   * isConnected() is true.
   */
  public void connect() throws TransportException;

  public void disconnect() throws TransportException;

  public InputStream getInputStream() throws TransportException;

  public OutputStream getOutputStream() throws TransportException;

  public boolean isConnected();

  public String getHost();

  public int getPort();
}
