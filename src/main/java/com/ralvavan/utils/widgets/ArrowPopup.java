package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralvavan.utils.R;

/**
 * A popup window showing a content view in a frame, with an arrow pointing at the anchor it is
 * shown for: below the anchor with the arrow on top when it fits there, else above it with the
 * arrow at the bottom. Its width is the width set, or the content's own, never more than
 * {@link #maxSize}.
 */
public class ArrowPopup implements OnAnimationEndListener {

    /**
     * Milliseconds of the scale and fade-in, and also the delay before onFinishedAppear.
     */
    private static final long APPEAR_DURATION = 200;

    /**
     * Largest width of the popup, in pixels; the screen width unless given.
     */
    protected int maxSize;

    private Context _context;
    private PopupWindow _popupWindow;
    private LinearLayout _rootView;
    private FrameLayout _contentFrame;
    private ImageView _arrowTop;
    private ImageView _arrowBottom;
    /**
     * WRAP_CONTENT (negative) means no width was set; only a value above 0 is used as a fixed
     * width.
     */
    private int _width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private PopupWindow.OnDismissListener _onDismissListener;

    private final Runnable _appearEnd = new Runnable() {
        @Override
        public void run() {
            // The popup may have been dismissed during the animation; then no appear callback.
            if (isShowing()) {
                onFinishedAppear(_rootView);
            }
        }
    };

    public ArrowPopup(Context context) {
        // Screen width at construction; show still caps by the current screen width.
        this(context, context.getResources().getDisplayMetrics().widthPixels);
    }

    public ArrowPopup(Context context, int maxSize) {
        _context = context;
        this.maxSize = maxSize;

        _rootView = new LinearLayout(context);
        _rootView.setOrientation(LinearLayout.VERTICAL);
        _arrowTop = createArrow(R.drawable.popup_arrow_top);
        _arrowBottom = createArrow(R.drawable.popup_arrow_bottom);
        _contentFrame = new FrameLayout(context);
        _contentFrame.setBackgroundResource(R.drawable.popup_edges);
        _rootView.addView(_arrowTop);
        // The content sits between the two arrows, of which show keeps one visible.
        _rootView.addView(_contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _rootView.addView(_arrowBottom);

        _popupWindow = new PopupWindow(context);
        _popupWindow.setContentView(_rootView);
        // Focusable so a content EditText takes input; a background is needed for touches
        // outside the popup to dismiss it.
        _popupWindow.setFocusable(true);
        _popupWindow.setOutsideTouchable(true);
        _popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        _popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // A pending appear callback must not fire after dismissal.
                _rootView.removeCallbacks(_appearEnd);
                onFinishedDisappear(_rootView);
                if (_onDismissListener != null) {
                    _onDismissListener.onDismiss();
                }
            }
        });
    }

    private ImageView createArrow(int resId) {
        ImageView arrow = new ImageView(_context);
        arrow.setImageResource(resId);
        arrow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return arrow;
    }

    public Context getContext() {
        return _context;
    }

    public void setContentView(View view) {
        _contentFrame.removeAllViews();
        // Views without layout params wrap their content; given params are kept.
        if (view.getLayoutParams() == null) {
            _contentFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            _contentFrame.addView(view);
        }
    }

    /**
     * Sets the popup width in pixels (capped by {@link #maxSize}); the content's width otherwise.
     */
    public void setWidth(int width) {
        _width = width;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        _onDismissListener = listener;
    }

    public boolean isShowing() {
        return _popupWindow.isShowing();
    }

    public void dismiss() {
        if (_popupWindow.isShowing()) {
            _popupWindow.dismiss();
        }
    }

    /**
     * Shows the popup next to the anchor, its arrow pointing at the anchor's center.
     */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Screen coordinates, matching showAtLocation with NO_GRAVITY.
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Measure with the top arrow only; both arrows have the same height.
        _arrowTop.setVisibility(View.VISIBLE);
        _arrowBottom.setVisibility(View.GONE);
        // At least 1, so the width spec stays positive even if maxSize is 0 or less.
        int maxWidth = Math.max(1, Math.min(maxSize, screenWidth));
        // Without a width set the frame wraps its content: as a MATCH_PARENT child of the
        // wrap_content root it would only get the arrow's width.
        _contentFrame.getLayoutParams().width = _width > 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        int widthSpec = _width > 0
                ? View.MeasureSpec.makeMeasureSpec(Math.min(_width, maxWidth), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        // Height is capped by the screen here and by the chosen side's space below.
        _rootView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        int popupWidth = _rootView.getMeasuredWidth();
        int popupHeight = _rootView.getMeasuredHeight();

        int spaceBelow = screenHeight - anchorRect.bottom;
        int spaceAbove = anchorRect.top;
        // Below when it fits; otherwise on the roomier side, with ties going below. A 400 px popup
        // with 300 below and 500 above goes above.
        boolean below = popupHeight <= spaceBelow || spaceBelow >= spaceAbove;
        ImageView arrow = below ? _arrowTop : _arrowBottom;
        _arrowTop.setVisibility(below ? View.VISIBLE : View.GONE);
        _arrowBottom.setVisibility(below ? View.GONE : View.VISIBLE);
        // The window may end up shorter than the measured height.
        popupHeight = Math.min(popupHeight, below ? spaceBelow : spaceAbove);

        // Centered on the anchor, then kept on screen. An anchor center of 50 with a 300 px width
        // on a 1080 px screen gives x = 0.
        int x = Math.max(0, Math.min(anchorRect.centerX() - popupWidth / 2, screenWidth - popupWidth));
        int y = below ? anchorRect.bottom : anchorRect.top - popupHeight;

        // Measured while visible; the bottom arrow has the same size.
        int arrowWidth = _arrowTop.getMeasuredWidth();
        LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        // Puts the arrow under the anchor's center, inside the popup. With x = 0, center 50 and a
        // 40 px arrow, the margin is 30.
        arrowParams.leftMargin = Math.max(0, Math.min(anchorRect.centerX() - x - arrowWidth / 2, popupWidth - arrowWidth));
        arrow.setLayoutParams(arrowParams);

        // The size is set before showing, so showAtLocation uses it.
        _popupWindow.setWidth(popupWidth);
        _popupWindow.setHeight(popupHeight);
        // Calling show while open moves and resizes the same window.
        if (_popupWindow.isShowing()) {
            _popupWindow.update(x, y, popupWidth, popupHeight);
        } else {
            _popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }

        // Grows out of the arrow's tip.
        float pivotX = arrowParams.leftMargin + arrowWidth / 2f;
        AnimationSet appear = new AnimationSet(true);
        // Pivot Y is the top edge when below (arrow on top), else the bottom edge.
        appear.addAnimation(new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, below ? 0 : popupHeight));
        appear.addAnimation(new AlphaAnimation(0f, 1f));
        appear.setDuration(APPEAR_DURATION);
        _rootView.startAnimation(appear);
        // Only the latest show's appear callback fires.
        _rootView.removeCallbacks(_appearEnd);
        _rootView.postDelayed(_appearEnd, APPEAR_DURATION);
    }

    /**
     * Called once the popup has appeared; subclasses may override (and call super).
     */
    @Override
    public void onFinishedAppear(View sender) {
    }

    /**
     * Called once the popup is dismissed.
     */
    @Override
    public void onFinishedDisappear(View sender) {
    }
}
