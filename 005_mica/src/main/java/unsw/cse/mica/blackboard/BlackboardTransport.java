package unsw.cse.mica.blackboard;

import unsw.cse.mica.TransportException;

/**
 * Encapsulates the transport layer used for communications between
 * a Blackboard instance and one or more Agent instances.
 */
public interface BlackboardTransport extends BlackboardMessageSender {

  /**
   * Open this transport layer, such that it starts accepting connections
   * from Agent instances.
   */
  public void open() throws TransportException;

  /**
   * Is this transport open ?
   * A transport may be open, even if there are no agent connections.
   */
  public boolean isOpen();

  /**
   * Close this transport, so that it cannot be used for connections.
   */
  public void close() throws TransportException;
}
