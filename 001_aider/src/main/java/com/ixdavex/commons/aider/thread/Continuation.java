package com.ixdavex.commons.aider.thread;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Class that provides the basic routines to suspend-resume the thread execution. This fully encapsulates the
 * usual notify-wait mechanism.</p> 
 */
public class Continuation {

	private static Logger logger = Logger.getLogger(Continuation.class);
	
	/**
	 * The dictinary holding the locks used for this purpose. This helps in accessing the
	 * locks for resuming them the moment appropriate notifications are received.
	 */
	private static Map<Object, Object> map = Collections.synchronizedMap(new HashMap<Object, Object>());
	
	/**
	 * Hidden constructor.
	 */
	private Continuation() {
		
	}
	
	
	/**
	 * Method used to suspend the thread execution. The value is used as the lock the thread waits on,
	 * and is registered under the key so that it can be resumed later.
	 *  
	 * @param key The key under which the lock is registered.
	 * @param value The lock to implement the functionality.
	 * @param timeout The time period after which the thread must resume execution.
	 */
	public static void  suspend(Object key, Object value, long timeout) {
		try {
		// With a null key or value, the method returns at once without waiting.
		if (key != null && value != null) {
			// Only the first suspend for a key registers its value. Later calls wait on their own
			// value without replacing the registered one, so resume notifies only the registered
			// lock.
			if (!map.containsKey(key)) {
				synchronized (value) {
					map.put(key, value);
					logger.debug(new StringBuilder("suspend, the thread is about to suspend, Key : ").append(key).toString());
					// wait releases the monitor of value while waiting. A timeout of 0 waits until
					// notified. The method returns on notify, timeout or a spurious wakeup and
					// does not say which.
					value.wait(timeout);
				}
			} else {
				synchronized (value) {
					logger.debug(new StringBuilder("suspend, the thread is about to suspend, Key : ").append(key).toString());
					value.wait(timeout);
				}
			}
		}
		} catch (InterruptedException e) {
			// Interruption is logged and the method returns as if resumed; the thread's interrupt
			// status stays cleared.
			logger.error("suspend, ", e);
		}
	}
	
	/**
	 * Fetches the lock associated with the key.
	 * @param key
	 * @return
	 */
	public static Object get(Object key) {
		return map.get(key);
	}
	
	/**
	 * Returns the lock that was notified, or null if nothing was registered under the key.
	 */
	public static Object resume(Object key) {
		// The key is removed before notifying, so each registration is resumed at most once. A
		// second resume for the same key returns null.
		Object value = map.remove(key);
		if (value != null) {
			synchronized(value) {
				// notify wakes a single waiter. Other threads waiting on the same value stay
				// suspended until their timeout.
				value.notify();
				logger.debug(new StringBuilder("resume, the corresponding thread was notified, Key : ").append(key).toString());
			}
		} else {
			logger.debug(new StringBuilder("resume, the lock obtained was null, Key : ").append(key).toString());
		}
		return value;
	}
}
