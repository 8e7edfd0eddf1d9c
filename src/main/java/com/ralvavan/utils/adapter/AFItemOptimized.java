package com.ralvavan.utils.adapter;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Same contract as {@link AFItem}, with its own {@link ItemPosition} type: a row view of
 * {@link AFGenAdapter} told where it sits in the list. Subclasses need a public (Context)
 * constructor.
 */
public abstract class AFItemOptimized<T> extends LinearLayout {

    public enum ItemPosition {
        Alone, First, Middle, Last
    }

    /**
     * Alone and 0 until setItemPosition is called.
     */
    protected ItemPosition _itemPosition = ItemPosition.Alone;
    protected int _position;

    public AFItemOptimized(Context context) {
        super(context);
    }

    public abstract void updateModel(T model);

    /**
     * Only stores the values. A subclass that draws from them must refresh itself.
     */
    public void setItemPosition(ItemPosition itemPosition, int position) {
        _itemPosition = itemPosition;
        _position = position;
    }
}
