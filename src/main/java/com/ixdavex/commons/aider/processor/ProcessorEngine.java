/*
 * Dispatcher that is itself a Processor. Its own queue is drained by run, and each task goes to
 * the first registered processor whose canHandle accepts it. Child processors and child engines
 * share one ThreadPoolAider, which the top engine creates. Thread budgets are counted in
 * ThreadDetail: acquireResource grants a thread only when both the engine and the processor have
 * spare capacity, and onComplete gives it back when the finished Runnable is one of this engine's
 * processors. Two semaphores serialise these checks.
 */
package com.ixdavex.commons.aider.processor;

import com.ixdavex.commons.aider.exceptions.NoProcessorCanHandleTaskException;
import com.ixdavex.commons.aider.thread.ThreadPoolAider;
import com.ixdavex.commons.aider.thread.ThreadPoolListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

public class ProcessorEngine extends Processor implements ThreadPoolListener, ThreadHandler {

	private Map<String, Processor> processors = null;
	private Object mutex = new Object();
	/**
	 * Milliseconds that run waits on an empty queue before polling again, here 20 seconds.
	 */
	private final int TIMEOUT = 20 * 1000;
	private Logger logger = Logger.getLogger(ProcessorEngine.class);
	private ThreadPoolAider aider = null;
	private Semaphore acquireLock = null;
	private Semaphore releaseLock = null;

	public ProcessorEngine(){ 
		
	}
	
	public ProcessorEngine(ProcessorEngine engine, String name, int nMaxThreads) {
		initEngine(engine, name, nMaxThreads, nMaxThreads);
	}

	/**
	 * Only an engine without a parent configures the pool; nested engines reuse the parent's. The
	 * engine passes itself to assign and takes one thread of its own budget for its run loop,
	 * leaving maxThreads minus one for processors.
	 */
	void initEngine(ProcessorEngine engine, String name, int nMaxThreads, int nMinThreads) {

		super.init(engine, name, nMaxThreads);

		acquireLock = new Semaphore(1);
		releaseLock = new Semaphore(1);
		processors = new HashMap<String, Processor>();
		
		if (engine == null)
			aider = ThreadPoolAider.configure(nMaxThreads, nMinThreads);
		else
			aider = engine.getThreadPoolAider();

		aider.addListener(this);
		aider.assign(this);
		incrActiveThreads();
	}
	
	ThreadPoolAider getThreadPoolAider() { return aider; }
	
	/**
	 * Rejects a duplicate name, and any processor whose maxThreads would not fit beside the
	 * engine's own thread. An engine with maxThreads 4 accepts a processor with 3 but not one with
	 * 4. Only an accepted processor gets this engine as its thread handler.
	 */
	public void addProcessor(Processor processor) {

		if (!processors.containsKey(processor.getName())) {
			if (getMaxThreads() >= processor.getMaxThreads() + 1) {
				logger.debug("addProcessor, adding a processor : " + processor.getName());
				processor.setThreadHandler(this);
				processors.put(processor.getName(), processor);
			} 
			else
				logger.error("addProcessor, could not add the processor");
		} 
		else
			logger.error("addProcessor, the processor already exists");
	}

	/**
	 * Processors are tried in HashMap order, not insertion order. Both branches do the same thing,
	 * but ProcessorEngine overrides addTask to queue the task and wake its loop, while a plain
	 * Processor's addTask asks this engine for a thread. A null from the engine's own preProcess
	 * ends in the exception, since no processor is tried. A null from the chosen processor's
	 * preProcess drops the task quietly.
	 */
	@Override
	protected void process(Object obj) throws Exception {

		boolean foundHandler = false;

		obj = preProcess(obj);
		if (obj != null) {
			for (Processor processor : processors.values()) {
				if (processor.canHandle(obj)) {
					foundHandler = true;

					if (processor instanceof ProcessorEngine) {
						obj = processor.preProcess(obj);
						if (obj != null) {
							processor.addTask(obj);
							logger.debug("process, task added to processor engine : " + obj);
						}
						break;
					} else if (processor instanceof Processor) {
						obj = processor.preProcess(obj);
						if (obj != null) {
							processor.addTask(obj);
							logger.debug("process, task added to processor : " + obj);
						}
						break;
					}

				}
			} /* inside for */
		}

		if (!foundHandler) {
			logger.info("No processor to handle task . . .");
			logger.error("process, No processor to handle task " + obj);
			// run catches this, so the engine goes on with its next task.
			throw new NoProcessorCanHandleTaskException();
		}

	} /* process() */

	/**
	 * Once it acquires the semaphore, it leaves it held on every return, and acquireResource
	 * releases it in its finally. Free capacity is max minus active on each side. Engine 4/3 and
	 * processor 2/1 give 1 and 1, so both counters rise. Engine 4/4 gives 0, and the grant fails.
	 */
	private boolean grabToAcquire(Semaphore mutex, Processor processor) {
		try {

			if (mutex == null) {
				return false;
			}

			// Acquisitions are serialized on acquireLock and releases on releaseLock, so one acquire
			// and one release can run at the same time.
			mutex.acquireUninterruptibly();

			int nEngineResources = getMaxThreads() - getActiveThreads();
			int nProcessorResources = processor.getMaxThreads()
					- processor.getActiveThreads();

			if ((nProcessorResources <= 0) || (nEngineResources <= 0))
				return false;

			logger.debug("grabToAcquire, there is enough resources for allocation");
			processor.incrActiveThreads();
			incrActiveThreads();			
			return true;
		} catch (Exception ex) {
			logger.error("grabToAcquire, ", ex);
		}
		return false;
	}

	private boolean releaseMutex(Semaphore mutex) {
		try {
			if (mutex != null) {
				mutex.release();
				logger.debug("releaseMutex, mutex released");
			}
		} catch (Exception ex) {
			logger.error("releaseMutex, ", ex);
		}
		return false;
	}

	/**
	 * Like grabToAcquire, it leaves the semaphore held for releaseResource's finally. Nothing is
	 * released when the processor has no active count, so a repeated completion leaves the engine
	 * count untouched.
	 */
	private boolean grabToRelease(Semaphore mutex, Processor processor) {
		try {
			if (mutex == null) {
				return false;
			}

			mutex.acquireUninterruptibly();
			if (processor.getActiveThreads() <= 0)
				return false;
			
			logger.debug("grabToRelease, about to release resource");
			decrActiveThreads();
			processor.decrActiveThreads();
			return true;
		} catch (Exception ex) {
			logger.error("grabToRelease, ", ex);
		}
		return false;
	}

	/**
	 * On a grant the processor itself is handed to the pool's assign. On false, Processor.addTask
	 * raises the pending count instead.
	 */
	public boolean acquireResource(Processor processor) {

		try {
			if (grabToAcquire(acquireLock, processor)) {
				aider.assign(processor);
				logger.debug("acquireResource, acquired resources, " + "Engine resources active : " + this.getActiveThreads()
						+ ", Processor [ " + processor.getName() + " ] resources active : " + processor.getActiveThreads());
				return true;
			} else {
				logger.debug("acquireResource, not enough resources, "
						+ "Engine resources active : " + getActiveThreads() + ", Processor [ "
						+ processor.getName() + " ] resources active : "
						+ processor.getActiveThreads());
				return false;
			}
		} catch (Exception ex) {
			logger.error("acquireResource, ", ex);
		} finally {
			releaseMutex(acquireLock);
		}
		return false;
	}

	public void releaseResource(Processor processor) {
		try {
			if (grabToRelease(releaseLock, processor)) {
				logger.debug("releaseResource, released resources, "
						+ "Engine resources active : " + getActiveThreads() + ", Processor [ "
						+ processor.getName() + " ] resources active : "
						+ processor.getActiveThreads());
			} else{
				logger.debug("releaseResource, not active threads to release for processor : " + processor.getName());
			}
		} catch (Exception ex) {
			logger.error("releaseResource, ", ex);
		} finally {
			releaseMutex(releaseLock);
		}
	}

	/**
	 * Holds the mutex monitor for the whole loop, so addTask callers wait while a task is being
	 * dispatched. wait gives up the monitor, which lets addTask enqueue and notify. The loop ends
	 * only when something other than NoProcessorCanHandleTaskException is thrown, such as an
	 * interrupt during wait, which the outer catch logs.
	 */
	public void run() {
		try {

			synchronized (mutex) {
				Object obj = null;
				for (;;) {
					obj = taskDataQueue.poll();
					if (obj == null) {
						mutex.wait(TIMEOUT);
					} else {
						logger.debug("run, about to process a task");
						try {
							process(obj);
						} catch (NoProcessorCanHandleTaskException ex) {
							logger.error("run, task not handled : " + obj);
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("run, ", ex);
		}
	}


	/**
	 * Overrides Processor.addTask and never asks for a thread, since the engine's own run loop is
	 * the only consumer of its queue.
	 */
	public void addTask(Object task) {
		try {
			synchronized (mutex) {
				if (task != null) {

					taskDataQueue.add(task);
					logger.debug("addTask, task added to the queue");
					mutex.notify(); /* Will wake up the main thread */
				}
			}
		} catch (Exception ex) {
			logger.error("addTask, ", ex);
		}
	}

	public void onBegin(Thread thread) {
		logger.debug("Processor Max count : " + getMaxThreads()
		+ ", Processor Active count : " + getActiveThreads()
		+ ", Begin thread : " + Thread.currentThread().getId());
	}

	/**
	 * Compares by identity against this engine's own processors only, so a completion for a
	 * processor registered with another engine is ignored here.
	 */
	public void onComplete(Runnable thread) {
		for (Processor processor : processors.values()) {
			if (thread == processor) {
				releaseResource(processor);
				logger.debug("onComplete, Processor Max count : " + getMaxThreads()
						+ ", Processor Active count : " + getActiveThreads()
						+ ", Completed thread : "+Thread.currentThread().getId());
			}
		}	
	}
	
	/**
	 * A nested engine accepts any task, so its parent sends it any task that reaches it in
	 * iteration order before another willing processor.
	 */
	@Override
	protected boolean canHandle(Object task) {
		return true;
	}

	@Override
	public Object preProcess(Object obj) {
		return obj;
	}

}
