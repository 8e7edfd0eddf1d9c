package com.ralvavan.utils.adapter;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row view of {@link AFGenAdapter} that is also told where it sits in the list, e.g. to round
 * the corners of the first and last rows. Subclasses need a public (Context) constructor.
 */
public abstract class AFItem<T> extends LinearLayout {

    public enum ItemPosition {
        Alone, First, Middle, Last
    }

    /**
     * Alone and 0 until setItemPosition is called.
     */
    protected ItemPosition _itemPosition = ItemPosition.Alone;
    protected int _position;

    public AFItem(Context context) {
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
