package com.ixdavex.commons.aider.processor;

/**
 * <p>This is an interface class. This should be implemented by classes which would need
 * access to the threads.</p>
 */
interface ThreadHandler {

	/**
	 * <p>Method updates the associated classes with any information conveyed by a thread or to convey information
	 * to a thread.</p>
	 * @param processor
	 */
	public boolean acquireResource(Processor processor);
	
	/**
	 * <p>To release the resources used as the last command execution is complete.</p>
	 * @param processor
	 */
	public void releaseResource(Processor processor);
	
}
