package com.ralvavan.tasks;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Background task that can be chained with other tasks.
 * <p>
 * A chain is run by {@link TasksManager} or {@link TasksManagerProxy}: its tasks run one after
 * another on one worker thread, and the result of each task is the parameter of the next one.
 * Every task of a chain shares one {@link GlobalProgress} and one cancel state.
 * <p>
 * Events (complete, exception, cancel, global progress, all tasks complete) are delivered on the
 * main thread. The sender is the task that raised the event; listeners registered on a task get
 * the events of that task, and listeners registered on the head of a chain get the events of every
 * task of the chain. Listeners are held through weak references: the caller must keep them.
 *
 * @param <Params>   type of the parameter (the result of the previous task)
 * @param <Progress> type of the published progress
 * @param <Result>   type of the result (the parameter of the next task)
 */
public abstract class Task<Params, Progress, Result> {

    /**
     * Atomic, so ids stay unique when tasks are built on several threads.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    /**
     * Guards the links of every chain: a chain can be built on one thread while it is walked on
     * the worker thread.
     */
    private static final Object LINKS_LOCK = new Object();

    /**
     * Indexes into _listeners: they must stay 0..4, one per slot of that array.
     */
    private static final int EVENT_COMPLETE = 0;
    private static final int EVENT_EXCEPTION = 1;
    private static final int EVENT_CANCEL = 2;
    private static final int EVENT_GLOBAL_PROGRESS = 3;
    private static final int EVENT_ALL_TASKS_COMPLETE = 4;

    /**
     * True while the task cannot tell how far it is (e.g. a download of unknown length).
     */
    protected boolean _isIndeterminateProgress;

    /**
     * False when the task handles cancellation itself and its worker thread must not be
     * interrupted by {@code cancel(true)}.
     */
    protected boolean _isInterruptible;

    private final long _id = NEXT_ID.getAndIncrement();
    private volatile Object _tag;
    private volatile double _progressWeight = 1;

    private Task<?, ?, ?> _previous;
    private Task<?, ?, ?> _next;
    // True when the link to _next was made with linkedTo(next, true): both tasks form one unit
    // that stays together when the playback head moves.
    private boolean _nextIsUnit;
    /**
     * Read and cleared once by nextToRun() when this task completes.
     */
    private Task<?, ?, ?> _playBackHead;

    /**
     * Volatile since relinking swaps it on the building thread while the worker reads it.
     */
    private volatile Chain _chain = new Chain();

    private final WeakListeners[] _listeners = new WeakListeners[] { new WeakListeners(), new WeakListeners(),
            new WeakListeners(), new WeakListeners(), new WeakListeners() };

    /**
     * State shared by every task of a chain.
     */
    private static final class Chain {
        final GlobalProgress _globalProgress = new GlobalProgress();
        /**
         * Volatile so the worker and process() can poll it without the lock; the other fields are
         * used under synchronized (chain).
         */
        volatile boolean _cancelled;
        boolean _started;
        boolean _finished;
        /**
         * Makes the cancel event fire at most once, whether cancel() or the runner reports it.
         */
        boolean _cancelFired;
        Thread _thread;
        Task<?, ?, ?> _current;
    }

    /**
     * Indeterminate progress, interruptible.
     */
    public Task() {
        this(true, true);
    }

    /**
     * @param isIndeterminateProgress initial value of {@link #_isIndeterminateProgress}
     * @param isInterruptible         whether {@code cancel(true)} may interrupt the worker thread
     *                                while this task runs
     */
    public Task(boolean isIndeterminateProgress, boolean isInterruptible) {
        _isIndeterminateProgress = isIndeterminateProgress;
        _isInterruptible = isInterruptible;
    }

    /**
     * The work of the task, run on the worker thread.
     *
     * @param param the result of the previous task of the chain (null for the first task)
     * @return the parameter of the next task
     */
    protected abstract Result process(Params param) throws Exception;

    public long getId() {
        return _id;
    }

    public Object getTag() {
        return _tag;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    // ---------------------------------------------------------------- progress

    /**
     * Sets the part of the chain's {@link GlobalProgress} size this task stands for (1 by default).
     */
    public void setProgressWeight(double weight) {
        // Added to the global progress when the task completes: with size 100, weights 30 and 70
        // make 30, then 100.
        _progressWeight = weight;
    }

    public double getProgressWeight() {
        return _progressWeight;
    }

    public GlobalProgress getGlobalProgress() {
        return _chain._globalProgress;
    }

    /**
     * Stores the progress of this task in the chain's global progress and fires the global
     * progress listeners (with a copy of the global progress). Ignored once cancelled.
     */
    protected void publishProgress(Progress progress) {
        if (isCancelled()) {
            return;
        }
        GlobalProgress globalProgress = getGlobalProgress();
        globalProgress.setProgress(progress);
        fireEvent(EVENT_GLOBAL_PROGRESS, new GlobalProgress(globalProgress));
    }

    // ---------------------------------------------------------------- chaining

    /**
     * Links a task after this one; it replaces the task linked before, if any.
     *
     * @return the linked task
     */
    public Task<?, ?, ?> linkedTo(Task<?, ?, ?> next) {
        return linkedTo(next, false);
    }

    /**
     * Links a task after this one; it replaces the task linked before, if any.
     *
     * @param asUnit true when the next task depends on this one: when the playback head is moved
     *               (see {@link #setPlayBackHead}), both tasks move together
     * @return the linked task
     */
    public Task<?, ?, ?> linkedTo(Task<?, ?, ?> next, boolean asUnit) {
        synchronized (LINKS_LOCK) {
            // Walks back from this task: linking this task or any task before it would make a
            // loop.
            for (Task<?, ?, ?> t = this; t != null; t = t._previous) {
                if (t == next) {
                    throw new IllegalArgumentException("A task can't be linked after itself");
                }
            }
            Task<?, ?, ?> old = _next;
            // The detached tail gets a fresh Chain, so it no longer shares the cancel state or
            // global progress.
            if (old != null && old != next) {
                old._previous = null;
                Chain orphan = new Chain();
                for (Task<?, ?, ?> t = old; t != null; t = t._next) {
                    t._chain = orphan;
                }
            }
            _next = next;
            _nextIsUnit = (next != null) && asUnit;
            if (next != null) {
                // A task has one predecessor: its former one loses the link and its unit flag.
                if (next._previous != null && next._previous != this) {
                    next._previous._next = null;
                    next._previous._nextIsUnit = false;
                }
                next._previous = this;
                // Every task from next on now shares this chain's cancel state and global
                // progress.
                for (Task<?, ?, ?> t = next; t != null; t = t._next) {
                    t._chain = _chain;
                }
            }
        }
        return next;
    }

    /**
     * @return the first task of the chain
     */
    public Task<?, ?, ?> head() {
        synchronized (LINKS_LOCK) {
            Task<?, ?, ?> t = this;
            while (t._previous != null) {
                t = t._previous;
            }
            return t;
        }
    }

    /**
     * @return the task linked after this one, or null
     */
    public Task<?, ?, ?> getLinkedTask() {
        synchronized (LINKS_LOCK) {
            return _next;
        }
    }

    /**
     * @return the 1-based position of this task in its chain
     */
    public int getPosition() {
        synchronized (LINKS_LOCK) {
            int position = 1;
            for (Task<?, ?, ?> t = _previous; t != null; t = t._previous) {
                position++;
            }
            return position;
        }
    }

    /**
     * Chooses the task to run after this one: when this task completes, the given task (with the
     * tasks linked to it as a unit) is moved right after this one; the tasks it skips run after
     * it. Ignored if the given task is not linked after this one.
     */
    public void setPlayBackHead(Task<?, ?, ?> task) {
        synchronized (LINKS_LOCK) {
            _playBackHead = task;
        }
    }

    /**
     * Applies the playback head, then returns the task to run after this one.
     */
    private Task<?, ?, ?> nextToRun() {
        synchronized (LINKS_LOCK) {
            Task<?, ?, ?> target = _playBackHead;
            _playBackHead = null;
            // The head is cleared first, so it applies once; a target already next, or not after
            // this task, changes nothing.
            if (target != null && target != _next && isLinkedAfter(target)) {
                Task<?, ?, ?> start = target;
                // Walks back to the start of the unit holding the target, but never past the task
                // right after this one.
                while (start._previous != this && start._previous._nextIsUnit) {
                    start = start._previous;
                }
                Task<?, ?, ?> end = start;
                // Then forward to the unit's last task.
                while (end._nextIsUnit && end._next != null) {
                    end = end._next;
                }
                // Example: A, B, C, D with C and D one unit; A targets D, so C and D move and the
                // order becomes A, C, D, B.
                if (start != _next) {
                    // Detach [start..end] ...
                    Task<?, ?, ?> before = start._previous;
                    Task<?, ?, ?> after = end._next;
                    before._next = after;
                    // The links cut here and below stop being unit links.
                    before._nextIsUnit = false;
                    if (after != null) {
                        after._previous = before;
                    }
                    // ... and insert it right after this task.
                    end._next = _next;
                    end._nextIsUnit = false;
                    _next._previous = end;
                    _next = start;
                    start._previous = this;
                }
            }
            return _next;
        }
    }

    private boolean isLinkedAfter(Task<?, ?, ?> task) {
        for (Task<?, ?, ?> t = _next; t != null; t = t._next) {
            if (t == task) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- cancel

    /**
     * @return true once the chain of this task was cancelled
     */
    public boolean isCancelled() {
        return _chain._cancelled;
    }

    /**
     * Cancels the whole chain: the running task is asked to stop (see {@link #isCancelled()}), no
     * further task runs, and the cancel listeners are fired once. Does nothing once the chain has
     * finished.
     *
     * @param mayInterruptIfRunning interrupt the worker thread if the running task allows it
     */
    public void cancel(boolean mayInterruptIfRunning) {
        // Read once, so a relink during the call doesn't switch which state is locked and
        // cancelled.
        Chain chain = _chain;
        boolean fireNow = false;
        synchronized (chain) {
            if (chain._cancelled || chain._finished) {
                return;
            }
            chain._cancelled = true;
            if (!chain._started) {
                // Not running yet: the runner will skip it, nobody else would report it.
                fireNow = true;
            } else if (mayInterruptIfRunning && chain._thread != null && chain._current != null
                    && chain._current._isInterruptible) {
                chain._thread.interrupt();
            }
        }
        // Fired outside the lock; fireCancel takes it again for its once-only check.
        if (fireNow) {
            fireCancel(chain);
        }
    }

    private void fireCancel(Chain chain) {
        synchronized (chain) {
            if (chain._cancelFired) {
                return;
            }
            chain._cancelFired = true;
        }
        fireEvent(EVENT_CANCEL, null);
    }

    // ---------------------------------------------------------------- run

    /**
     * Runs the chain from this task on the calling thread, and returns when it has finished. A
     * chain runs only once.
     */
    void runChain() {
        Chain chain = _chain;
        synchronized (chain) {
            // A chain runs once: a second call, from this or any task sharing the chain, returns
            // at once.
            if (chain._started) {
                return;
            }
            chain._started = true;
            chain._thread = Thread.currentThread();
        }
        // Runs from this task, which need not be the head; its parameter is null.
        Task<?, ?, ?> task = this;
        Object param = null;
        try {
            while (task != null) {
                synchronized (chain) {
                    // Set under the lock so cancel() sees which task it would interrupt.
                    chain._current = task;
                }
                // Checked before each task, so no task starts after a cancel.
                if (chain._cancelled) {
                    task.fireCancel(chain);
                    break;
                }
                // Cleared so getProgress() doesn't show the previous task's progress.
                chain._globalProgress.setProgress(null);
                Object result;
                try {
                    result = task.processParam(param);
                } catch (Throwable t) {
                    // A failure during a cancel, such as one caused by the interrupt, is reported
                    // as the cancel, not as an exception.
                    if (chain._cancelled) {
                        task.fireCancel(chain);
                    } else {
                        // Errors and other non-Exception throwables are wrapped, since the
                        // exception listeners take an Exception.
                        task.fireEvent(EVENT_EXCEPTION, (t instanceof Exception) ? t : new Exception(t));
                    }
                    break;
                }
                // A result that arrives after a cancel is dropped: no weight is added and no
                // complete event fires.
                if (chain._cancelled) {
                    task.fireCancel(chain);
                    break;
                }
                // Counted before the complete event is posted.
                chain._globalProgress.addGlobalProgress(task.getProgressWeight());
                task.fireEvent(EVENT_COMPLETE, result);
                Task<?, ?, ?> next = task.nextToRun();
                // Only the last task also posts the all-tasks-complete event, after its complete
                // event on the same main-thread queue.
                if (next == null) {
                    task.fireEvent(EVENT_ALL_TASKS_COMPLETE, null);
                }
                param = result;
                task = next;
            }
        } finally {
            synchronized (chain) {
                // Set even after an exception or cancel, so a later cancel() does nothing.
                chain._finished = true;
                chain._thread = null;
                chain._current = null;
            }
            // A cancel(true) must not leak into the next chain run by this thread.
            Thread.interrupted();
        }
    }

    @SuppressWarnings("unchecked")
    private Result processParam(Object param) throws Exception {
        // The cast is erased: a result of the wrong type fails with a ClassCastException once
        // process() is entered, and the runner reports it as an exception.
        return process((Params) param);
    }

    // ---------------------------------------------------------------- listeners

    public void addWeakCompleteListener(GenericEvent<Result> listener) {
        _listeners[EVENT_COMPLETE].add(listener);
    }

    public void removeWeakCompleteListener(GenericEvent<Result> listener) {
        _listeners[EVENT_COMPLETE].remove(listener);
    }

    public void addWeakExceptionListener(GenericEvent<Exception> listener) {
        _listeners[EVENT_EXCEPTION].add(listener);
    }

    public void removeWeakExceptionListener(GenericEvent<Exception> listener) {
        _listeners[EVENT_EXCEPTION].remove(listener);
    }

    public void addWeakCancelListener(SimpleEvent listener) {
        _listeners[EVENT_CANCEL].add(listener);
    }

    public void removeWeakCancelListener(SimpleEvent listener) {
        _listeners[EVENT_CANCEL].remove(listener);
    }

    public void addWeakGlobalProgressListener(GenericEvent<GlobalProgress> listener) {
        _listeners[EVENT_GLOBAL_PROGRESS].add(listener);
    }

    public void removeWeakGlobalProgressListener(GenericEvent<GlobalProgress> listener) {
        _listeners[EVENT_GLOBAL_PROGRESS].remove(listener);
    }

    public void addWeakAllTasksCompleteListener(SimpleEvent listener) {
        _listeners[EVENT_ALL_TASKS_COMPLETE].add(listener);
    }

    public void removeWeakAllTasksCompleteListener(SimpleEvent listener) {
        _listeners[EVENT_ALL_TASKS_COMPLETE].remove(listener);
    }

    /**
     * Posts an event to the main thread; the listeners (of this task and of the head of its chain)
     * are looked up when it is delivered.
     */
    private void fireEvent(final int event, final Object value) {
        // Posted to the main looper, so events arrive in order on the main thread whatever thread
        // fires them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                // Listeners are looked up at delivery: one removed or collected in between is not
                // called, and the head is the one at that time.
                List<Object> listeners = _listeners[event].alive();
                Task<?, ?, ?> head = head();
                if (head != Task.this) {
                    for (Object listener : head._listeners[event].alive()) {
                        // A listener on both this task and the head is called once.
                        if (!listeners.contains(listener)) {
                            listeners.add(listener);
                        }
                    }
                }
                // Cancel and all-tasks-complete listeners are SimpleEvent; the others get the
                // value in EventArgs.
                if (event == EVENT_CANCEL || event == EVENT_ALL_TASKS_COMPLETE) {
                    for (Object listener : listeners) {
                        ((SimpleEvent) listener).performed(Task.this);
                    }
                } else {
                    EventArgs<Object> args = new EventArgs<Object>(value);
                    for (Object listener : listeners) {
                        ((GenericEvent<Object>) listener).performed(Task.this, args);
                    }
                }
            }
        });
    }

    /**
     * Listeners held through weak references.
     */
    private static final class WeakListeners {
        /**
         * Copy-on-write, so alive() reads without the lock and entries can be removed while
         * iterating.
         */
        private final CopyOnWriteArrayList<WeakReference<Object>> _refs = new CopyOnWriteArrayList<WeakReference<Object>>();

        synchronized void add(Object listener) {
            if (listener == null) {
                return;
            }
            // Prunes collected listeners while looking for a duplicate; the same object is added
            // once.
            for (WeakReference<Object> ref : _refs) {
                Object o = ref.get();
                if (o == null) {
                    _refs.remove(ref);
                } else if (o == listener) {
                    return;
                }
            }
            _refs.add(new WeakReference<Object>(listener));
        }

        synchronized void remove(Object listener) {
            for (WeakReference<Object> ref : _refs) {
                Object o = ref.get();
                if (o == null || o == listener) {
                    _refs.remove(ref);
                }
            }
        }

        List<Object> alive() {
            List<Object> res = new ArrayList<Object>();
            for (WeakReference<Object> ref : _refs) {
                Object o = ref.get();
                if (o != null) {
                    res.add(o);
                }
            }
            return res;
        }
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + " id:" + _id + " tag:" + _tag + "]";
    }
}
