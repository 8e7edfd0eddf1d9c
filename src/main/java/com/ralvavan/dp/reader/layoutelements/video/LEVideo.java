/*
 * Plays the description's media file in a VideoView on the page, with a TextView for the loading
 * and error text and an optional MediaControllerView. Preload resolves the playable path, and load
 * builds the views. The VideoView's prepared callback records the picture size and hands over to
 * the base player class through onPlayerPrepared; the completion and error callbacks reset
 * playback state. Play, pause and reset share _isPlaying with the base class's _isPrepared,
 * _playWhenPrepared and _pendingSeek, so a play request made before preparation is deferred. Full
 * screen pauses here and passes the description, position and play state to another activity.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementPlayer;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.utils.media.MediaControllerView;

/**
 * A video played in the page by a {@link VideoView}, with a {@link MediaControllerView} bar shown
 * by a tap (when the description shows controls). Full screen (its button or action 803) opens
 * {@link LEVideoFullScreenActivity} for result {@link #REQUEST_FULL_SCREEN}; the reader view turns
 * the result into a media "go to" action that brings playback back here.
 */
public class LEVideo extends LayoutElementPlayer<LEVideoDescription> {

    private static final String LOG_TAG = "LEVideo";

    /** Request code of the full-screen activity (handled by ReaderView). */
    public static final int REQUEST_FULL_SCREEN = 5113;

    /** Time the control bar stays up while playing. */
    private static final int CONTROLLER_TIMEOUT = 3000;

    private VideoView _videoView;
    private TextView _messageView;
    /**
     * Tracked here rather than asked from the VideoView: set on start, cleared on pause, reset,
     * completion and release.
     */
    private boolean _isPlaying;
    /**
     * Set in the prepared callback and kept after the view is released.
     */
    private int _videoWidth;
    private int _videoHeight;

    private final LayoutElementEventWellListener<LEVideo> _eventWellListener = new LayoutElementEventWellListener<LEVideo>(this) {

        @Override
        public boolean isHandledScroll(GestureType type, GestureDirection direction) {
            // The video never claims scrolls, so swipes starting on it still move the page.
            return false;
        }

        /**
         * A tap on the video shows or hides the control bar.
         */
        @Override
        public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point startLocation) {
            // Only confirmed single taps are taken, and only if the base class's check also
            // accepts them.
            if (type != GestureType.SingleTapUpConfirmed || !super.beginGesture(type, direction, startLocation)) {
                return false;
            }
            toggleController();
            return true;
        }
    };

    public LEVideo(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onPreload() {
        setLoadContentState(Status.LoadState.Loading);
        // May be null, in which case onLoad shows the error without making a VideoView.
        _playPath = LESound.getPlayablePath(_layoutElementDescription);
    }

    @Override
    public void onLoad() {
        // The message view is made once and kept across unloads; only onDestroy removes it.
        if (_messageView == null) {
            _messageView = new TextView(getContext());
            _messageView.setTextColor(Color.WHITE);
            _messageView.setGravity(Gravity.CENTER);
            addView(_messageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
        // Marked loaded even on error, so loading does not stay pending.
        if (_playPath == null) {
            showError();
            setLoadContentState(Status.LoadState.Loaded);
            return;
        }
        if (_videoView == null) {
            createVideoView();
        }
        if (_controller == null && _layoutElementDescription.isControlsShowed()) {
            _controller = new MediaControllerView(getContext());
            _controller.setMediaPlayer(this);
            _controller.setCaption(_layoutElementDescription.getCaption());
            // The full-screen button needs an Activity context, the same condition startFullscreen
            // checks.
            _controller.setFullScreenEnabled(_layoutElementDescription.isFullScreenAllowed() && getContext() instanceof Activity);
            addView(_controller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        if (_controller != null) {
            // Keeps the bar above the message view and the video view.
            _controller.bringToFront();
            _controller.show();
        }
    }

    private void createVideoView() {
        // A new view is not prepared yet, so play requests are deferred until onPrepared.
        _isPrepared = false;
        // Clears the error icon that showError may have set.
        _messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        _messageView.setText(R.string.afdpreaderengine_levideo_loading);
        _messageView.setVisibility(View.VISIBLE);

        _videoView = new VideoView(getContext());
        _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                _videoWidth = mp.getVideoWidth();
                _videoHeight = mp.getVideoHeight();
                mp.setLooping(_layoutElementDescription.isLoop());
                _messageView.setVisibility(View.GONE);
                onPlayerPrepared();
            }
        });
        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                _isPlaying = false;
                performStopped();
                performCompleted();
                // No earlier position is kept after playback reaches the end.
                _pendingSeek = 0;
                if (_controller != null) {
                    _controller.show();
                }
            }
        });
        _videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(LOG_TAG, "Player error " + what + "/" + extra + " on " + _playPath);
                // Releasing also records the position reached if it was playing; the error text
                // then replaces the video.
                releaseVideoView();
                showError();
                setLoadContentState(Status.LoadState.Loaded);
                // Handled: no system dialog.
                return true;
            }
        });
        // Index 0 puts the video under the message view and the control bar.
        addView(_videoView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        _videoView.setVideoPath(_playPath);
    }

    private void showError() {
        if (_messageView != null) {
            _messageView.setText(R.string.afdpreaderengine_levideo_can_t_read_video_file);
            _messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.afdpreaderengine_video_problem, 0, 0);
            _messageView.setVisibility(View.VISIBLE);
        }
        if (_controller != null) {
            _controller.hide();
        }
    }

    private void releaseVideoView() {
        if (_videoView != null) {
            if (_isPlaying) {
                // Keeps the position reached in _pendingSeek before the view goes away.
                _pendingSeek = _videoView.getCurrentPosition();
                _isPlaying = false;
                performStopped();
            }
            _videoView.stopPlayback();
            removeView(_videoView);
            _videoView = null;
        }
        // Cleared even when there was no view, so a queued play is not carried into the next view.
        _isPrepared = false;
        _playWhenPrepared = false;
    }

    @Override
    public void onUnload() {
        // Pending automatic play is cancelled before the player is released.
        cancelAutoPlay();
        releaseVideoView();
        if (_controller != null) {
            _controller.release();
            removeView(_controller);
            _controller = null;
        }
        setLoadContentState(Status.LoadState.None);
    }

    @Override
    public void onDestroy() {
        // Runs the unload steps, then also drops the message view, which unload keeps.
        onUnload();
        if (_messageView != null) {
            removeView(_messageView);
            _messageView = null;
        }
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWellListener;
    }

    private void toggleController() {
        if (_controller == null || _videoView == null) {
            return;
        }
        // Hides only a showing bar during playback; otherwise shows it, timed while playing and
        // with 0 when not.
        if (_controller.isShowing() && _isPlaying) {
            _controller.hide();
        } else {
            _controller.show(_isPlaying ? CONTROLLER_TIMEOUT : 0);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Media controls
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void startMedia() {
        if (_videoView == null) {
            // A null message view means the element was never loaded; with a path, a view released
            // after an error is built again.
            if (_playPath == null || _messageView == null) {
                return;
            }
            createVideoView();
        }
        if (!_isPrepared) {
            // Played by the base class once the view reports it is prepared.
            _playWhenPrepared = true;
            return;
        }
        if (!_isPlaying) {
            _videoView.start();
            _isPlaying = true;
            performStarted();
        }
        if (_controller != null) {
            _controller.show(CONTROLLER_TIMEOUT);
        }
    }

    @Override
    public void pauseMedia() {
        // Also cancels a play request deferred until preparation.
        _playWhenPrepared = false;
        if (_videoView != null && _isPlaying) {
            _videoView.pause();
            _isPlaying = false;
            performPaused();
        }
        if (_controller != null && _videoView != null) {
            _controller.show();
        }
    }

    @Override
    public void resetMedia() {
        _playWhenPrepared = false;
        _pendingSeek = 0;
        // Rewinds only a prepared view, and reports stopped even if it was already paused.
        if (_videoView != null && _isPrepared) {
            if (_isPlaying) {
                _videoView.pause();
                _isPlaying = false;
            }
            _videoView.seekTo(0);
            performStopped();
        }
        if (_controller != null && _videoView != null) {
            _controller.show();
        }
    }

    @Override
    protected boolean isPlayerReady() {
        return _videoView != null && _isPrepared;
    }

    /**
     * Uses _videoView directly, so it is valid only while isPlayerReady is true; the same holds
     * for the position and duration getters.
     */
    @Override
    protected void seekPlayer(int position) {
        _videoView.seekTo(position);
    }

    @Override
    protected int getPlayerPosition() {
        return _videoView.getCurrentPosition();
    }

    @Override
    protected int getPlayerDuration() {
        return _videoView.getDuration();
    }

    @Override
    public boolean isMediaPlaying() {
        return _isPlaying;
    }

    @Override
    public void onMediaControllerFullScreen() {
        startFullscreen();
    }

    /**
     * @return the width of the video picture (0 until the video is prepared).
     */
    public int getReelVideoWidth() {
        return _videoWidth;
    }

    public int getReelVideoHeight() {
        return _videoHeight;
    }

    /**
     * Pauses here and plays on in {@link LEVideoFullScreenActivity} (action 803 and the bar's
     * button).
     */
    @Override
    public void startFullscreen() {
        // Needs an Activity to start the other activity for a result, and a path to play.
        if (!(getContext() instanceof Activity) || _playPath == null) {
            return;
        }
        // Reads the play state and position before pauseMedia, which clears _isPlaying and
        // _playWhenPrepared; a deferred play counts as playing.
        boolean playing = _isPlaying || _playWhenPrepared;
        int position = getMediaCurrentPosition();
        pauseMedia();
        Intent intent = new Intent(getContext(), LEVideoFullScreenActivity.class);
        intent.putExtra(LEVideoFullScreenActivity.EXTRA_DESCRIPTION, _layoutElementDescription);
        intent.putExtra(LEVideoFullScreenActivity.EXTRA_POSITION, position);
        intent.putExtra(LEVideoFullScreenActivity.EXTRA_IS_PLAYING, playing);
        ((Activity) getContext()).startActivityForResult(intent, REQUEST_FULL_SCREEN);
    }
}
