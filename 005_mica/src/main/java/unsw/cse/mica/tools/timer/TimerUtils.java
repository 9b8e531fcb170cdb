package unsw.cse.mica.tools.timer;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.Debug;

/**
 * Utility class defining the protocol for the TimerAgent.
 * Includes the mob slot names and various utility methods for
 * creating mobs used with the TimerAgent.
 * 
 * Mob types used by the TimerAgent:
 * - "timerRequest": A request for the TimerAgent to do something
 * - "timerCancel": A request to cancel an event
 * - "timerEvent": Default mob type used if original request did not specify.
 * 
 *
*/

public class TimerUtils {
	public static final String TYPE_timerRequest = "timerRequest";
	public static final String TYPE_timerCancel = "timerCancel";
	public static final String TYPE_timerEvent = "timerEvent";
	
	public static final String SLOT_creator = "creator";					//String: Atom name
	public static final String SLOT_creationTime = "creationTime";			//String: very long number
	public static final String SLOT_eventName = "eventName";				//String
	public static final String SLOT_eventType = "eventType";				//String
	public static final String SLOT_eventTime = "eventTime";				//Timestamp+String
	public static final String SLOT_absoluteTime = "absoluteTime";			//Timestamp+String
	public static final String SLOT_relativeTime = "relativeTime";			//String: long
	public static final String SLOT_period = "period";						//String: long
	public static final String SLOT_numEvents = "numEvents";				//String: int
	
	/**
	 * Slots used to build the request. createEvent copies every other slot onto the event, and
	 * createMob puts them back on the fired mob.
	 */
	private static final String[] RESERVED_SLOTS = new String[] {
		SLOT_creator, SLOT_creationTime, SLOT_eventName, SLOT_eventType,
		SLOT_absoluteTime, SLOT_relativeTime, SLOT_period, SLOT_numEvents };

	/**
	 * True if the name is reserved, false otherwise
	 */
	public static final boolean isReservedSlotName(String name) {
		for(int i = 0; i < RESERVED_SLOTS.length; i++) {
			if(RESERVED_SLOTS[i].equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gives the time string of the current time.
	 */
	public static String getTimeString() {
		return getTimeString(System.currentTimeMillis());
	}
	
	/**
	 * Converts milliseconds into a time:
	 * hours:minutes:seconds.milliseconds
	 */
	public static String getTimeString(long time) {
		// Uses the default time zone, and fields are not zero-padded: 9:05:03.007 comes out as
		// 9:5:3.7.
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date(time));
		return "" + cal.get(Calendar.HOUR_OF_DAY) + ":" + 
			cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "." +
			cal.get(Calendar.MILLISECOND);
	}
	
	/**
	 * Creates a mob of type TYPE_timerRequest which will generate
	 * a mob of the given eventType with the given eventName, after
	 * the given number of millisecond have elapsed.
	 */
	public static final Mob createRelativeRequestMob(String eventType, String eventName, long milliseconds) {
		Mob ret = new Mob(TYPE_timerRequest);
		if(eventType != null) {
			ret.addSlot(SLOT_eventType, eventType);
		}
		if(eventName != null) {
			ret.addSlot(SLOT_eventName, eventName);
		}
		// Stored as a decimal string. createEvent adds it to the mob's creation time.
		ret.addSlot(SLOT_relativeTime, "" + milliseconds);
		return ret;
	}

	/**
	 * Creates a mob of type TYPE_timerRequest which will generate
	 * a mob of the given eventType with the given eventName, at the
	 * specified Timestamp.
	 */
	public static final Mob createAbsoluteRequestMob(String eventType, String eventName, Timestamp time) {
		Mob ret = new Mob(TYPE_timerRequest);
		if(eventType != null) {
			ret.addSlot(SLOT_eventType, eventType);
		}
		if(eventName != null) {
			ret.addSlot(SLOT_eventName, eventName);
		}
		// Written in Timestamp.toString form so createEvent can read it back with
		// Timestamp.valueOf.
		ret.addSlot(SLOT_absoluteTime, time.toString());
		return ret;
	}

	/**
	 * Creates a mob of type TYPE_timerRequest which will generate
	 * a mob of the given eventType with the given eventName at the
	 * specified interval (in milliseconds).  For events repeated 
	 * for a finite number of times, specify the number of events
	 * created as numEvents, else (for infinite number) specify
	 * numEvents as -1.
	 */
	public static final Mob createPeriodRequestMob(String eventType, String eventName, long milliseconds, int numEvents) {
		Mob ret = new Mob(TYPE_timerRequest);
		if(eventType != null) {
			ret.addSlot(SLOT_eventType, eventType);
		}
		if(eventName != null) {
			ret.addSlot(SLOT_eventName, eventName);
		}
		ret.addSlot(SLOT_period, ""+milliseconds);
		// A numEvents of 0 or -1 leaves the slot out, which createEvent treats as endless
		// repetition. No time slot is set, so the first firing is at the mob's creation time.
		if(numEvents > 0) {
			ret.addSlot(SLOT_numEvents, ""+numEvents);
		}
		return ret;
	}
	
	/**
	 * Creates a mob of type TYPE_timerCancel which will cancel
	 * all pending events with the given name.
	 */
	public static final Mob createCancelMob(String eventName) {
		Mob ret = new Mob(TYPE_timerCancel);
		ret.addSlot(SLOT_eventName, eventName);
		return ret;
	}

	/**
	 * Creates a mob of type TYPE_timerCancel which will cancel
	 * all pending events with the given names.
	 */
	public static final Mob createCancelMob(List eventNames) {
		Mob ret = new Mob(TYPE_timerCancel);
		// All names go into one slot as a list.
		ret.setSlot(SLOT_eventName, eventNames);
		return ret;
	}
	
	/**
	 * Creates a Timer event based on the request contained in the mob.
	 */
	public static TimerEvent createEvent(Mob mob) {
		Debug.dp(Debug.INFORMATION, "Creating an event for mob " + mob);

		String name = mob.getSlot1(TimerUtils.SLOT_eventName);
		// Without a name nothing is scheduled; the agent skips a null result.
		if(name == null) {
			Debug.dp(Debug.INFORMATION, "No \"eventName\" slot, ignoring");
			return null;
		}
		
		String type = mob.getSlot1(TimerUtils.SLOT_eventType);
		
		long time;
		// Absolute time wins over relative time. A relativeTime of "5000" on a mob created at T is
		// due at T + 5000. A malformed value throws from Timestamp.valueOf or Long.parseLong.
		if(mob.hasSlot(TimerUtils.SLOT_absoluteTime)) {
			time = Timestamp.valueOf(mob.getSlot1(TimerUtils.SLOT_absoluteTime)).getTime();
		} else if(mob.hasSlot(TimerUtils.SLOT_relativeTime)) {
			time = Long.parseLong(mob.getSlot1(TimerUtils.SLOT_relativeTime)) + mob.getCreationTime();
		} else {
			// With neither slot the event is due at creation time, so it fires on the timer's next
			// pass.
			time = mob.getCreationTime();
		}
		
		TimerEvent ret;
		if(mob.hasSlot(TimerUtils.SLOT_period)) {
			long period = Long.parseLong(mob.getSlot1(TimerUtils.SLOT_period));
			if(mob.hasSlot(TimerUtils.SLOT_numEvents)) {
				int numEvents = mob.getSlot1AsInt(TimerUtils.SLOT_numEvents);
				// Values below 1 are refused; if passed on, a negative count would repeat without
				// end.
				if(numEvents < 1) {
					Debug.dp(Debug.INFORMATION, "Invalid \"numEvents\" value: " + numEvents);
					return null;
				}
				ret = new TimerEvent(type, name, time, period, numEvents);
			} else {
				ret = new TimerEvent(type, name, time, period);
			}
		} else {
			ret = new TimerEvent(type, name, time);
		}
		
		Iterator slots = mob.getSlots().iterator();
		while(slots.hasNext()) {
			String slot = (String)slots.next();
			if(!TimerUtils.isReservedSlotName(slot)) {
				ret.addSlot(slot, mob.getSlot(slot));
			}
		}
		
		return ret;
	}
	
	/**
	 * Generates a new mob from the properties specified in the TimerEvent.
	 */
	public static Mob createMob(TimerEvent event) {
		Mob ret;
		// Falls back to the default type when the request named none.
		if(event.getType() != null) {
			ret = new Mob(event.getType());
		} else {
			ret = new Mob(TYPE_timerEvent);
		}
		ret.addSlot(TimerUtils.SLOT_eventName, event.getName());
		// eventTime is the scheduled time, not the moment of firing.
		ret.addSlot(TimerUtils.SLOT_eventTime, new Timestamp(event.getTime()).toString());
		if(event.hasSlots()) {
			Iterator it = event.getSlotIterator();
			while(it.hasNext()) {
				Map.Entry slot = (Map.Entry)it.next();
			
				ret.setSlot((String)slot.getKey(), (List)slot.getValue());
			}
		}
			
		return ret;			
	}
}
