/*
 * An unbounded first-in first-out queue whose take blocks until put supplies an object; both lock
 * the queue itself.
 */
package unsw.cse.mica.util;

import java.util.ArrayList;

public class BlockingQueue {
	ArrayList messages = new ArrayList();
	
	public synchronized void put(Object o) {
		messages.add(o);
		this.notify();
	}
	
	public synchronized Object take() throws InterruptedException {
		Object ret;
		
		while(messages.size() == 0) {
			this.wait();
		}
		
		ret = messages.remove(0);
		
		// Passes the wakeup along while items remain, since each put wakes only one waiting taker.
		if(messages.size() > 0) {
 			this.notify();
		}
			
		return ret;
	}
}
