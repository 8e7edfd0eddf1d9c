package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.visitor.LESubLayoutVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementMediaVisitor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.LayoutElementStatus;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Base of every element shown on a page. The element is a child of its {@link LayoutContainer},
 * positioned with the margins of its FrameLayout.LayoutParams inside the container's padding.
 * <p>
 * Geometry: the description's relative frame (0..1 of the page) times the page size, the
 * layout scale (page units to pixels at zoom 1, the container's screen-fit scale) and the zoom
 * scale gives {@link #_bounds}, in the container's content coordinates.
 * <p>
 * Lifecycle (driven by LayoutContainer): {@link #preload()} on a worker thread, then on the main
 * thread {@link #load()}, {@link #start()}, {@link #pause()}, {@link #unload()},
 * {@link #destroy()}.
 */
public abstract class LayoutElement<T extends LayoutElementDescription> extends FrameLayout implements Animation.AnimationListener {

    /**
     * Content is built by the subclasses; this base keeps geometry, group state, actions and
     * fades.
     */
    private static final String LOG_TAG = "LayoutElement";

    /** Duration of the fade of {@link #setVisibilityWithAnimation(int)}. */
    private static final int DEFAULT_VISIBILITY_DURATION = 300;

    /** Duration of one rotation step of {@link #setRotationWithAnimation(float, float)}. */
    private static final int ROTATION_STEP_DURATION = 16;

    /**
     * Set through an unchecked cast, so a description of the wrong type fails only where a
     * subclass uses it.
     */
    protected T _layoutElementDescription;

    /** Frame in the parent container's content coordinates, in pixels. */
    protected Constants.Rect _bounds = new Constants.Rect();

    /** Handler of the main thread. */
    protected Handler _handler = new Handler(Looper.getMainLooper());

    /** Zoom scale of the parent container. */
    protected double _scale = 1.0;

    /** Page units to pixels at zoom 1 (the container's screen-fit scale). */
    protected double _layoutScale = 1.0;

    /** Part of the parent content that is visible, in content coordinates (live object). */
    protected Constants.Rect _currentVisibleRect;

    /** Bounds of the parent's parent (the viewport), (live object). */
    protected Constants.Rect _currentParentRect;

    protected LayoutContainer _layoutContainerParent;

    /**
     * When null, the nearest enclosing element's listener is used instead.
     */
    private AveActionListener _onActionListener;

    /** Visibility the element has or is animating to (the "hide element" state). */
    private boolean _isDPVisible = true;

    private boolean _isBlockGesture = false;

    /**
     * Not range-checked here; previousContentIndex from 0 asks for -1, so overriding subclasses
     * must clamp.
     */
    private int _contentIndex = 0;

    private Animation _visibilityAnimation;
    /**
     * Target of the running fade, applied at once if the fade is stopped early.
     */
    private int _visibilityTarget = VISIBLE;

    public LayoutElement(Context context) {
        super(context);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Lifecycle implemented by the elements
    // /////////////////////////////////////////////////////////////////////////

    /** Prepares the content; runs on a worker thread. */
    public abstract void onPreload();

    public abstract void onLoad();

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onUnload();

    public abstract void onDestroy();

    /**
     * @return the touch receiver of the element, or null when it takes no gesture.
     */
    public abstract LayoutElementEventWellListener<?> getEventWellListener();

    // /////////////////////////////////////////////////////////////////////////
    // Lifecycle called by the container
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Runs {@link #onPreload()} on the calling thread (the container's loader thread).
     */
    public void preload() {
        // Without a description onPreload never runs, yet load still calls onLoad.
        if (_layoutElementDescription == null) {
            Log.w(LOG_TAG, "preload without description: " + getClass().getSimpleName());
            return;
        }
        onPreload();
    }

    /**
     * Restores the group state kept by {@link LEPersistance}, then runs {@link #onLoad()}.
     */
    public void load() {
        if (_layoutElementDescription != null) {
            // On the main thread the stored visibility and index are applied before onLoad;
            // elsewhere they are posted and land later.
            onRestoreLEState();
        }
        onLoad();
    }

    public void start() {
        onStart();
    }

    public void pause() {
        onPause();
    }

    public void unload() {
        // Loading is cancelled before onUnload so no content arrives after the element is
        // unloaded.
        cancelLoading();
        onUnload();
    }

    public void destroy() {
        // The fade is ended first so the view settles on its target visibility before onDestroy.
        cancelLoading();
        stopVisibilityAnimation();
        onDestroy();
        // Drops every pending post of this element (bounds, visibility, status), which would
        // otherwise run on a destroyed view.
        _handler.removeCallbacksAndMessages(null);
        _layoutContainerParent = null;
    }

    /** Stops the background loading of the content; called on unload and destroy. */
    public void cancelLoading() {
    }

    /** The activity went to the background. */
    public void onActivityPause() {
    }

    /** The activity came back. */
    public void onActivityResume() {
    }

    /**
     * Applies the state shared by the element's groups: hidden or shown, and the content index.
     * May run on a worker thread (AbsLEPDF calls it from onPreload); view changes go to the main
     * thread.
     */
    protected void onRestoreLEState() {
        if (_layoutElementDescription == null) {
            return;
        }
        List<String> groups = _layoutElementDescription.getGroupsIDs();
        if (groups == null || groups.isEmpty()) {
            return;
        }
        LEPersistance persistance = LEPersistance.getInstance(getContext());
        // The current state is the default, so a group without a stored value changes nothing; -1
        // stands for no stored index.
        final boolean hidden = persistance.getGroupIDEntry(groups, "hidden", !_isDPVisible);
        final int index = persistance.getGroupIDEntry(groups, "change_content_index", -1);
        // Set before posting so getDPVisibility is right at once, even on a worker thread.
        _isDPVisible = !hidden;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Ending the fade first keeps its end callback from overriding the restored
                // visibility.
                stopVisibilityAnimation();
                setVisibility(hidden ? INVISIBLE : VISIBLE);
                // An unchanged index is skipped so the same content is not reloaded.
                if (index >= 0 && index != getContentIndex()) {
                    changeContentIndex(index);
                }
            }
        });
    }

    /**
     * @return the bytes the content holds in memory (reported in the description status).
     */
    protected long onComputeMemorySize() {
        return 0;
    }

    /**
     * Sets the state of the description's status (any thread; the change is made on the main
     * thread, where its listeners update views). On Loaded the memory size is computed and
     * published too.
     */
    public void setLoadContentState(final Status.LoadState state) {
        if (_layoutElementDescription == null) {
            return;
        }
        // The status is taken now, so a later description change does not redirect this update.
        final LayoutElementStatus status = _layoutElementDescription.getStatus();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (state == Status.LoadState.Loaded) {
                    long memory = 0;
                    try {
                        // A failing size computation is logged and reported as 0; the state is
                        // still set.
                        memory = onComputeMemorySize();
                    } catch (RuntimeException e) {
                        Log.w(LOG_TAG, "memory size of " + getClass().getSimpleName() + ": " + e);
                    }
                    status.setMemorySize(memory);
                } else if (state == Status.LoadState.None) {
                    // Other states keep the previous memory size.
                    status.setMemorySize(0);
                }
                // Set after the memory size so listeners reacting to Loaded read the new size.
                status.setState(state);
            }
        });
    }

    // /////////////////////////////////////////////////////////////////////////
    // Description and parent
    // /////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        _layoutElementDescription = (T) layoutElementDescription;
        // Color 0 (transparent) counts as no color: the background is left untouched, and an
        // earlier color is not cleared.
        if (layoutElementDescription != null && layoutElementDescription.getBackgroundColor() != 0) {
            final int color = layoutElementDescription.getBackgroundColor();
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    setBackgroundColor(color);
                }
            });
        }
    }

    public T getLayoutElementDescription() {
        return _layoutElementDescription;
    }

    public void setLayoutContainerParent(LayoutContainer layoutContainer) {
        _layoutContainerParent = layoutContainer;
    }

    /**
     * Sets the bounds of an element that has no description, from a frame relative to a parent
     * of the given size.
     */
    public void initWithoutDescription(Constants.Rect relativeFrame, Constants.Size parentSize) {
        if (relativeFrame == null || parentSize == null) {
            return;
        }
        // Example: frame (0.1, 0.2, 0.5, 0.25) in an 800x600 parent gives (80, 120, 400, 150).
        _bounds.set(new Constants.Rect(relativeFrame.origin.x * parentSize.width, relativeFrame.origin.y * parentSize.height,
                relativeFrame.size.width * parentSize.width, relativeFrame.size.height * parentSize.height));
        updateBounds();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Geometry
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Takes the scales of the parent container and computes the bounds from the description
     * (any thread; the layout params are applied on the main thread).
     */
    public void initBounds() {
        if (_layoutContainerParent != null) {
            _scale = _layoutContainerParent.getScale();
            double fitScale = _layoutContainerParent.getScreenFitScale();
            // Also catches NaN. The origin keeps its old value; only the size goes to 0.
            if (!(fitScale > 0)) {
                // The container is not measured yet: no size until its next initBounds.
                _bounds.size.width = 0;
                _bounds.size.height = 0;
                updateBounds();
                return;
            }
            // Without a parent the previous scales stay, and computeBoundsFromDescription returns
            // early, leaving the bounds unchanged.
            _layoutScale = fitScale;
        }
        computeBoundsFromDescription();
        updateBounds();
    }

    /**
     * Applies {@link #_bounds} to the layout params (size and top-left margins).
     */
    public void updateBounds() {
        // Without a parent and with empty bounds, the current layout params are left as they are.
        if (_layoutContainerParent == null && _bounds.isEmpty()) {
            return;
        }
        // One shared runnable reads _bounds when it runs, so several updates posted before it all
        // apply the latest bounds.
        runOnMainThread(_applyBoundsRunnable);
    }

    private Runnable _applyBoundsRunnable = new Runnable() {
        @Override
        public void run() {
            ViewGroup.LayoutParams current = getLayoutParams();
            FrameLayout.LayoutParams params;
            // Existing FrameLayout params are reused to keep their other fields; any other kind is
            // replaced.
            if (current instanceof FrameLayout.LayoutParams) {
                params = (FrameLayout.LayoutParams) current;
            } else {
                params = new FrameLayout.LayoutParams(0, 0);
            }
            // Rounded, not truncated: 99.5 px becomes 100.
            params.width = (int) Math.round(_bounds.size.width);
            params.height = (int) Math.round(_bounds.size.height);
            // With top-left gravity only the left and top margins place the element.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins((int) Math.round(_bounds.origin.x), (int) Math.round(_bounds.origin.y), 0, 0);
            setLayoutParams(params);
        }
    };

    private void computeBoundsFromDescription() {
        // Without a page model the bounds keep their previous values.
        if (_layoutElementDescription == null || _layoutContainerParent == null || _layoutContainerParent.getPageModel() == null) {
            return;
        }
        Constants.Rect frame = _layoutElementDescription.getRelativeFrame();
        Constants.Size pageSize = _layoutContainerParent.getPageModelSize();
        if (frame == null || pageSize == null) {
            return;
        }
        // Example: x 0.25 on a 600-unit page, layout scale 1.5 and zoom 2 gives 0.25 * 600 * 3 =
        // 450 px.
        double factor = _scale * _layoutScale;
        _bounds.origin.x = frame.origin.x * pageSize.width * factor;
        _bounds.origin.y = frame.origin.y * pageSize.height * factor;
        _bounds.size.width = frame.size.width * pageSize.width * factor;
        _bounds.size.height = frame.size.height * pageSize.height * factor;
    }

    /**
     * The parent zoomed by this factor (relative to its previous scale).
     */
    public void setFactorScale(double factorScale) {
        // Factors accumulate: 2 then 1.5 gives 3.
        _scale *= factorScale;
        if (_layoutContainerParent != null && _layoutElementDescription != null && _layoutElementDescription.getRelativeFrame() != null) {
            // Recomputed from the description when possible, so repeated zooms do not pile up
            // error; otherwise the bounds scale in place, e.g. x 100 at factor 1.5 becomes 150.
            computeBoundsFromDescription();
        } else {
            _bounds.origin.x *= factorScale;
            _bounds.origin.y *= factorScale;
            _bounds.size.width *= factorScale;
            _bounds.size.height *= factorScale;
        }
        updateBounds();
    }

    /**
     * @return the live bounds (callers may write into them, then call {@link #updateBounds()}).
     */
    public Constants.Rect getBounds() {
        return _bounds;
    }

    public void setBounds(Constants.Rect bounds) {
        // Copied into the live bounds; the caller's rect is not kept.
        _bounds.set(bounds);
        updateBounds();
    }

    public double getScale() {
        return _scale;
    }

    /**
     * @return the element's rectangle in screen coordinates.
     */
    public Constants.Rect getRectInScreenPhone() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Before the first layout the size is 0, so the bounds size is used instead.
        double width = getWidth() > 0 ? getWidth() : _bounds.size.width;
        double height = getHeight() > 0 ? getHeight() : _bounds.size.height;
        return new Constants.Rect(location[0], location[1], width, height);
    }

    /**
     * @param visibleRect the visible part of the parent content, in content coordinates
     * @param parentRect the bounds of the parent's viewport
     */
    public void onParentVisibleRectChange(Constants.Rect visibleRect, Constants.Rect parentRect) {
        // Kept by reference; the container may update these objects in place.
        _currentVisibleRect = visibleRect;
        _currentParentRect = parentRect;
    }

    /**
     * The parent page is being scrolled by the pager (parallax). The model holds no parallax
     * settings, so the base element does not move.
     */
    public void onParentScrollPositionChanged(int dx, int dy, int centerX, int centerY, int parentSize, boolean isNext) {
    }

    // /////////////////////////////////////////////////////////////////////////
    // Actions
    // /////////////////////////////////////////////////////////////////////////

    public void setOnActionListener(AveActionListener listener) {
        _onActionListener = listener;
    }

    public void performOnAveAction(AveActionDescription aveAction) {
        // Looked up on every call, so a listener set later, or a new parent, takes effect.
        AveActionListener listener = findActionListener();
        if (listener != null) {
            listener.onAveActionHappened(this, aveAction);
        } else {
            Log.w(LOG_TAG, "No action listener for " + getClass().getSimpleName());
        }
    }

    public void performOnAveActions(List<AveActionDescription> aveActions) {
        AveActionListener listener = findActionListener();
        if (listener != null) {
            listener.onAveActionsHappened(this, aveActions);
        } else {
            Log.w(LOG_TAG, "No action listener for " + getClass().getSimpleName());
        }
    }

    /**
     * The element's own listener, else the one of the closest enclosing element (elements inside
     * a sub-layout, a physics scene or a popup).
     */
    private AveActionListener findActionListener() {
        if (_onActionListener != null) {
            return _onActionListener;
        }
        ViewParent parent = getParent();
        while (parent != null) {
            // Views that are not elements are walked past; the first enclosing element with a
            // listener wins.
            if (parent instanceof LayoutElement && ((LayoutElement<?>) parent)._onActionListener != null) {
                return ((LayoutElement<?>) parent)._onActionListener;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /** Action 803; elements without a full-screen mode ignore it. */
    public void startFullscreen() {
    }

    // /////////////////////////////////////////////////////////////////////////
    // Content index (image collections, sub-layouts)
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Shows the content at that index; elements with several contents override it (and call
     * super to keep the index).
     */
    public void changeContentIndex(int index) {
        // No range check; see _contentIndex.
        _contentIndex = index;
    }

    public int getContentIndex() {
        return _contentIndex;
    }

    public void previousContentIndex() {
        changeContentIndex(getContentIndex() - 1);
    }

    public void nextContentIndex() {
        changeContentIndex(getContentIndex() + 1);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Visibility, gestures, animations
    // /////////////////////////////////////////////////////////////////////////

    public void setVisibilityWithAnimation(int visibility) {
        setVisibilityWithAnimation(visibility, DEFAULT_VISIBILITY_DURATION);
    }

    /**
     * Fades to the visibility (immediate when the duration is 0 or the element is not on
     * screen). Any thread.
     */
    public void setVisibilityWithAnimation(final int visibility, final int durationMs) {
        // Set at once so getDPVisibility shows the request before the fade runs.
        _isDPVisible = visibility == VISIBLE;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A running fade is settled first, so the comparison below sees its final
                // visibility.
                stopVisibilityAnimation();
                if (getVisibility() == visibility) {
                    return;
                }
                // A view animation only advances while drawn, so off screen its end callback could
                // come late or never; the visibility is set directly.
                if (durationMs <= 0 || !(getParent() instanceof View) || !((View) getParent()).isShown()) {
                    setVisibility(visibility);
                    return;
                }
                final boolean show = visibility == VISIBLE;
                final Animation animation = new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0f);
                animation.setDuration(durationMs);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        // The identity check keeps a fade that was stopped or replaced from
                        // applying its visibility when its end callback arrives later.
                        if (_visibilityAnimation == animation) {
                            _visibilityAnimation = null;
                            setVisibility(visibility);
                        }
                    }
                });
                _visibilityAnimation = animation;
                _visibilityTarget = visibility;
                if (show) {
                    // Made visible first so the fade-in shows; a fade-out stays VISIBLE until it
                    // ends.
                    setVisibility(VISIBLE);
                }
                startAnimation(animation);
            }
        });
    }

    /**
     * Ends a running visibility fade at once, with its final visibility. Main thread.
     */
    public void stopVisibilityAnimation() {
        Animation animation = _visibilityAnimation;
        if (animation != null) {
            // Cleared before cancel() so the cancelled fade's end callback does nothing.
            _visibilityAnimation = null;
            animation.cancel();
            clearAnimation();
            setVisibility(_visibilityTarget);
        }
    }

    /**
     * @return true when the element is, or is fading to, visible (its "hidden" state, not the
     *         view's current visibility).
     */
    public boolean getDPVisibility() {
        return _isDPVisible;
    }

    public void setBlockGesture(boolean blockGesture) {
        _isBlockGesture = blockGesture;
    }

    public boolean isBlockGesture() {
        return _isBlockGesture;
    }

    /**
     * Rotates the element about its center from one angle to another (degrees), keeping the end
     * angle. Any thread.
     */
    public void setRotationWithAnimation(final float fromDegrees, final float toDegrees) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The pivot is the element's center.
                RotateAnimation rotation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                // Each call is one short step; callers move from one angle to the next in steps.
                rotation.setDuration(ROTATION_STEP_DURATION);
                rotation.setInterpolator(new LinearInterpolator());
                // Keeps the end angle after the step; view animations change only the drawing, not
                // the layout or touch area.
                rotation.setFillAfter(true);
                startAnimation(rotation);
            }
        });
    }

    /**
     * No element format carries an animation of the element, so no element is animated from its
     * description and the actions 818/819 change nothing.
     */
    public boolean isAnimatedFromDescription() {
        return false;
    }

    /** Action 818. */
    public void startAnimationFromDescription() {
    }

    /** Action 819. */
    public void stopAnimationFromDescription() {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /** The description's animation started. */
    protected void onLEAnimationStart() {
    }

    /** The description's animation ended. */
    protected void onLEAnimationEnd() {
    }

    // /////////////////////////////////////////////////////////////////////////
    // Visitors
    // /////////////////////////////////////////////////////////////////////////

    /** Media elements call {@code visitor.visit(this)}; the others ignore it. */
    public void accept(LayoutElementMediaVisitor visitor) {
    }

    /** Sub-layout elements call {@code visitor.visit(this)}; the others ignore it. */
    public void accept(LESubLayoutVisitor visitor) {
    }

    // /////////////////////////////////////////////////////////////////////////

    protected void runOnMainThread(Runnable runnable) {
        // On the main thread it runs synchronously; elsewhere it is posted, and destroy drops it
        // if it has not run yet.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            _handler.post(runnable);
        }
    }
}
