package com.ralvavan.dp.reader.layoutelements.image.tile;

import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker thread shared by the image decodes of LEImage and the PDF tile renders of PDFTileView,
 * one task at a time in posting order.
 */
public class TileLoader {

    private static TileLoader _instance;

    private final SingleThreadExecutor _executor = new SingleThreadExecutor();

    /** Tasks posted and not yet finished, so they can be cancelled. */
    private final List<Task<?, ?>> _tasks = new ArrayList<Task<?, ?>>();

    private TileLoader() {
    }

    /**
     * Synchronized, so two threads cannot create two loaders.
     */
    public static synchronized TileLoader getInstance() {
        if (_instance == null) {
            _instance = new TileLoader();
        }
        return _instance;
    }

    /**
     * Queues the task; its doInBackground runs on the loader thread.
     */
    public void load(final Task<?, ?> task) {
        synchronized (_tasks) {
            // Registered before posting, so stopAnyTask can cancel a task that is still queued.
            _tasks.add(task);
        }
        _executor.post(new Task<Void, Void>(null) {
            @Override
            public Void doInBackground() {
                try {
                    // A task cancelled while queued is skipped.
                    if (!task.isCancelled()) {
                        task.run();
                    }
                } finally {
                    // Removed even when run() throws.
                    synchronized (_tasks) {
                        _tasks.remove(task);
                    }
                }
                return null;
            }

            @Override
            public void postExecute(Void result) {
            }
        });
    }

    /**
     * Cancels every queued or running task (their results are dropped) and empties the queue.
     */
    public void stopAnyTask() {
        synchronized (_tasks) {
            // Cancelling before clearing the executor also reaches a task already taken by the
            // thread, which then sees isCancelled.
            for (Task<?, ?> task : _tasks) {
                task.cancel();
            }
            _tasks.clear();
        }
        _executor.clear();
    }
}
