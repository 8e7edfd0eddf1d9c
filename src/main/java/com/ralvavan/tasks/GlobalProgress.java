package com.ralvavan.tasks;

/**
 * Progress of a whole chain of tasks, shared by every task of the chain.
 * <p>
 * The size is the total weight of the chain (100 by default); the global progress is the weight
 * of the work already done (each finished task adds its progress weight); the progress is the last
 * progress published by the running task (null until it publishes one).
 */
public class GlobalProgress {

    protected int _size = 100;
    protected double _globalProgress;
    protected Object _progress;

    public GlobalProgress() {
    }

    /**
     * Copy, used as the value of progress events so a listener sees the values of the moment the
     * event was raised.
     */
    GlobalProgress(GlobalProgress source) {
        // Locks the source, the same lock as its synchronized methods, so the three values come
        // from one moment.
        synchronized (source) {
            _size = source._size;
            _globalProgress = source._globalProgress;
            _progress = source._progress;
        }
    }

    public synchronized void setSize(int size) {
        _size = size;
    }

    public synchronized int size() {
        return _size;
    }

    /**
     * @return the last progress published by the running task, or null
     */
    public synchronized Object getProgress() {
        return _progress;
    }

    synchronized void setProgress(Object progress) {
        _progress = progress;
    }

    /**
     * @return the weight of the work already done
     */
    public synchronized double getGlobalProgress() {
        return _globalProgress;
    }

    /**
     * Nothing ties this to the size: with size 100 and four tasks of weight 25, it reaches 100
     * after the last one.
     */
    public synchronized void addGlobalProgress(double progress) {
        _globalProgress += progress;
    }

    @Override
    public synchronized String toString() {
        return "[GlobalProgress size:" + _size + " global:" + _globalProgress + " progress:" + _progress + "]";
    }
}
