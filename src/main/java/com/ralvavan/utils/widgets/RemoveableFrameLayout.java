package com.ralvavan.utils.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ralvavan.utils.DisplayStateType;

/**
 * A frame that fades in when attached and fades out before leaving its parent.
 * States: REMOVED while detached, ADDING then ADDED once attached, REMOVING then REMOVED after
 * {@link #removeFromParentView()}.
 */
public class RemoveableFrameLayout extends FrameLayout {

    /**
     * Shared setup with RemoveableLinearLayout; the animator acts on this view only.
     */
    private final DisplayAnimator _displayAnimator = new DisplayAnimator(this);

    public RemoveableFrameLayout(Context context) {
        super(context);
    }

    public DisplayStateType getDisplayStateType() {
        return _displayAnimator.getState();
    }

    /**
     * Overrides the state without animating, e.g. to reset a REMOVING state left over.
     */
    public void setDisplayStateType(DisplayStateType displayStateType) {
        // Posted callbacks and a running fade are kept, so a pending fallback acts on the state
        // set here.
        _displayAnimator.setState(displayStateType);
    }

    /**
     * Fades out, then removes the view from its parent.
     */
    public void removeFromParentView() {
        _displayAnimator.disappear();
    }

    /**
     * Plays the appear animation again on an attached view.
     */
    public void displayWithAnimation() {
        // Does nothing while detached. Called while REMOVING, it cancels the removal and fades
        // back in.
        _displayAnimator.appear();
    }

    /**
     * Removes the view from its parent at once, whatever its state.
     */
    public void forceHide() {
        // Drops pending callbacks and any fade; no end listener is called.
        _displayAnimator.hideNow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window token now exists, so appear() starts the fade instead of returning early.
        _displayAnimator.appear();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before super, while the view still holds its window's handler, so the posted
        // runnables are taken off it.
        _displayAnimator.onDetached();
        super.onDetachedFromWindow();
    }

    /**
     * The display state machine shared by the removeable layouts.
     */
    static class DisplayAnimator {

        /**
         * Milliseconds. The fallback fires at DURATION + 100 = 400 ms.
         */
        private static final long DURATION = 300;

        private final View _view;
        /**
         * Stays REMOVED until the first attach starts a fade.
         */
        private DisplayStateType _state = DisplayStateType.REMOVED;
        private OnAnimationEndListener _onAnimationEndListener;

        private final Runnable _notifyAppear = new Runnable() {
            @Override
            public void run() {
                if (_onAnimationEndListener != null) {
                    _onAnimationEndListener.onFinishedAppear(_view);
                }
            }
        };

        /**
         * Ends the current transition. Posted after the duration, and from the end of a disappear
         * animation, whichever comes first, so the state moves on even when the view is not drawn.
         */
        private final Runnable _endTransition = new Runnable() {
            @Override
            public void run() {
                // Fallback for an appear whose animation never ended, e.g. when the view was not
                // drawn. This already runs on the UI thread, so the listener is called directly.
                if (_state == DisplayStateType.ADDING) {
                    _state = DisplayStateType.ADDED;
                    _notifyAppear.run();
                } else if (_state == DisplayStateType.REMOVING) {
                    // Sets REMOVED, so a second run of this runnable does nothing.
                    removeFromParent();
                    if (_onAnimationEndListener != null) {
                        _onAnimationEndListener.onFinishedDisappear(_view);
                    }
                }
            }
        };

        DisplayAnimator(View view) {
            _view = view;
        }

        DisplayStateType getState() {
            return _state;
        }

        void setState(DisplayStateType state) {
            _state = state;
        }

        void setOnAnimationEndListener(OnAnimationEndListener listener) {
            _onAnimationEndListener = listener;
        }

        void appear() {
            // Without a parent or window there is nothing to animate; the state is left as it is.
            if (_view.getParent() == null || _view.getWindowToken() == null) {
                return;
            }
            startTransition(DisplayStateType.ADDING, new AlphaAnimation(0f, 1f));
        }

        void disappear() {
            if (_view.getParent() == null) {
                _state = DisplayStateType.REMOVED;
                return;
            }
            // A second call keeps the fade already running instead of restarting it.
            if (_state == DisplayStateType.REMOVING) {
                return;
            }
            if (_view.getWindowToken() == null) {
                // Not on screen: nothing to animate, and posted callbacks would wait for an attach.
                hideNow();
                return;
            }
            Animation animation = new AlphaAnimation(1f, 0f);
            // Stays faded out until the view leaves its parent.
            animation.setFillAfter(true);
            startTransition(DisplayStateType.REMOVING, animation);
        }

        /**
         * Unlike the faded removal, no listener hears this.
         */
        void hideNow() {
            removeCallbacks();
            _state = DisplayStateType.REMOVED;
            _view.clearAnimation();
            removeFromParent();
        }

        void onDetached() {
            removeCallbacks();
            // Set before clearAnimation, whose end callback must not post a transition.
            _state = DisplayStateType.REMOVED;
            _view.clearAnimation();
        }

        private void removeCallbacks() {
            _view.removeCallbacks(_endTransition);
            _view.removeCallbacks(_notifyAppear);
        }

        private void startTransition(final DisplayStateType state, Animation animation) {
            // Clears the previous transition's fallback first. Otherwise an appear's fallback due
            // at 400 ms would end a disappear started at 350 ms after only 50 ms.
            removeCallbacks();
            _state = state;
            animation.setDuration(DURATION);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Called while drawing (or on cancel), so listeners and the removal from the
                    // parent are posted. ADDED is set at once: callers read getAnimation() while
                    // ADDING, and the view drops the animation right after this.
                    if (_state != state) {
                        // The state moved on since this animation started, e.g. a cancelled appear
                        // after disappear() or onDetached().
                        return;
                    }
                    if (state == DisplayStateType.ADDING) {
                        _state = DisplayStateType.ADDED;
                        // Drops the fallback and any earlier notice, so onFinishedAppear is posted
                        // once.
                        removeCallbacks();
                        _view.post(_notifyAppear);
                    } else {
                        // The state stays REMOVING until this runs; the still-posted fallback then
                        // finds REMOVED.
                        _view.post(_endTransition);
                    }
                }
            });
            _view.startAnimation(animation);
            // Runs even if the animation is never drawn.
            _view.postDelayed(_endTransition, DURATION + 100);
        }

        private void removeFromParent() {
            // Without its (filled-after) animation the view leaves the window at once, so its
            // children are detached now rather than at the parent's next draw.
            _view.clearAnimation();
            if (_view.getParent() instanceof ViewGroup) {
                ((ViewGroup) _view.getParent()).removeView(_view);
            }
            // Set last, so the state is REMOVED whether or not the removal ran onDetached.
            _state = DisplayStateType.REMOVED;
        }
    }
}
