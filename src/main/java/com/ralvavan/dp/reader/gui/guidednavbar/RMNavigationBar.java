/*
 * Builds the guided-reading bar: eight image buttons in one row, each click routed by reference to
 * one method of a single registered listener. The static helpers addButton and enableButton are
 * shared with RMDetectorBar, so both bars create their buttons the same way. The first, previous,
 * next and close buttons pass the bar as sender, while the zoom, initial and reflow calls carry no
 * argument. Callers keep the previous, next and zoom buttons in step with the reading state
 * through the enable methods, and nothing in this class disables the other four.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * Bottom bar of the guided reading: steps through the reading motions, changes their zoom, goes
 * back to the reading motion left, opens the text version and closes the guided reading.
 */
public class RMNavigationBar extends RemoveableLinearLayout {

    public interface OnRMNavigationBarListener {
        void goToPreviousRM(Object sender);

        void goToNextRM(Object sender);

        void goToFirstRM(Object sender);

        void closeBar(Object sender);

        void decreaseZoom();

        void increaseZoom();

        void goToInitialRM();

        void goToReflow();
    }

    /**
     * This is the base width before weighting. Eight buttons ask for 384 dip, and the weights then
     * spread the remaining width, or the shortfall, evenly. On a 480 dip bar, for example, each
     * button ends up 60 dip wide.
     */
    private static final int BUTTON_WIDTH_DIP = 48;

    private OnRMNavigationBarListener _onRMNavigationBarListener;

    private ImageView _firstButton;
    private ImageView _previousButton;
    private ImageView _nextButton;
    private ImageView _decreaseZoomButton;
    private ImageView _increaseZoomButton;
    private ImageView _initialButton;
    private ImageView _reflowButton;
    private ImageView _closeButton;

    public RMNavigationBar(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.afdpreader_rm_bar_background);

        // The buttons appear on screen left to right in this order. _onClickListener is already
        // set because field initializers run before this constructor body.
        _firstButton = addButton(this, R.drawable.afdpreader_rm_first, R.string.afdpreader_rm_first, _onClickListener);
        _previousButton = addButton(this, R.drawable.afdpreader_rm_previous, R.string.afdpreader_rm_previous, _onClickListener);
        _nextButton = addButton(this, R.drawable.afdpreader_rm_next, R.string.afdpreader_rm_next, _onClickListener);
        _decreaseZoomButton = addButton(this, R.drawable.afdpreader_rm_zoom_out, R.string.afdpreader_rm_zoom_out, _onClickListener);
        _increaseZoomButton = addButton(this, R.drawable.afdpreader_rm_zoom_in, R.string.afdpreader_rm_zoom_in, _onClickListener);
        _initialButton = addButton(this, R.drawable.afdpreader_rm_initial, R.string.afdpreader_rm_initial, _onClickListener);
        _reflowButton = addButton(this, R.drawable.afdpreader_rm_reflow, R.string.afdpreader_rm_reflow, _onClickListener);
        _closeButton = addButton(this, R.drawable.afdpreader_rm_close, R.string.afdpreader_rm_close, _onClickListener);
    }

    /**
     * Adds an image button of the guided reading bars to the bar.
     */
    static ImageView addButton(LinearLayout bar, int drawableId, int descriptionId, View.OnClickListener listener) {
        Context context = bar.getContext();
        ImageView button = new ImageView(context);
        button.setImageResource(drawableId);
        // The content description gives accessibility services a label to announce, since the
        // button shows only an image.
        button.setContentDescription(context.getString(descriptionId));
        // CENTER_INSIDE shrinks the icon only when it is larger than its cell, never enlarges it,
        // and keeps it centred.
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(context, BUTTON_WIDTH_DIP),
                LinearLayout.LayoutParams.MATCH_PARENT);
        // the buttons share the bar's width, so all of them fit on a phone
        params.weight = 1;
        bar.addView(button, params);
        return button;
    }

    /**
     * Enables the button, or greys it out and ignores its clicks.
     */
    static void enableButton(ImageView button, boolean isEnabled) {
        // A disabled view no longer fires its click listener, so greyed buttons never reach the
        // bar's listener. Alpha 0.3 is only the look, and here the two always change together.
        button.setEnabled(isEnabled);
        button.setAlpha(isEnabled ? 1f : 0.3f);
    }

    private final View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks before setOnRMNavigationBarListener are ignored. Each click is matched by
            // reference against the eight button fields.
            if (_onRMNavigationBarListener == null) {
                return;
            }
            if (v == _firstButton) {
                _onRMNavigationBarListener.goToFirstRM(RMNavigationBar.this);
            } else if (v == _previousButton) {
                _onRMNavigationBarListener.goToPreviousRM(RMNavigationBar.this);
            } else if (v == _nextButton) {
                _onRMNavigationBarListener.goToNextRM(RMNavigationBar.this);
            } else if (v == _decreaseZoomButton) {
                _onRMNavigationBarListener.decreaseZoom();
            } else if (v == _increaseZoomButton) {
                _onRMNavigationBarListener.increaseZoom();
            } else if (v == _initialButton) {
                _onRMNavigationBarListener.goToInitialRM();
            } else if (v == _reflowButton) {
                _onRMNavigationBarListener.goToReflow();
            } else if (v == _closeButton) {
                _onRMNavigationBarListener.closeBar(RMNavigationBar.this);
            }
        }
    };

    public void setOnRMNavigationBarListener(OnRMNavigationBarListener listener) {
        _onRMNavigationBarListener = listener;
    }

    /**
     * Each toggle affects only its own button. A disabled previous or next button sends nothing,
     * so the listener is not called past the ends it has disabled.
     */
    public void enableGoToPreviousRMButton(boolean isEnabled) {
        enableButton(_previousButton, isEnabled);
    }

    public void enableGoToNextRMButton(boolean isEnabled) {
        enableButton(_nextButton, isEnabled);
    }

    public void enableDecreaseZoomRMButton(boolean isEnabled) {
        enableButton(_decreaseZoomButton, isEnabled);
    }

    public void enableIncreaseZoomRMButton(boolean isEnabled) {
        enableButton(_increaseZoomButton, isEnabled);
    }
}
