/*
 * Pool thread that keeps running tasks taken from its owner's getAssignment, reporting each
 * finished one, until that returns null.
 */
package com.pelmetra.manager.discovery.threads;

// WorkerThread Class

class WorkerThread extends Thread {
	public boolean busy;
	public ThreadPool owner;

	WorkerThread(ThreadPool owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Runnable r = null;

		do {
			r = owner.getAssignment();

			if (r != null) {
				r.run();
				owner.done.workerEnd();
			}

		} while (r != null);
	}
}
