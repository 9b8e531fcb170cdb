package unsw.cse.mica.blackboard;

import unsw.cse.mica.agent.Message;
import unsw.cse.mica.data.Mob;

/** A message received by the blackboard.
 */

public class BlackboardMessage extends Message {


  /**
   * This is set once by a constructor and names the agent that sent the message.
   */
  private String agentName;

  /**
   * The constructors are package-private, so only classes in this package create these messages.
   */
  BlackboardMessage(String agentName, String type) {
    super(type);
    this.agentName = agentName;
  }

  BlackboardMessage(String agentName, String type, Mob mob) {
    super(type, mob);
    this.agentName = agentName;
  }

  BlackboardMessage(String agentName, String type, Mob oldMob, Mob newMob) {
    super(type, oldMob, newMob);
    this.agentName = agentName;
  }


  /**
   * Return the name of the agent who sent this message.
   *
   * @return the name of the agent who sent this message.
   */
  public String getAgentName() {
    return agentName;
  }


  public String toString() {
    // The quotes make an empty name visible, for example " agentName: 'a1' " followed by the
    // Message text.
    return " agentName: '" + agentName + "' " + super.toString();
  }
}
