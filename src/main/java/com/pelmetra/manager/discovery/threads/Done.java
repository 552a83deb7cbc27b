package com.pelmetra.manager.discovery.threads;

/*
 *  Purpose is to launch worker threads for blocking
 *  socket connections and wait for them to complete.
 *  Potentially use with ThreadPool to pool resouces.
 */

public class Done {
	// This variable is protected by the lock on this
	private int _activeThreads = 0; // Currently active threads
	private boolean _started = false;  // Was there ever an active thread?

	/**
	 * Blocks until every worker that began has ended, and returns at once if none is active. An
	 * interrupt ends the wait early and without notice.
	 */
	public synchronized void
	waitDone() {
		try {
			while (_activeThreads > 0)
				wait();
		} catch (InterruptedException e) {}
	}
	/**
	 * Returns once any worker has ever begun.
	 */
	public synchronized void
	waitBegin() {
		try {
			while (!_started)
				wait();
		} catch (InterruptedException e) {}
	}

	public synchronized void
	workerBegin() {
		_activeThreads++;
		_started = true;
		notify();
	}
	public synchronized void
	workerEnd() {
		_activeThreads--;
		notify();
	}

	public synchronized void
	reset() {
		_activeThreads = 0;
	}
}
