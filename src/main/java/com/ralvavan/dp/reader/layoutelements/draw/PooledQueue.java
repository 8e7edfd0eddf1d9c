package com.ralvavan.dp.reader.layoutelements.draw;

import java.util.ArrayDeque;

/**
 * FIFO queue that reuses its elements instead of allocating new ones. {@link #implace} takes a
 * free element (or none) and lets the {@link Recycler} fill it (or create it) from the
 * parameters; {@link #recycle()} takes the head. The element returned by {@link #recycle()} stays
 * untouched until the next call to {@link #recycle()} or {@link #clear()}, which give it back to
 * the pool: a caller may keep reading it while it queues new elements.
 *
 * @param <E> the pooled elements
 * @param <P> the parameters an element is built from
 */
public class PooledQueue<E, P> {

    /**
     * Builds or refills the pooled elements.
     */
    public interface Recycler<E, P> {
        /**
         * @param recyclable a free element to refill, or null when the pool is empty
         * @return the element holding the parameters (a new one when recyclable is null)
         */
        E recycle(E recyclable, P... params);

        /** Logs what the recycler did since the last call. */
        void debugStats();
    }

    private final Recycler<E, P> _recycler;

    private final ArrayDeque<E> _queue = new ArrayDeque<E>();

    private final ArrayDeque<E> _pool = new ArrayDeque<E>();

    /** The element last returned by recycle(), given back to the pool on the next call */
    private E _lastTaken;

    public PooledQueue(Recycler<E, P> recycler) {
        _recycler = recycler;
    }

    /**
     * Appends an element built from the parameters, reusing a free one when there is one.
     */
    public void implace(P... params) {
        // pollFirst gives null on an empty pool, and the recycler then creates the element.
        E element = _recycler.recycle(_pool.pollFirst(), params);
        _queue.addLast(element);
    }

    /**
     * Takes the head of the queue.
     *
     * @return the head, or null when the queue is empty
     */
    public E recycle() {
        // The previous head goes back to the pool only now, so the caller could keep reading it
        // until this call.
        releaseLastTaken();
        _lastTaken = _queue.pollFirst();
        return _lastTaken;
    }

    public boolean isEmpty() {
        return _queue.isEmpty();
    }

    /**
     * Empties the queue; its elements go back to the pool.
     */
    public void clear() {
        // The element last returned by recycle() goes back to the pool too, and must not be read
        // after clear().
        releaseLastTaken();
        // Queued elements are never dropped: they wait in the pool for reuse.
        _pool.addAll(_queue);
        _queue.clear();
    }

    public Recycler<E, P> getRecycler() {
        return _recycler;
    }

    private void releaseLastTaken() {
        if (_lastTaken != null) {
            _pool.addLast(_lastTaken);
            _lastTaken = null;
        }
    }
}
