package com.ralvavan.utils.adapter;

/**
 * A row view of {@link AFGenAdapter} that only needs its model; the adapter builds it through a
 * public (Context) constructor.
 */
public interface AFIGenItem<T> {

    /**
     * Gives the row the model it must now show.
     */
    void updateModel(T model);
}
