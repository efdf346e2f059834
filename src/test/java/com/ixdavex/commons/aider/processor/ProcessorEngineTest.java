/*
 * Tests the processor engine, which is loaded from XML once for the whole class. The main engine
 * has 8 threads and holds processors alpha and beta with two threads each, plus a nested
 * GammaEngine with a gamma processor. Recorder processors put each finished task into done and
 * track concurrency per name in running and mostRunning; these are static because the loader
 * builds each Recorder from its class name. Because the tree is shared, tests match results by
 * content, and each test's task names differ from the others'. The last tests check ThreadDetail
 * counts, ThreadPoolAider listeners and Continuation.
 */
package com.ixdavex.commons.aider.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixdavex.commons.aider.thread.Continuation;
import com.ixdavex.commons.aider.thread.ThreadPoolAider;
import com.ixdavex.commons.aider.thread.ThreadPoolListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One engine tree for the whole class: each engine holds a thread of the JVM's one pool for good.
 */
public class ProcessorEngineTest {
	@ClassRule public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The main engine's thread count; a processor's limit must be below it for the processor to
	 * join.
	 */
	static final int POOL = 8;
	static BlockingQueue<String> done = new LinkedBlockingQueue<String>();
	/**
	 * Keyed by processor name; a counter goes up when a task starts and down after its sleep, and
	 * mostRunning keeps the highest count seen.
	 */
	static Map<String, AtomicInteger> running = new ConcurrentHashMap<String, AtomicInteger>();
	static Map<String, Integer> mostRunning = new ConcurrentHashMap<String, Integer>();
	static ProcessorEngine engine;

	/** Takes the tasks that start with its name; "alpha-post" is handed back to the engine as "beta-from-alpha". */
	public static class Recorder extends Processor {
		/**
		 * A public no-argument constructor lets the class be built from its name in the XML type
		 * element.
		 */
		public Recorder() {
		}

		public Recorder(ProcessorEngine engine, String name, int nMaxThreads) {
			super(engine, name, nMaxThreads);
		}

		protected boolean canHandle(Object task) {
			// Tasks match by prefix, so alpha-post goes to alpha and beta-from-alpha goes to beta.
			return task.toString().startsWith(getName());
		}

		protected void process(Object task) throws Exception {
			AtomicInteger now = running.computeIfAbsent(getName(), name -> new AtomicInteger());
			// merge with Math::max keeps the largest concurrent count per name; the 50 ms sleep
			// makes runs overlap whenever more than one thread is free.
			mostRunning.merge(getName(), now.incrementAndGet(), Math::max);
			Thread.sleep(50);
			now.decrementAndGet();
			// The throw comes after the counter has gone down, so a failing task leaves the count
			// right.
			if (task.toString().endsWith("boom")) throw new Exception("failed " + task);
			// postEngine hands the new task back to the engine, which routes it by the same prefix
			// rule to beta.
			if ("alpha-post".equals(task)) postEngine("beta-from-alpha");
			done.add(getName() + ":" + task);
		}
	}

	public static class GammaEngine extends ProcessorEngine {
		protected boolean canHandle(Object task) {
			return task.toString().startsWith("gamma");
		}
	}

	/**
	 * Builds one engine or processor element with type, name and maxthreads, followed by any
	 * nested elements.
	 */
	private static String element(String tag, String type, String name, int max, String children) {
		return "<" + tag + "><type>" + type + "</type><name>" + name + "</name><maxthreads>" + max + "</maxthreads>"
				+ children + "</" + tag + ">";
	}

	@BeforeClass
	public static void loadEngine() throws Exception {
		String recorder = Recorder.class.getName();
		File file = folder.newFile("engine.xml");
		// The nested engine is an element inside main with a limit of 3, and gamma tasks reach it
		// because GammaEngine.canHandle accepts the gamma prefix.
		Files.write(file.toPath(), ("<engines>" + element("processor-engine", ProcessorEngine.class.getName(), "main", POOL,
				element("processor", recorder, "alpha", 2, "") + element("processor", recorder, "beta", 2, "")
				+ element("processor-engine", GammaEngine.class.getName(), "nested", 3,
						element("processor", recorder, "gamma", 2, ""))) + "</engines>").getBytes());
		engine = ProcessorClassLoader.loadXml(file.getPath());
	}

	/**
	 * Waits up to ten seconds for each of count results; a missing or duplicate result leaves the
	 * set short, so the equality check fails instead of hanging.
	 */
	private static Set<String> take(int count) throws InterruptedException {
		Set<String> tasks = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			String task = done.poll(10, TimeUnit.SECONDS);
			if (task != null) tasks.add(task);
		}
		return tasks;
	}

	@Test
	public void eachTaskRunsInTheProcessorThatTakesIt() throws Exception {
		for (String task : Arrays.asList("alpha1", "beta1", "gamma1", "alpha-post"))
			engine.addTask(task);
		// Four tasks give five results, because alpha-post also yields beta-from-alpha, which beta
		// runs.
		assertEquals(new HashSet<String>(Arrays.asList("alpha:alpha1", "beta:beta1", "gamma:gamma1",
				"alpha:alpha-post", "beta:beta-from-alpha")), take(5));
	}

	@Test
	public void moreTasksThanThreadsAllRunWithinTheLimit() throws Exception {
		mostRunning.clear();
		for (int i = 0; i < 6; i++)
			engine.addTask("beta-" + i);
		assertEquals(6, take(6).size());
		// Six tasks on beta's two threads never have more than two running at once.
		assertTrue(mostRunning.get("beta") <= 2);
	}

	@Test
	public void refusedProcessorsAndUnhandledTasksDoNotStopTheEngine() throws Exception {
		// a duplicate name, and a limit not below the engine's: neither joins
		engine.addProcessor(new Recorder(engine, "alpha", 1) {
			protected boolean canHandle(Object task) {
				return task.toString().startsWith("delta");
			}
		});
		engine.addProcessor(new Recorder(engine, "delta", POOL));
		// delta1 matches no member processor, so it is dropped while the engine keeps running, and
		// alpha-after still runs.
		engine.addTask("delta1");
		engine.addTask("alpha-after");
		assertEquals("alpha:alpha-after", done.poll(10, TimeUnit.SECONDS));
		// No further result within 300 ms shows that neither refused processor ran delta1.
		assertNull(done.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void failingTasksDoNotStrandTheTasksWaitingBehindThem() throws Exception {
		// both of beta's threads fail while "beta-after" waits for one of them
		for (String task : Arrays.asList("beta-1-boom", "beta-2-boom", "beta-after"))
			engine.addTask(task);
		// beta-after still gets a thread after both failures, so a failing task gives its thread
		// back.
		assertEquals("beta:beta-after", done.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void countsHoldUnderConcurrentUpdates() throws Exception {
		ThreadDetail detail = new ThreadDetail();
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int n = 0; n < 100000; n++)
					detail.incrPendingJobCount();
			});
			threads[i].start();
		}
		for (Thread thread : threads)
			thread.join();
		// 4 threads × 100,000 increments = 400,000, and any lost update would show as a lower
		// count.
		assertEquals(400000, detail.getPendingJobCount());
	}

	@Test
	public void poolRunsAssignedRunnablesAndTellsListeners() throws Exception {
		ThreadPoolAider pool = ThreadPoolAider.configure(POOL, POOL);
		BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		ThreadPoolListener listener = new ThreadPoolListener() {
			public void onBegin(Thread thread) {
				events.add(thread);
			}

			public void onComplete(Runnable command) {
				events.add(command);
			}
		};
		pool.addListener(listener);
		Runnable runnable = () -> events.add("ran");
		pool.assign(runnable);
		// The listener hears onBegin with the worker thread before the runnable runs, then
		// onComplete with that same runnable.
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof Thread);
		assertEquals("ran", events.poll(5, TimeUnit.SECONDS));
		assertSame(runnable, events.poll(5, TimeUnit.SECONDS));
		// Removing the listener keeps it from hearing later work in the shared pool.
		pool.removeListener(listener);
	}

	@Test
	public void continuationGoesOnAtResumeOrTimeout() throws Exception {
		Object lock = new Object();
		Thread suspended = new Thread(() -> Continuation.suspend("job", lock, 10000));
		suspended.start();
		while (Continuation.get("job") == null)
			Thread.sleep(5);
		// resume returns the lock the waiting thread passed in and wakes that thread well before
		// its 10 s limit.
		assertSame(lock, Continuation.resume("job"));
		suspended.join(5000);
		assertFalse(suspended.isAlive());

		long start = System.currentTimeMillis();
		// With no resume the call returns after its 200 ms timeout; the bound of 190 allows for
		// timer granularity.
		Continuation.suspend("nobody", new Object(), 200);
		assertTrue(System.currentTimeMillis() - start >= 190);

		// two threads under one key, each with a lock of its own: one resume lets both go on
		Thread first = new Thread(() -> Continuation.suspend("pair", lock, 0));
		Thread second = new Thread(() -> Continuation.suspend("pair", new Object(), 0));
		first.start();
		second.start();
		// Loops until both threads are in WAITING, an untimed wait since the timeout is 0, so that
		// the resume cannot come before they wait.
		while (first.getState() != Thread.State.WAITING || second.getState() != Thread.State.WAITING)
			Thread.sleep(5);
		Continuation.resume("pair");
		first.join(5000);
		second.join(5000);
		assertFalse(first.isAlive() || second.isAlive());
	}
}
