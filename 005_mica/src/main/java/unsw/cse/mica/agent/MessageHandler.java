package unsw.cse.mica.agent;

import unsw.cse.mica.data.Mob;

/** Receives notification of new, deleted and replaced mobs and of changes to the type manager. */
public interface MessageHandler
{
	public void handleNewMob(Mob mob);
	public void handleDeletedMob(Mob mob);
	/**
	 * oldMob is the version before the replacement, newMob the one after.
	 */
	public void handleReplacedMob(Mob oldMob, Mob newMob);
	public void handleTypeManagerChanged();
}
