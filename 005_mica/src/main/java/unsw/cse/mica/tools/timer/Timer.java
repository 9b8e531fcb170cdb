package unsw.cse.mica.tools.timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An object oriented implementation of a timer/alarm clock system.
 * 
 * Events can be added to the timer; each time an event is due, the
 * timer's ITimerHandler is notified by calling its fire method.
 *
*/

public class Timer implements Runnable {
	private Thread thread;
	private volatile boolean shutdown;
	private List events = new ArrayList();
	private ITimerHandler handler;
	
	public Timer(ITimerHandler handler) {
		this.thread = new Thread(this);
		this.handler = handler;
	}
	
	public void init() {
		thread.start();
	}
	
	public void terminate() {
		shutdown = true;
	}
	
	public synchronized void cancelAllEvents() {
		events.clear();
		thread.interrupt();
	}
	
	public synchronized void cancelEvents(List eventNames) {
		boolean removed = false;
		// Walks backwards so that removing an entry does not shift entries not yet checked. The
		// thread is interrupted only if something was removed.
		for(int i = events.size()-1; i >= 0; i--) {
			if(eventNames.contains(
					((TimerEvent)events.get(i)).getName())) {
				events.remove(i);
				removed = true;
			}
		}
		if(removed) {
			thread.interrupt();
		}
	}
	
	public synchronized void addEvent(TimerEvent e) {
		// Keeps the list sorted by time. A miss returns -(insertion point)-1: with times [10, 30],
		// adding 20 gives -2, so i = 1.
		int i = Collections.binarySearch(events, e);
		if(i < 0) {
			i = -i - 1;
		}
		events.add(i, e);
		// Only a new head can be due sooner than the current sleep, so only then is the run loop
		// woken to recompute its delay.
		if(i == 0) {
			thread.interrupt();
		}
	}

	public void run() {
		long diff = 0;
		
		while(!shutdown) {
			TimerEvent e = null;
			
			synchronized(this) {
				if(events.size() > 0) {
					e = (TimerEvent)events.get(0);
					diff = e.getTime()-System.currentTimeMillis();
					if(diff <= 0) {
						events.remove(0);
					}
				}
			}
			
			if(e == null) {
				try {
					//Wait for a second
					Thread.sleep(1000); 
				} catch(InterruptedException ie) {
				}
			} else if(diff > 0) {
				try {
					Thread.sleep(diff);
				} catch(InterruptedException ie) {
				}
			} else {
				this.fire(e);
			}
		}
		
		this.cancelAllEvents();
	}
	
	private void fire(TimerEvent e) {
		// An interrupt meant to wake the loop must not break the handler's blocking write. The
		// handler is told before the event moves on a period, so it sees the time it was due.
		Thread.interrupted();
		handler.fire(e);
		e.decCount();
		if(e.getCount() != 0) {
			// A count of -1 never reaches 0, so such an event is rescheduled forever.
			e.incTime();
			this.addEvent(e);
		} 
	}		
}
