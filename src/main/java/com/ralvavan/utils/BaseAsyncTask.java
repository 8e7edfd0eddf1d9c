/*
 * Runs a subclass's doInBackground once on a shared pool of daemon threads, then hands its result
 * to onPostExecute on the main thread. submit stores the Future under the instance lock, and get
 * reads it under the same lock before waiting on it. All tasks share one main-thread Handler,
 * which is created lazily on first use.
 */
package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * AsyncTask-like helper: doInBackground runs on a worker thread, onPostExecute is then posted to
 * the main thread. get() blocks only until the background result exists.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

    private static final String LOG_TAG = "BaseAsyncTask";

    /**
     * Cached pool: idle threads are reused and new ones are made on demand. Daemon threads don't
     * keep the JVM alive, and the synchronized counter numbers them in creation order.
     */
    private static final ExecutorService _executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private int _count = 0;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BaseAsyncTask #" + (++_count));
            thread.setDaemon(true);
            return thread;
        }
    });

    private static Handler _mainHandler;

    private Future<Result> _future;

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    /**
     * Starts the task; only the first call has an effect.
     */
    @SafeVarargs
    public final synchronized void submit(final Params... params) {
        // A second submit, even after the first run has finished, returns without running the task
        // again.
        if (_future != null) {
            return;
        }
        _future = _executor.submit(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                final Result result;
                try {
                    result = doInBackground(params);
                } catch (RuntimeException e) {
                    // the future keeps the exception for get(); logged for submit-only callers
                    Log.e(LOG_TAG, "doInBackground failed", e);
                    throw e;
                }
                // Posted only after doInBackground returned normally; when it throws,
                // onPostExecute is never called.
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
                return result;
            }
        });
    }

    /**
     * Waits for the background result (not for onPostExecute).
     */
    public Result get() throws InterruptedException, ExecutionException {
        Future<Result> future;
        synchronized (this) {
            future = _future;
        }
        if (future == null) {
            throw new IllegalStateException("task not submitted");
        }
        // This only warns; the call still blocks until the result is ready. An exception from
        // doInBackground comes out wrapped in ExecutionException.
        if (Looper.myLooper() == Looper.getMainLooper() && !future.isDone()) {
            Log.w(LOG_TAG, "get() blocks the main thread");
        }
        return future.get();
    }

    private static synchronized Handler getMainHandler() {
        if (_mainHandler == null) {
            _mainHandler = new Handler(Looper.getMainLooper());
        }
        return _mainHandler;
    }
}
