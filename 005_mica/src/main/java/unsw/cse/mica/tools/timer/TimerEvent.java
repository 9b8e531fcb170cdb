package unsw.cse.mica.tools.timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a single timed event
 *
*/

public class TimerEvent implements Comparable {
	private String type;
	private String name;
	/**
	 * count is 1 for a one-off event, -1 for an endless one, and otherwise the number of firings
	 * left. period stays 0 for one-off events.
	 */
	private long time, period;
	private int count;
	private Map slots;
	
	/** Creates a new, one-off timed event. */
	public TimerEvent(String type, String name, long absoluteTime) {
		this.type = type;
		this.name = name;
		this.time = absoluteTime;
		this.count = 1;
	}
	
	/** 
	 * Creates a new periodic event.  This event will repeat
	 * indefinitely.
	 */
	public TimerEvent(String type, String name, long time, long period) {
		this.type = type;
		this.name = name;
		this.time = time;
		this.period = period;
		this.count = -1;
	}

	/**
	 * Creates a new periodic event.  However, this event only runs a 
	 * finite number of times (indicated by count).
	 */
	public TimerEvent(String type, String name, long time, long period, int count) {
		this.type = type;
		this.name = name;
		this.time = time;
		this.period = period;
		this.count = count;
	}
	
	public String getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Adds a slot to the event.  Always returns true.
	 */
	public boolean addSlot(String key, List value) {
		if(slots == null) {
			slots = new HashMap();
		}
		slots.put(key, value);
		return true;
	}
	
	public boolean addSlot(String key, String value) {
		if(slots == null) {
			slots = new HashMap();
		}
		// A single value is wrapped in a one-element list, so every slot holds a list.
		List l = new ArrayList();
		l.add(value);
		slots.put(key, l);
		return true;
	}
	
	public boolean hasSlots() {
		return (slots != null);
	}
	
	public int getCount() {
		return count;
	}
	
	public void decCount() {
		// Negative counts are left alone, so an endless event never reaches 0.
		if(count > 0) {
			count--;
		}
	}
	
	public long getTime() {
		return time;
	}
	
	public void incTime() {
		time += period;
	}
	
	/**
	 * Returns null when no slot was ever added; check hasSlots first.
	 */
	public Iterator getSlotIterator() {
		if(slots == null) {
			return null;
		} else {
			return slots.entrySet().iterator();
		}
	}
	
	/**
	 * Ordered by time only. Long.compare avoids the overflow a subtraction could cause.
	 */
	public int compareTo(Object o) {
		return Long.compare(this.time, ((TimerEvent)o).time);
	}
	
	public String toString() {
		return "" + type + "/" + name + "/" + TimerUtils.getTimeString(time) + "/" + period + "/" + count;	
	}
}
