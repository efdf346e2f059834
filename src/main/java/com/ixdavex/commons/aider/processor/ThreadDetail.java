/*
 * Thread and job counters shared by processors and engines. They hold a fixed maximum, an active
 * count that rises only below that maximum and falls only above zero, and a pending job count that
 * never drops below zero. The counts are read and changed under one lock.
 */
package com.ixdavex.commons.aider.processor;

import org.apache.log4j.Logger;

class ThreadDetail {
	private int maxThreads;
	private Integer activeThreads = 0;
	private Integer pendingJobs = 0;
	// The counters are reassigned boxed values, so they cannot serve as their own locks.
	private Object lock = new Object();
	private Logger logger = Logger.getLogger(ThreadDetail.class);
	
	public int getMaxThreads() { return maxThreads; }
	protected void setMaxThreads(int nThreads) { maxThreads = nThreads; }
		
	/**
	 * Does nothing at the cap: with maxThreads 2 and 2 active, the count stays 2. Callers must
	 * check capacity first, as grabToAcquire does.
	 */
	protected void incrActiveThreads() {
		synchronized(lock) {
			logger.debug("incrActiveThreads, before increment : " + activeThreads);
			if(activeThreads < maxThreads)
				activeThreads+=1;
			logger.debug("incrActiveThreads, after increment : " + activeThreads);
		}
	}
		
	protected void decrActiveThreads() {
		synchronized(lock){
			logger.debug("decrActiveThreads, before decrement : " + activeThreads);
			if(activeThreads > 0)
				activeThreads-=1;
			logger.debug("decrActiveThreads, after decrement : " + activeThreads);
		}
	}
		
	public int getActiveThreads() { 
		int val = -1;
		synchronized(lock){
			val = activeThreads;
		}
		return val; 
	}
			
	protected void incrPendingJobCount() {
		synchronized(lock){
			pendingJobs+=1;
		}			
	}
		
	protected void decrPendingJobCount() {
		synchronized(lock){
			if(pendingJobs > 0)
				pendingJobs-= 1;
		}			
	}
		
	public int getPendingJobCount() { 
		int val = -1;
		synchronized(lock){	
			val= pendingJobs; 
		}
		return val;
	}
}
