/*
 * Shows one layout element in its own activity, centred over a dimmed full-screen background,
 * closed by a tap on the background, the close button or back. setUpWindow reads the description;
 * computeSize fits it to the screen minus a margin; a PopupContentHost owns the element and its
 * life cycle. The element is started either at once or only after the 250 ms scale-and-fade
 * opening animation ends. The base activity forwards pause, resume, results and destroy to the
 * host.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.Pixels;

/**
 * Popup activity (action 805 with popup type 1, and videos): the element of
 * "EXTRA_LAYOUT_ELEMENT_CONTENT" centred over a dimmed background, at its page size (frame times
 * "EXTRA_INITIAL_SCALE") or, with "EXTRA_FORCE_FULL_SCREEN", enlarged to the screen. With
 * "EXTRA_ADD_LE_AFTER_ANIM" the element is added once the opening animation ends (a video surface
 * does not animate). A tap outside the element, its close button or back closes it.
 */
public class LEPopupActivity extends PopupHostActivity {

    public static final String EXTRA_FORCE_FULL_SCREEN = "EXTRA_FORCE_FULL_SCREEN";
    public static final String EXTRA_ADD_LE_AFTER_ANIM = "EXTRA_ADD_LE_AFTER_ANIM";
    public static final String EXTRA_LAYOUT_ELEMENT_CONTENT = "EXTRA_LAYOUT_ELEMENT_CONTENT";
    public static final String EXTRA_INITIAL_SCALE = "EXTRA_INITIAL_SCALE";

    private static final int APPEAR_DURATION = 250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutElementDescription content = setUpWindow(EXTRA_LAYOUT_ELEMENT_CONTENT);
        // setUpWindow has already called finish() when the extra is missing, so no view is built
        // for an activity that is closing.
        if (content == null) {
            return;
        }
        boolean forceFullScreen = getIntent().getBooleanExtra(EXTRA_FORCE_FULL_SCREEN, false);
        boolean addAfterAnimation = getIntent().getBooleanExtra(EXTRA_ADD_LE_AFTER_ANIM, false);
        // Turns the frame's page units into pixels. For example, a 300x200 frame with scale 2.0
        // becomes 600x400 before it is fitted to the room.
        double initialScale = getIntent().getDoubleExtra(EXTRA_INITIAL_SCALE, 1.0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xB0000000);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 24 dp on each side, none in full screen. On a 1080 px wide screen at density 3 this is
        // 72 px, which leaves 1080 - 144 = 936 px of room.
        int margin = forceFullScreen ? 0 : Pixels.convertDipsToPixels(this, 24);
        // Upscaling only in full screen. For a 400x300 frame in 936x1600 of room, the ratio is
        // min(2.34, 5.33) = 2.34, so the size stays 400x300, or becomes 936x702 when forced full
        // screen.
        int[] size = PopupContentHost.computeSize(content, initialScale, metrics.widthPixels - 2 * margin,
                metrics.heightPixels - 2 * margin, forceFullScreen);

        _host = new PopupContentHost(this, content);
        _host.setSize(size[0], size[1]);
        final FrameLayout frame = new FrameLayout(this);
        // Touches on the element's frame do not close the popup.
        frame.setClickable(true);
        frame.addView(_host.getView(), new FrameLayout.LayoutParams(size[0], size[1]));

        // The frame wraps the element, so the 40 dp button sits over the element's top right
        // corner.
        addCloseButton(frame, 40);

        root.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setContentView(root);

        AnimationSet appear = new AnimationSet(true);
        // Grows from 80% to full size around the frame's centre (pivot 0.5 of its own size on both
        // axes).
        appear.addAnimation(new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        appear.addAnimation(new AlphaAnimation(0f, 1f));
        appear.setDuration(APPEAR_DURATION);
        if (addAfterAnimation) {
            // Kept hidden and not started during the animation; the listener below shows and
            // starts it.
            _host.getView().setVisibility(View.INVISIBLE);
            appear.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // If the popup was closed during the animation, the element is not started;
                    // the host is released in onDestroy.
                    if (!isFinishing()) {
                        _host.getView().setVisibility(View.VISIBLE);
                        _host.start();
                    }
                }
            });
        } else {
            // Starts now, so the worker preload runs while the animation plays.
            _host.start();
        }
        frame.startAnimation(appear);
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish(): no enter animation for the screen below, and a fade-out for
        // the popup.
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
