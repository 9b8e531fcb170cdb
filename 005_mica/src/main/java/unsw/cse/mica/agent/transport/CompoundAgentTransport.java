package unsw.cse.mica.agent.transport;

import java.util.List;

import unsw.cse.mica.ActionException;
import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.Agent;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.agent.MessageHandler;
import unsw.cse.mica.agent.QueuedMessageHandler;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.MicaConstants;

/**
 * Connects an agent to a blackboard through one AgentConnection, speaking an XMLAgentProtocol.
 * Messages from the blackboard reach the message handler (the agent unless replaced) through a
 * QueuedMessageHandler, so handlers never run on the parser thread and may make requests.
 */
public class CompoundAgentTransport implements AgentTransport, MicaConstants {

  private AgentConnection connection;

  private XMLAgentProtocol protocol;

  private MessageHandler messageHandler;

  private QueuedMessageHandler queue;

  /** The name the blackboard assigned; null while not connected. */
  private String agentName;

  public CompoundAgentTransport(Agent agent, AgentConnection connection, XMLAgentProtocol protocol) {
    // The agent receives notifications unless setMessageHandler is called before connect.
    this.messageHandler = agent;
    this.connection = connection;
    this.protocol = protocol;
  }

  public String getAgentName() {
    return agentName;
  }

  public boolean isConnected() {
    // Both are needed: the name is set only after a successful connect reply, and the protocol
    // closes itself on a failed write.
    return agentName != null && protocol.isOpen();
  }

  /**
   * Takes effect at the next connect.
   */
  public void setMessageHandler(MessageHandler messageHandler) {
    this.messageHandler = messageHandler;
  }

  public synchronized String connect(String name) throws TransportException {
    // A second connect while connected is refused before touching the connection.
    if (agentName != null) {
      throw new TransportException(TransportException.ALREADYCONNECTED);
    }
    // If this throws, nothing else has been created, so no cleanup is needed.
    connection.connect();
    // The queue exists before the parser starts, since a notification may follow the connect
    // reply at once.
    queue = new QueuedMessageHandler(messageHandler, name);
    protocol.setMessageHandler(queue);
    try {
      protocol.open(connection.getInputStream(), connection.getOutputStream());
      agentName = protocol.connect(name);
    } catch (TransportException e) {
      // Clears the name and the queue, so connect can be retried after a refusal.
      close();
      throw e;
    }
    queue.setHandlerName(agentName);
    Debug.dp(Debug.PROGRESS, "CompoundAgentTransport: connected as " + agentName);
    return agentName;
  }

  public synchronized void disconnect() throws TransportException {
    checkConnected();
    try {
      // After a broken write the protocol is already closed; the disconnect message is skipped,
      // but local cleanup still runs.
      if (protocol.isOpen()) {
        protocol.disconnect();
      }
    } finally {
      close();
    }
  }

  /**
   * Stops the parser before the socket is closed, then the queue.
   */
  private void close() {
    protocol.close();
    try {
      if (connection.isConnected()) {
        connection.disconnect();
      }
    } catch (TransportException e) {
      // A failed socket close is only logged, so the queue is still terminated and the name
      // cleared.
      Debug.dp(Debug.IMPORTANT, "CompoundAgentTransport: " + e);
    }
    // The queue is never null here: close runs only after connect created it, or after a
    // successful connect.
    queue.terminate();
    queue = null;
    agentName = null;
  }

  private void checkConnected() throws TransportException {
    if (agentName == null) {
      throw new TransportException(TransportException.NOTCONNECTED);
    }
  }

  /**
   * A result other than success becomes an ActionException.
   */
  private void checkResult(String result) throws ActionException {
    // A null result, such as a reply without a result attribute, also becomes an ActionException.
    if (!RESULT_SUCCESS.equals(result)) {
      throw new ActionException(result);
    }
  }

  public TypeManager getTypeManager() throws TransportException {
    checkConnected();
    return protocol.getTypeManager();
  }

  public void register(String mobType) throws TransportException, ActionException {
    checkConnected();
    checkResult(protocol.register(mobType));
  }

  public void unregister(String mobType) throws TransportException, ActionException {
    checkConnected();
    checkResult(protocol.unregister(mobType));
  }

  /**
   * Returns the name the blackboard gave the mob.
   */
  public String writeMob(Mob mob) throws TransportException {
    checkConnected();
    String name = protocol.writeMob(mob);
    if (name == null) {
      // The protocol returns null for any non-success result, so the blackboard's error text is
      // not available here.
      throw new TransportException("error writing mob of type " + mob.getType());
    }
    return name;
  }

  /**
   * Returns null when there is no such mob.
   */
  public Mob readMob(String mobName) throws TransportException, ActionException {
    checkConnected();
    return protocol.readMob(mobName);
  }

  public void deleteMob(String mobName) throws TransportException, ActionException {
    checkConnected();
    checkResult(protocol.deleteMob(mobName));
  }

  public void replaceMob(Mob mob) throws TransportException, ActionException {
    checkConnected();
    checkResult(protocol.replaceMob(mob));
  }

  /**
   * Returns a list of Mob objects, possibly empty.
   */
  public List mobSearch(String query) throws TransportException, ActionException {
    // Requests are not synchronized here; the protocol orders concurrent requests and matches
    // their replies.
    checkConnected();
    return protocol.mobSearch(query);
  }
}
