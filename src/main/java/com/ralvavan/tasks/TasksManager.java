package com.ralvavan.tasks;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs posted tasks (with the tasks chained after them) one after another on a worker thread.
 * The thread stops after some idle time and starts again on the next post.
 */
public class TasksManager {

    private static final AtomicInteger THREAD_COUNT = new AtomicInteger(1);

    private final ThreadPoolExecutor _executor;

    public TasksManager() {
        // One core thread, at most one thread, and an unbounded queue: posted chains run strictly
        // in post order and never two at once. A post is never rejected for lack of room.
        _executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "TasksManager-" + THREAD_COUNT.getAndIncrement());
                        // A daemon, so an idle or busy worker never keeps the process from
                        // exiting.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Lets the single thread end after 30 s idle. The next execute starts a fresh one.
        _executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues a task; its events are delivered on the main thread.
     */
    public void post(final Task<?, ?, ?> task) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                task.runChain();
            }
        });
    }
}
