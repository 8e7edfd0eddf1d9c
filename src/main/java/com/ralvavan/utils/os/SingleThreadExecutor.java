/*
 * Runs posted tasks one at a time in posting order on this thread, which starts on the first post
 * with a priority one below normal. The loop takes tasks from a blocking queue, skips cancelled
 * ones and keeps going after a task throws an exception, until terminate() sets the flag or the
 * thread is interrupted.
 */
package com.ralvavan.utils.os;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SingleThreadExecutor extends Thread implements IExecutor {

    LinkedBlockingQueue<Task<?, ?>> _blockingTileQueue = new LinkedBlockingQueue<Task<?, ?>>();

    AtomicBoolean _terminated = new AtomicBoolean(false);

    @Override
    public void run() {
        super.run();
        while (!_terminated.get() && !Thread.currentThread().isInterrupted()) {
            try {
                Task<?, ?> task = _blockingTileQueue.take();
                if (task != null && !task.isCancelled()) {
                    task.run();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void post(Task<?, ?> task){
        // The thread starts lazily, so an executor that never receives a task never runs.
        if (!isAlive()) {
            setPriority(Thread.NORM_PRIORITY - 1);
            start();
        }
        _blockingTileQueue.add(task);
    }

    @Override
    public synchronized void clear() {
        _blockingTileQueue.clear();
    }

    public int removeTasks(List<Task<?, ?>> tasks) {
        // Returns how many queued tasks were removed: a size of 5 before and 3 after gives 2.
        int lastSize = _blockingTileQueue.size();
        _blockingTileQueue.removeAll(tasks);
        int currentSize = _blockingTileQueue.size();
        return lastSize - currentSize;
    }

    protected void terminate() {
        _terminated.set(true);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
