package unsw.cse.mica.agent.transport.secure;

import java.util.List;

import unsw.cse.mica.ActionException;
import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.Agent;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.agent.MessageHandler;
import unsw.cse.mica.agent.transport.CompoundAgentTransport;
import unsw.cse.mica.agent.transport.TCPAgentConnection;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;

/**
 * An (unencrypted) AgentTransport layer, based on
 * a TCPAgentConnection connection and an SecureXMLAgentProtocol
 * protocol layer.
 *
 * @see TCPAgentConnection
 * @see SecureXMLAgentProtocol
 */
public class SecureXMLOverTCPAgentTransport implements AgentTransport {

  /**
   * tcp and sxml are also owned by cat. They are kept here only to reach the host, port and
   * password, while all traffic goes through cat.
   */
  private TCPAgentConnection tcp;

  private SecureXMLAgentProtocol sxml;

  private CompoundAgentTransport cat;


  /**
   * Return a new SecureXMLOverTCPAgentTransport instance, without a password.
   *
   * @param agent with whom this transport is associated (cannot change).
   * @param host server hostname
   * @param port server connection port
   */
  public SecureXMLOverTCPAgentTransport(Agent agent, String host, int port) {
    // A null password makes the protocol send a connect message without one.
    this(agent, host, port, null);
  }

  /**
   * Return a new SecureXMLOverTCPAgentTransport instance.
   *
   * @param agent with whom this transport is associated (cannot change).
   * @param host server hostname
   * @param port server connection port
   * @param password for the agent.
   */
  public SecureXMLOverTCPAgentTransport(Agent agent, String host, int port,
    String password) {

    // The connection and protocol are created per transport and shared only with cat. Both must
    // exist before the CompoundAgentTransport is built.
    this.tcp = new TCPAgentConnection(host, port);
    this.sxml = new SecureXMLAgentProtocol(password);

    this.cat = new CompoundAgentTransport(agent, tcp, sxml);
  }

  /**
   * Get the name of the agent that this transport is associated with.
   */
  public String getAgentName() {
    return cat.getAgentName();
  }

  /**
   * Return the server hostname, associated with this transport.
   */
  public String getHost() {
    return tcp.getHost();
  }

  /**
   * Return the server connection port, associated with this transport.
   */
  public int getPort() {
    return tcp.getPort();
  }

  /**
   * Set an agent password for subsequent connections.
   *
   * @param password to use for the agent.
   */
  public void setPassword(String password) {
    // This changes only the password sent at the next connect(), not the current session.
    sxml.setPassword(password);
  }

  /**
   * This and the following methods pass straight to cat, so its state checks, return values and
   * exceptions apply unchanged.
   */
  public boolean isConnected() {
    return cat.isConnected();
  }

  public void setMessageHandler(MessageHandler messageHandler) {
    cat.setMessageHandler(messageHandler);
  }

  /**
   * The agent name given here is sent in the connect message, together with the current password
   * if one is set.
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

  public String writeMob(Mob mob)
    throws TransportException {
    return cat.writeMob(mob);
  }
}
