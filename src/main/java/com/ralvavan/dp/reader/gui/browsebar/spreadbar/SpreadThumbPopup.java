package com.ralvavan.dp.reader.gui.browsebar.spreadbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.ralvavan.utils.Pixels;

/**
 * Popup above the SpreadBar's slider showing the preview of the position, kept above the slider's
 * thumb. Its content is a frame: each {@link #setContentView(View)} adds a layer over the ones
 * before (SpreadBar adds the preview, then the progression overlay on top of it). It takes no
 * touch, so the slider keeps tracking the finger.
 */
public class SpreadThumbPopup {

    private Context _context;
    private PopupWindow _popupWindow;
    private FrameLayout _rootLayout;
    private int _popUpSize;
    private View _anchor;
    private int _margin;

    /**
     * @param popUpSize height of the preview, in pixels.
     */
    public SpreadThumbPopup(Context context, int popUpSize) {
        _context = context;
        _popUpSize = popUpSize;
        _margin = Pixels.convertDipsToPixels(context, 8);

        _rootLayout = new FrameLayout(context);
        int padding = Pixels.convertDipsToPixels(context, 4);
        _rootLayout.setPadding(padding, padding, padding, padding);
        _rootLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

        _popupWindow = new PopupWindow(context);
        _popupWindow.setContentView(_rootLayout);
        _popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not touchable, so the slider under it keeps getting the touches.
        _popupWindow.setTouchable(false);
        _popupWindow.setFocusable(false);
        // Keeps the popup inside the screen.
        _popupWindow.setClippingEnabled(true);
    }

    /**
     * Adds the view over the current content. Its layout size is kept (as frame layout params).
     */
    public void setContentView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        FrameLayout.LayoutParams frameParams = params != null
                ? new FrameLayout.LayoutParams(params.width, params.height, Gravity.NO_GRAVITY)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        // addView throws when the view still has a parent, so it is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        _rootLayout.addView(view, frameParams);
    }

    public boolean isShowing() {
        return _popupWindow.isShowing();
    }

    /**
     * Shows the popup above the anchor, over its thumb when the anchor is a slider.
     */
    public void show(View anchor) {
        _anchor = anchor;
        int[] position = computePosition();
        // These sizes come from the measure done in computePosition, which must run first.
        _popupWindow.setWidth(_rootLayout.getMeasuredWidth());
        _popupWindow.setHeight(_rootLayout.getMeasuredHeight());
        _popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, position[0], position[1]);
    }

    /**
     * Moves and resizes the popup after the thumb or the content changed.
     */
    public void updatePosition() {
        if (!_popupWindow.isShowing() || _anchor == null) {
            return;
        }
        int[] position = computePosition();
        _popupWindow.update(position[0], position[1], _rootLayout.getMeasuredWidth(), _rootLayout.getMeasuredHeight());
    }

    public void dismiss() {
        if (_popupWindow.isShowing()) {
            _popupWindow.dismiss();
        }
    }

    /**
     * Measures the content and returns the popup's screen position {x, y}.
     */
    private int[] computePosition() {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        int[] location = new int[2];
        _anchor.getLocationOnScreen(location);

        // The room above the anchor, but never less than the preview plus padding. With the anchor
        // at y 100, a margin of 16, a size of 200 and padding of 8, this gives max(84, 208) = 208,
        // then capped at the screen height.
        int maxHeight = Math.max(1, Math.max(location[1] - _margin, _popUpSize + _rootLayout.getPaddingTop() + _rootLayout.getPaddingBottom()));
        _rootLayout.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(Math.min(maxHeight, metrics.heightPixels), View.MeasureSpec.AT_MOST));
        int width = _rootLayout.getMeasuredWidth();
        int height = _rootLayout.getMeasuredHeight();

        int centerX = location[0] + _anchor.getWidth() / 2;
        if (_anchor instanceof AbsSeekBar) {
            AbsSeekBar seekBar = (AbsSeekBar) _anchor;
            Drawable thumb = seekBar.getThumb();
            if (thumb != null) {
                // The slider draws its thumb shifted by its left padding minus the thumb offset.
                centerX = location[0] + seekBar.getPaddingLeft() - seekBar.getThumbOffset() + thumb.getBounds().centerX();
            }
        }
        // Keeps the popup on screen. With a 1080 wide screen and a 300 wide popup, a centre at
        // 1050 gives 900, clamped to 780.
        int x = Math.max(0, Math.min(centerX - width / 2, metrics.widthPixels - width));
        // Never above the top of the screen, where the popup may then cover the anchor.
        int y = Math.max(0, location[1] - height - _margin);
        return new int[] { x, y };
    }
}
