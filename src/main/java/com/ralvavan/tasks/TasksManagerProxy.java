package com.ralvavan.tasks;

import android.content.Context;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide queue of task chains: posted chains run one at a time, in order, on a worker
 * thread; {@link #putFirst} moves a waiting chain to the front. When a
 * {@link TasksManagerNotifView} is set, it shows the progress and the end of every chain.
 */
public class TasksManagerProxy {

    /**
     * Process-wide and created lazily. It keeps only the application context, so no activity is
     * held.
     */
    private static TasksManagerProxy _instance;

    protected Context _context;
    private TasksManagerNotifView _notifView;

    // Heads of the chains waiting to run, in run order.
    private final LinkedList<Task<?, ?, ?>> _pending = new LinkedList<Task<?, ?, ?>>();
    private Task<?, ?, ?> _running;
    private Thread _worker;

    private TasksManagerProxy(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized TasksManagerProxy getInstance(Context context) {
        if (_instance == null) {
            _instance = new TasksManagerProxy(context);
        }
        return _instance;
    }

    public synchronized void setNotifView(TasksManagerNotifView notifView) {
        _notifView = notifView;
    }

    /**
     * Queues the chain of the given task; it runs after the chains posted before it. Posting a
     * chain already waiting or running does nothing.
     */
    public void postSerial(Task<?, ?, ?> task) {
        // Chain events are raised by the head, so the listeners and the duplicate check both use
        // the head. The listeners are added before that check, even when the post is ignored.
        Task<?, ?, ?> head = task.head();
        head.addWeakGlobalProgressListener(_progressListener);
        head.addWeakAllTasksCompleteListener(_allTasksCompleteListener);
        head.addWeakCancelListener(_cancelListener);
        head.addWeakExceptionListener(_exceptionListener);
        synchronized (this) {
            // The running chain is compared by identity, while contains uses equals.
            if (head == _running || _pending.contains(head)) {
                return;
            }
            _pending.addLast(head);
            // At most one worker exists. work() clears _worker under this same lock when the queue
            // is empty. A post that comes after that starts a new thread, and a chain is never
            // left queued with no worker.
            if (_worker == null) {
                _worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work();
                    }
                }, "TasksManagerProxy");
                _worker.setDaemon(true);
                _worker.start();
            }
        }
    }

    /**
     * Moves a waiting chain to the front of the queue, so it runs when the running chain ends.
     */
    public synchronized void putFirst(Task<?, ?, ?> task) {
        Task<?, ?, ?> head = task.head();
        // Only a waiting chain moves. A running chain or an unknown one is ignored.
        if (_pending.remove(head)) {
            _pending.addFirst(head);
        }
    }

    /**
     * @return the heads of the running chain and of the waiting chains, in run order
     */
    public synchronized Iterator<Task<?, ?, ?>> getTasks() {
        // This returns a copy, so callers iterate without the lock and can't change the queue.
        List<Task<?, ?, ?>> tasks = new ArrayList<Task<?, ?, ?>>();
        if (_running != null) {
            tasks.add(_running);
        }
        tasks.addAll(_pending);
        return tasks.iterator();
    }

    /**
     * Worker loop: runs the waiting chains one by one, and ends when none is left.
     */
    private void work() {
        while (true) {
            Task<?, ?, ?> head;
            synchronized (this) {
                if (_pending.isEmpty()) {
                    _worker = null;
                    return;
                }
                head = _pending.removeFirst();
                _running = head;
            }
            try {
                // runChain is called outside the lock, so posts and putFirst stay possible while a
                // chain runs.
                head.runChain();
            } finally {
                synchronized (this) {
                    _running = null;
                }
            }
        }
    }

    private static TaskInfo taskInfoOf(Task<?, ?, ?> head) {
        Object tag = head.getTag();
        if (tag instanceof Map) {
            Object info = ((Map<?, ?>) tag).get(TaskInfo.class.getName());
            if (info instanceof TaskInfo) {
                return (TaskInfo) info;
            }
        }
        return null;
    }

    /**
     * Ends the notification of a finished chain (called on the main thread).
     */
    private void chainEnded(Task<?, ?, ?> sender, int result, String detail) {
        Task<?, ?, ?> head = sender.head();
        TasksManagerNotifView notifView;
        boolean otherRunning;
        synchronized (this) {
            // A chain cancelled while waiting won't run.
            _pending.remove(head);
            notifView = _notifView;
            // Progress is kept when the ended chain is not the one running, for example one
            // cancelled while waiting.
            otherRunning = _running != null && _running != head;
        }
        if (notifView != null) {
            if (!otherRunning) {
                notifView.hideProgress();
            }
            notifView.showResult(head.getId(), taskInfoOf(head), result, detail);
        }
    }

    /**
     * The listeners are fields of the singleton, so the weakly registered references stay
     * reachable for the whole process.
     */
    private final GenericEvent<GlobalProgress> _progressListener = new GenericEvent<GlobalProgress>() {
        @Override
        public void performed(Object sender, EventArgs<GlobalProgress> args) {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            TasksManagerNotifView notifView;
            int pendingCount;
            synchronized (TasksManagerProxy.this) {
                notifView = _notifView;
                pendingCount = _pending.size();
            }
            // Events of a cancelled chain are ignored, so its progress isn't shown again after it
            // ended.
            if (notifView == null || task.isCancelled()) {
                return;
            }
            GlobalProgress globalProgress = args.getValue1();
            SimpleProgress step = (globalProgress.getProgress() instanceof SimpleProgress)
                    ? (SimpleProgress) globalProgress.getProgress() : null;
            // Done weight plus the done part of the running task's weight, over the chain size.
            double done = globalProgress.getGlobalProgress();
            if (step != null) {
                // Example: 2 done, step at 50 % with weight 2, and size 4. done = 2 + 50 * 2 / 100
                // = 3, and 3 * 100 / 4 + 0.5 = 75.5 gives 75.
                done += step.getProgress().doubleValue() * task.getProgressWeight() / 100;
            }
            // The floor of 1 avoids dividing by zero for an empty chain.
            int size = Math.max(1, globalProgress.size());
            // Adding 0.5 rounds to the nearest percent. The clamp keeps a weight overshoot in
            // 0..100.
            int globalPercent = (int) Math.max(0, Math.min(100, done * 100 / size + 0.5));
            notifView.showProgress(taskInfoOf(task.head()), step, globalPercent, task._isIndeterminateProgress,
                    pendingCount);
        }
    };

    private final SimpleEvent _allTasksCompleteListener = new SimpleEvent() {
        @Override
        public void performed(Object sender) {
            chainEnded((Task<?, ?, ?>) sender, TasksManagerNotifView.RESULT_SUCCESS, null);
        }
    };

    private final SimpleEvent _cancelListener = new SimpleEvent() {
        @Override
        public void performed(Object sender) {
            chainEnded((Task<?, ?, ?>) sender, TasksManagerNotifView.RESULT_CANCELLED, null);
        }
    };

    private final GenericEvent<Exception> _exceptionListener = new GenericEvent<Exception>() {
        @Override
        public void performed(Object sender, EventArgs<Exception> args) {
            Exception e = args.getValue1();
            chainEnded((Task<?, ?, ?>) sender, TasksManagerNotifView.RESULT_EXCEPTION,
                    (e != null) ? e.getMessage() : null);
        }
    };
}
