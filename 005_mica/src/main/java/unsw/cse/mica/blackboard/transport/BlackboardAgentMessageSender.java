/*
 * Pushes blackboard change notifications to one agent: new, deleted and replaced mobs, and
 * type-manager changes.
 */
package unsw.cse.mica.blackboard.transport;

import unsw.cse.mica.data.Mob;

public interface BlackboardAgentMessageSender {
	public void sendNewMob(Mob m);
	public void sendDeletedMob(Mob m);
	public void sendReplacedMob(Mob oldMob, Mob newMob);
	public void sendTypeManagerChanged();
}
