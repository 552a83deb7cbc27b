package com.pelmetra.manager.discovery.threads;

import java.util.LinkedList;

/*
 *  A fixed pool of worker threads which run assigned
 *  Runnables; complete() waits for all assigned work to end.
 */

public class ThreadPool {
	/** Tracks the number of assignments still running. */
	protected Done done = new Done();
	private final LinkedList<Runnable> assignments = new LinkedList<Runnable>();

	/**
	 * Creates the pool and starts its worker threads.
	 * @param size number of worker threads
	 */
	public ThreadPool(int size) {
		for (int i = 0; i < size; i++) {
			WorkerThread w = new WorkerThread(this);
			w.setDaemon(true);
			w.start();
		}
	}

	/**
	 * Queues a Runnable to be run by the next free worker thread.
	 * @param r the work to run
	 */
	public synchronized void assign(Runnable r) {
		done.workerBegin();
		assignments.addLast(r);
		notify();
	}

	/**
	 * Called by a worker thread: waits until work is queued and returns it.
	 * @return the next Runnable, or null if the worker was interrupted
	 */
	public synchronized Runnable getAssignment() {
		try {
			while (assignments.isEmpty())
				wait();
			return assignments.removeFirst();
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Waits until work has been assigned and all assigned work has finished.
	 */
	public void complete() {
		done.waitBegin();
		done.waitDone();
	}
}
