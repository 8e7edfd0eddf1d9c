/*
 * Base for work computed off the posting thread and delivered through a Handler: an executor calls
 * run(), which calls doInBackground() and posts postExecute(result) to the handler. Tasks share
 * one static SingleThreadExecutor unless another is chosen, and cancel() suppresses both the
 * background work and the delivery.
 */
package com.ralvavan.utils.os;

import android.os.Handler;

import com.ralvavan.utils.SafeHandler;

public abstract class Task<T, R> implements Runnable {

    protected static IExecutor _defaultExecutor = new SingleThreadExecutor();

    protected IExecutor _executor = _defaultExecutor;
    protected Handler _handler = SafeHandler.getInstance().createHandler();
    protected boolean _isCanceled = false;

    /**
     * Posted to the handler by the delayed executeOnExecutor, so the task reaches the executor
     * only after the delay.
     */
    private Runnable _executeRunnable = new Runnable() {
        @Override
        public void run() {
            _executor.post(Task.this);
        }
    };

    protected T _data;

    public Task(T param) {
        _data = param;
    }

    public abstract R doInBackground();

    public abstract void postExecute(R result);

    public synchronized void cancel() {
        _isCanceled = true;
    }

    public synchronized boolean isCancelled() {
        return _isCanceled;
    }

    @Override
    public void run() {
        final R result;
        if (!isCancelled()) {
            result = doInBackground();
        } else {
            result = null;
        }

        // Cancellation is checked again here because cancel() may be called while doInBackground()
        // runs; a cancelled task is still posted but delivers nothing.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled()) {
                    postExecute(result);
                }
            }
        });
    }

    public void execute() {
        _executor.post(this);
    }

    public void executeOnExecutor(IExecutor executor) {
        if (_executor != executor) {
            _executor = executor;
        }
        _executor.post(this);
    }

    public void executeOnExecutor(IExecutor executor, int delayMillis) {
        if (_executor != executor) {
            _executor = executor;
        }
        _handler.postDelayed(_executeRunnable, delayMillis);
    }

    public void cancelAll() {
        // Clears the whole executor queue, so other pending tasks sharing this executor are
        // dropped too.
        _executor.clear();
    }

}
