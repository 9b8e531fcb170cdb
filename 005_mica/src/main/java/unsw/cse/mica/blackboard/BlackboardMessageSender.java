package unsw.cse.mica.blackboard;

import unsw.cse.mica.data.Mob;

/** Defines the operations by which a blackboard can send a message
 * to an agent.
 */
public interface BlackboardMessageSender {

  /**
   * Each method addresses exactly one agent, identified by name.
   */
  public void sendNewMob(String agentName, Mob mob);

  public void sendDeletedMob(String agentName, Mob mob);

  public void sendReplacedMob(String agentName, Mob oldMob, Mob newMob);

  public void sendTypeManagerChanged(String agentName);
}
