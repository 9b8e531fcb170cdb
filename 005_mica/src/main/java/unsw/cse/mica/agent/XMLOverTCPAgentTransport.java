package unsw.cse.mica.agent;

import java.util.List;

import unsw.cse.mica.ActionException;
import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.transport.CompoundAgentTransport;
import unsw.cse.mica.agent.transport.TCPAgentConnection;
import unsw.cse.mica.agent.transport.XMLAgentProtocol;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;

/**
 * A plain AgentTransport layer, based on
 * a TCPAgentConnection connection and an XMLAgentProtocol
 * protocol layer.
 *
 * @see TCPAgentConnection
 * @see XMLAgentProtocol
 */
public class XMLOverTCPAgentTransport implements AgentTransport {

  /**
   * tcp is also owned by cat. It is kept here only to report the host and port, while all traffic
   * goes through cat.
   */
  private TCPAgentConnection tcp;

  /**
   * Passed to cat once in the constructor; no method here uses it afterwards.
   */
  private XMLAgentProtocol xml;

  private CompoundAgentTransport cat;


  /**
   * Return a new XMLOverTCPAgentTransport instance.
   *
   * @param agent with whom this transport is associated (cannot change).
   * @param host server hostname
   * @param port server connection port
   */
  public XMLOverTCPAgentTransport(Agent agent, String host, int port) {
    // The connection and protocol are created per transport and shared only with cat. Both must
    // exist before the CompoundAgentTransport is built.
    this.tcp = new TCPAgentConnection(host, port);
    // This plain protocol never sends a password.
    this.xml = new XMLAgentProtocol();
    // cat starts with the agent as its message handler; setMessageHandler replaces it only from
    // the next connect.
    this.cat = new CompoundAgentTransport(agent, tcp, xml);
    // Built alone, as in MobSpawner, the transport must attach itself to its agent.
    agent.setTransport(this);
  }


  /**
   * Get the name of the agent that this transport is associated with.
   */
  public String getAgentName() {
    // Null before connect and again after disconnect, since cat clears its name on close.
    return cat.getAgentName();
  }

  /**
   * Return the server hostname, associated with this transport.
   */
  public String getHost() {
    // Fixed at construction, so it stays the same across disconnects and reconnects.
    return tcp.getHost();
  }

  /**
   * Return the server connection port, associated with this transport.
   */
  public int getPort() {
    return tcp.getPort();
  }

  /**
   * This and the following methods pass straight to cat, so its state checks, return values and
   * exceptions apply unchanged.
   */
  public boolean isConnected() {
    return cat.isConnected();
  }

  /**
   * Takes effect at the next connect, not on a connection already open.
   */
  public void setMessageHandler(MessageHandler messageHandler) {
    cat.setMessageHandler(messageHandler);
  }

  /**
   * Returns the name the blackboard assigned, which is what getAgentName reports afterwards, not
   * the argument.
   */
  public String connect(String agentName)
    throws TransportException {
    return cat.connect(agentName);
  }

  public void deleteMob(String mobName)
    throws TransportException, ActionException {
    cat.deleteMob(mobName);
  }

  public void disconnect()
    throws TransportException {
    cat.disconnect();
  }

  public TypeManager getTypeManager()
    throws TransportException {
    return cat.getTypeManager();
  }

  public List mobSearch(String searchExpression)
    throws TransportException, ActionException {
    return cat.mobSearch(searchExpression);
  }

  /**
   * Returns null when there is no such mob.
   */
  public Mob readMob(String mobName)
    throws TransportException, ActionException {
    return cat.readMob(mobName);
  }

  public void register(String mobType)
    throws TransportException, ActionException {
    cat.register(mobType);
  }

  public void replaceMob(Mob mob)
    throws TransportException, ActionException {
    cat.replaceMob(mob);
  }

  public void unregister(String mobType)
    throws TransportException, ActionException {
    cat.unregister(mobType);
  }

  /**
   * An error result from the blackboard arrives as a TransportException here, not an
   * ActionException.
   */
  public String writeMob(Mob mob)
    throws TransportException {
    return cat.writeMob(mob);
  }
}
