/*
 * Builds a horizontal bar with a label and four image buttons, then turns each button click into
 * one call on a single registered listener. The buttons come from RMNavigationBar.addButton, so
 * they share that bar's look, sizing and touch handling. Clicks that arrive before a listener is
 * set do nothing. The listener gets the bar itself as sender, so one listener can tell this bar
 * from others.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * Bottom bar shown when a reading motion is detected under the finger: starts the guided reading
 * from it (first, backward or forward) or closes.
 */
public class RMDetectorBar extends RemoveableLinearLayout {

    public interface OnRMDetectorBarListener {
        void goToPreviousRM(Object sender);

        void goToNextRM(Object sender);

        void goToFirstRM(Object sender);

        void closeBar(Object sender);
    }

    private OnRMDetectorBarListener _onRMDetectorBarListener;

    private ImageView _firstButton;
    private ImageView _previousButton;
    private ImageView _nextButton;
    private ImageView _closeButton;

    public RMDetectorBar(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.afdpreader_rm_bar_background);

        TextView label = new TextView(context);
        label.setText(R.string.afdpreader_rm_detected);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER_VERTICAL);
        // The label gets horizontal padding only, converted from dips by Pixels, which keeps its
        // text off the first button and the bar's edge.
        int padding = Pixels.convertDipsToPixels(context, 8);
        label.setPadding(padding, 0, padding, 0);
        // The label has a wrap-content width and no weight, so it keeps its text width and the
        // weighted buttons share whatever width remains.
        addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The listener field is already set here because Java runs field initializers after
        // super() and before the rest of the constructor, wherever they sit in the source.
        _firstButton = RMNavigationBar.addButton(this, R.drawable.afdpreader_rm_first, R.string.afdpreader_rm_first, _onClickListener);
        _previousButton = RMNavigationBar.addButton(this, R.drawable.afdpreader_rm_previous, R.string.afdpreader_rm_previous, _onClickListener);
        _nextButton = RMNavigationBar.addButton(this, R.drawable.afdpreader_rm_next, R.string.afdpreader_rm_next, _onClickListener);
        _closeButton = RMNavigationBar.addButton(this, R.drawable.afdpreader_rm_close, R.string.afdpreader_rm_close, _onClickListener);
    }

    private final View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no listener registered, the click is dropped. Otherwise the clicked view is
            // matched by reference against the four stored buttons.
            if (_onRMDetectorBarListener == null) {
                return;
            }
            if (v == _firstButton) {
                _onRMDetectorBarListener.goToFirstRM(RMDetectorBar.this);
            } else if (v == _previousButton) {
                _onRMDetectorBarListener.goToPreviousRM(RMDetectorBar.this);
            } else if (v == _nextButton) {
                _onRMDetectorBarListener.goToNextRM(RMDetectorBar.this);
            } else if (v == _closeButton) {
                _onRMDetectorBarListener.closeBar(RMDetectorBar.this);
            }
        }
    };

    /**
     * This replaces any previous listener, and null turns every button into a no-op.
     */
    public void setOnRMDetectorBarListener(OnRMDetectorBarListener listener) {
        _onRMDetectorBarListener = listener;
    }
}
