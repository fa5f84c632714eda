/*
 * Static job pool created at class load: addJob hands runnables to a shared MyThreadPoolExecutor
 * built with 4 core threads, 20 maximum, zero keep-alive and an unbounded queue, and getSize
 * reports the jobs waiting in that queue.
 */
package com.yx.eai.server.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Thread pool pour le processus
public class ProcessExecutorManager {

	public static Logger logger = LoggerFactory.getLogger(ProcessExecutorManager.class);
	static ExecutorService service;
	static {
		service = new MyThreadPoolExecutor(4, 20, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	// **********************************************
	// add job
	// **********************************************
	public static void addJob(Runnable runnable) {
		logger.debug("Add runnable: " + runnable.toString());
		service.execute(runnable);
	}

	// **********************************************
	// get the job size
	// **********************************************
	public static int getSize() {
		// Counts queued jobs, not running ones; the cast requires the pool to be a
		// ThreadPoolExecutor.
		return ((ThreadPoolExecutor) service).getQueue().size();
	}

}
