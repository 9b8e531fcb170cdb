package unsw.cse.mica.tools.timer;

import java.sql.Timestamp;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.agent.DefaultAgent2;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.MicaProperties;

/**
 * A MICA agent that allows mobs to request event callbacks.
 *
*/

public class TimerAgent extends DefaultAgent2 implements ITimerHandler {
	private Timer timer = new Timer(this);

	/**
	 * Initializes the TimerAgent.
	 * @param props MicaProperties associated with this agent
	 */
	public void init(MicaProperties props) throws MicaException {
		// Set before super.init so the properties it receives already carry this name.
		props.replace("name", "Timer");
		super.init(props);
		
		at.register(TimerUtils.TYPE_timerRequest);
		at.register(TimerUtils.TYPE_timerCancel);

		timer.init();
	}
	
	/**
	 * Terminates the TimerAgent.
	 */
	public void terminate() throws MicaException {
		// Only flags the timer. Its loop stops on its next pass, not at once.
		timer.terminate();
		super.terminate();
	}
	
	/**
	 * Adds events to the timer when a request mob asks for them, and
	 * removes events when a cancel mob tells it to.
	 */
	public void handleNewMob(Mob mob) {
		if(mob.getType().equals(TimerUtils.TYPE_timerRequest)) {
			Debug.dp(Debug.INFORMATION, "Got a request mob");
			TimerEvent event = TimerUtils.createEvent(mob);
			if(event != null) {
				timer.addEvent(event);
			}
		} else if(mob.getType().equals(TimerUtils.TYPE_timerCancel)) {
			Debug.dp(Debug.INFORMATION, "Got a cancel mob");
			// Every value of the eventName slot is a name to cancel.
			timer.cancelEvents(mob.getSlot(TimerUtils.SLOT_eventName));
		}
	}
	
	/**
	 * Writes a mob to the AT as an event fires.
	 */
	public void fire(TimerEvent e) {
		// Runs on the timer thread. A failed write is printed rather than thrown, so the timer
		// keeps running.
		try {
			Debug.dp(Debug.INFORMATION, "Firing event " + 
					e.getName() + " with time " + 
					new Timestamp(e.getTime()) + " at time " +
					new Timestamp(System.currentTimeMillis()));
					
        	at.writeMob(TimerUtils.createMob(e));
		} catch(MicaException me) {
			me.printStackTrace();
		}
	}
}
