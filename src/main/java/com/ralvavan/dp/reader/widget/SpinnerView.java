package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A Spinner that reports every selection made through {@link #setSelection(int)}, which is how
 * its drop-down hands over the entry picked, including picking the entry already selected (a
 * plain Spinner stays silent then).
 */
public class SpinnerView extends Spinner {

    /**
     * Hears every selection of an entry.
     */
    public interface OnEachItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Null when no listener is attached.
     */
    private OnEachItemSelectedListener _onEachItemSelectedListener;

    public SpinnerView(Context context) {
        super(context);
    }

    /**
     * @param listener the listener, or null to detach it.
     */
    public void setOnEachItemSelectedListener(OnEachItemSelectedListener listener) {
        _onEachItemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        // Laid out at once (no animation), so the selected view exists when the listener runs.
        setSelection(position, false);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Calls super first, so getSelectedView already returns the view at the new position when
        // the listener runs.
        super.setSelection(position, animate);
        // Skips the call when there is no adapter or when the position is outside it, for example
        // -1. A change of selection can also reach a regular OnItemSelectedListener, so both may
        // hear it.
        if (_onEachItemSelectedListener != null && getAdapter() != null
                && position >= 0 && position < getAdapter().getCount()) {
            _onEachItemSelectedListener.onItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
        }
    }
}
