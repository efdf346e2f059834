package com.ixdavex.commons.aider.thread;

/**
 * <p>The interface used by <tt>ThreadPoolAider</tt> to notify the listener/listeners of
 * the progress of the task that is currently being run. Used to denote the
 * begining and the end of a task.</p>
 */
public interface ThreadPoolListener {
	
	
	/**
	 * Called by the thread pool before a task is run, with the thread that is going to run it.
	 * @param thread
	 */
	public void onBegin(Thread thread);
	
	/**
	 * Same as the onBegin method except that this is called on the end of the task.
	 * @param command
	 */
	public void onComplete(Runnable command);
	
}
