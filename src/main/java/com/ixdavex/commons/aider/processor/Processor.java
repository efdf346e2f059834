/*
 * Base for a task worker. Tasks go into a per-instance queue, and addTask asks the thread handler
 * (the owning engine) for a thread before the worker's run drains the queue. When no thread is
 * free, the task stays queued and a pending count tells the thread already running to take it as
 * well. The default constructor leaves name, engine and queue unset, so init must run before any
 * task is added.
 */
package com.ixdavex.commons.aider.processor;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public abstract class Processor extends ThreadDetail implements Runnable {

	protected LinkedBlockingQueue<Object> taskDataQueue = null;
	private Logger logger = Logger.getLogger(Processor.class);
	private ThreadHandler threadHandler = null;
	private String name;
	private ProcessorEngine engine = null;
	
	public Processor(){
		
	}
	
	public Processor(ProcessorEngine engine, String name, int nMaxThreads) {
		init(engine, name, nMaxThreads );
	}
	
	/**
	 * Called by the three-argument constructor, and by ProcessorClassLoader after no-argument
	 * construction.
	 */
	void init(ProcessorEngine engine, String name, int nMaxThreads) {
		this.name = name;
		this.engine = engine;
		setMaxThreads(nMaxThreads);
		taskDataQueue = new LinkedBlockingQueue<Object>();
	}
	
	public String getName() {
		return name;
	}
	
	protected ProcessorEngine getParentEngine() {
		return engine;
	}
	
	/**
	 * Runs on a thread granted through acquireResource. ProcessorEngine.onComplete gives back the
	 * thread counts when it is told that this Runnable finished.
	 */
	public void run() {
		try {
			logger.debug("run, inside run");
	
			Object task = null;
			boolean isPendingJobs = false;
	
			// The first task is the one whose addTask acquired this thread. Each later task
			// consumes one pending count, added when addTask found no free thread, and the loop
			// runs until that count is zero. A task that fails is logged and still consumes its count.
			do {
				task = taskDataQueue.poll();
				if (task != null) {
					logger.debug("run, about to process task");
					try {
						process(task);
					} catch (Exception ex) {
						logger.error("run, ", ex);
					}
					if (isPendingJobs) {
						decrPendingJobCount();
					}
					isPendingJobs = true;
				}
	
			} while (getPendingJobCount() > 0);
		} catch (Exception ex) {
			logger.error("run, ", ex);
		}
	} /*
	 * run()
	 */

	protected void setThreadHandler(ThreadHandler handler) {
		threadHandler = handler;
	}

	/**
	 * A null task is ignored. Without a thread handler, because the processor was never accepted
	 * by an engine, the task only waits in the queue.
	 */
	public void addTask(Object task) {

		logger.debug("addTask, inside addTask");
		if(task != null){
			taskDataQueue.add(task);
			if(threadHandler != null) {
				if (threadHandler.acquireResource(this)) {
					logger.debug("addTask, acquired the thread and the task has started to execute");
				} else {
					logger.debug("addTask, not enough resources and incrementing the pending job count");
					incrPendingJobCount();
				}
			}
		
		}
	}

	public void postEngine(Object task) {
		if (engine != null) {
			engine.addTask(task);
			logger.debug("postEngine, Task posted to the parent engine");
		} else 
			logger.debug("postEngine, No parent engine for this processor");
	}
		
	/**
	 * Hook the engine calls before addTask. Returning null makes the engine drop the task.
	 */
	public Object preProcess(Object obj) {
		return obj;
	}
	
	protected abstract boolean canHandle(Object task);
	protected abstract void process(Object task) throws Exception;
}
