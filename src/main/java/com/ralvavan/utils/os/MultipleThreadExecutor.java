/*
 * Runs posted tasks on a thread pool of two core and at most four threads sharing one unbounded
 * waiting queue; clear() drops only tasks still waiting, not running ones, and finalization shuts
 * the pool down.
 */
package com.ralvavan.utils.os;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MultipleThreadExecutor implements IExecutor {

	BlockingQueue<Runnable> _blockingTileQueue = new LinkedBlockingQueue<Runnable>();

	ThreadPoolExecutor _executor = new ThreadPoolExecutor(2, 4, 5000, TimeUnit.MILLISECONDS, _blockingTileQueue);

	@Override
	public void post(Task<?, ?> task) {
		_executor.execute(task);
	}

	@Override
	public void clear() {
		_blockingTileQueue.clear();
	}

    protected void terminate() {
		_executor.shutdown();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		terminate();
	}

}
