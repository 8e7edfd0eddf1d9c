package com.ralvavan.utils.os;

/**
 * Contract shared by the executors a Task can be posted to.
 */
public interface IExecutor {

    /**
     * Submits a new task to the executor queue.
     *
     * @param task Task to process
     */
    public void post(Task<?, ?> task);

    /**
     * Clears the executor queue.
     */
    public void clear();

}
