package unsw.cse.mica.tools.timer;

/**
 * The handler that receives the timing events should implement this
 * interface.
 *
*/

public interface ITimerHandler {
	/** Will be called each time a scheduled event is due. */
	public void fire(TimerEvent e);
}
