package unsw.cse.mica.agent;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.MicaProperties;

/** This is the first cut at a class to take away some of the drudgery of making an agent.
 * Simply extend it and fill in the init() and handleNewMob() methods and you've got an agent.
 */
public abstract class DefaultAgent implements Agent
{
	/**
	 * Set through setTransport, which the shown transports call from their constructors; null
	 * until then.
	 */
	protected AgentTransport at;
	
	public void setTransport(AgentTransport at) {this.at = at;}
	public AgentTransport getTransport() {return at;}

	/** MUST be overidden. */
	public abstract void init(MicaProperties props) throws MicaException;
	/**
	 * Does nothing by default; the transport is not disconnected here.
	 */
	public void terminate() throws MicaException {;}
	/**
	 * The only handler subclasses must supply; the others ignore their messages.
	 */
	public abstract void handleNewMob(Mob mob);
	// default sub-class implementation of the ignore methods...
	public void handleDeletedMob(Mob mob) {;}
	public void handleReplacedMob(Mob oldMob, Mob newMob) {;}
	public void handleTypeManagerChanged() {;}
}
