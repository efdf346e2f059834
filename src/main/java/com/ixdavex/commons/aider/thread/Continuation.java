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
			// Only the first suspend for a key registers its value; putIfAbsent lets one of two
			// concurrent calls win. Later calls wait on the registered lock instead of their own
			// value, so resume reaches them too.
			Object lock = map.putIfAbsent(key, value);
			if (lock == null) lock = value;
			synchronized (lock) {
				logger.debug("suspend, the thread is about to suspend, Key : " + key);
				// wait releases the monitor of the lock while waiting. A timeout of 0 waits until
				// notified. The method returns on notify, timeout or a spurious wakeup and
				// does not say which. A resume that came before the monitor was taken has
				// already removed the key, and there is nothing to wait for.
				if (map.get(key) == lock) lock.wait(timeout);
			}
		}
		} catch (InterruptedException e) {
			// Interruption is logged and the method returns; the interrupt status is set again so
			// the caller can tell it from a resume.
			logger.error("suspend, ", e);
			Thread.currentThread().interrupt();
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
				// Every thread suspended under the key waits on this value.
				value.notifyAll();
				logger.debug("resume, the corresponding thread was notified, Key : " + key);
			}
		} else {
			logger.debug("resume, the lock obtained was null, Key : " + key);
		}
		return value;
	}
}
