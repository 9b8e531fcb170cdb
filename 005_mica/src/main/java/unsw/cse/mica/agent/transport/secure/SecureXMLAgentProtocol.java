package unsw.cse.mica.agent.transport.secure;

import unsw.cse.mica.agent.transport.XMLAgentProtocol;
import unsw.cse.mica.util.XMLProtocolUtils;

/**
 * An XMLAgentProtocol layer that can send an agent password
 * when connecting.
 */
public class SecureXMLAgentProtocol extends XMLAgentProtocol {

  /**
   * null means the connect message carries no password.
   */
  private String password = null;


  /**
   * Create an XMLAgentProtocol layer object, without a password.
   */
  public SecureXMLAgentProtocol() {
  }

  /**
   * Create an XMLAgentProtocol layer object, with a specified password.
   *
   * @param password to use for the agent.
   */
  public SecureXMLAgentProtocol(String password) {
    this.password = password;
  }

  /**
   * Set an agent password for subsequent connections.
   *
   * @param password to use for the agent.
   */
  public void setPassword(String password) {
    // This takes effect at the next sendConnect(), so an already open session is not affected.
    this.password = password;
  }

  // override this to send the password as well.
  protected void sendConnect(String agentName) {
    // The password is chosen at the moment of connecting, so setPassword() before connect()
    // decides which message is sent.
    if (password == null) {
      sendMessage(XMLProtocolUtils.connectMsg(agentName));
    } else {
      sendMessage(XMLProtocolUtils.connectMsg(agentName, password));
    }
  }
}
