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
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.utils.media.MediaControllerView;

/**
 * A video played in the page by a {@link VideoView}, with a {@link MediaControllerView} bar shown
 * by a tap (when the description shows controls). Full screen (its button or action 803) opens
 * {@link LEVideoFullScreenActivity} for result {@link #REQUEST_FULL_SCREEN}; the reader view turns
 * the result into a media "go to" action that brings playback back here.
 */
public class LEVideo extends LayoutElementMedia<LEVideoDescription> implements MediaControllerView.MediaPlayerViewListener {

    private static final String LOG_TAG = "LEVideo";

    /** Request code of the full-screen activity (handled by ReaderView). */
    public static final int REQUEST_FULL_SCREEN = 5113;

    /** Time the control bar stays up while playing. */
    private static final int CONTROLLER_TIMEOUT = 3000;

    private VideoView _videoView;
    private TextView _messageView;
    private MediaControllerView _controller;
    private String _playPath;
    private boolean _isPrepared;
    private boolean _isPlaying;
    private boolean _playWhenPrepared;
    private int _pendingSeek;
    private int _videoWidth;
    private int _videoHeight;

    private final LayoutElementEventWellListener<LEVideo> _eventWellListener = new LayoutElementEventWellListener<LEVideo>(this) {

        @Override
        public boolean isHandledScroll(GestureType type, GestureDirection direction) {
            return false;
        }

        /**
         * A tap on the video shows or hides the control bar.
         */
        @Override
        public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point startLocation) {
            if (type != GestureType.SingleTapUpConfirmed || !super.beginGesture(type, direction, startLocation)) {
                return false;
            }
            toggleController();
            return true;
        }
    };

    private final Runnable _autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAllowedStart()) {
                startMedia();
            }
        }
    };

    public LEVideo(Context context) {
        super(context);
        // Distinct per element: the stats key the playback positions by view id.
        setId(generateViewId());
        setBackgroundColor(Color.BLACK);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onPreload() {
        setLoadContentState(Status.LoadState.Loading);
        _playPath = LESound.getPlayablePath(_layoutElementDescription);
    }

    @Override
    public void onLoad() {
        if (_messageView == null) {
            _messageView = new TextView(getContext());
            _messageView.setTextColor(Color.WHITE);
            _messageView.setGravity(Gravity.CENTER);
            addView(_messageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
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
            _controller.setFullScreenEnabled(_layoutElementDescription.isFullScreenAllowed() && getContext() instanceof Activity);
            addView(_controller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        if (_controller != null) {
            _controller.bringToFront();
            _controller.show();
        }
    }

    private void createVideoView() {
        _isPrepared = false;
        _messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        _messageView.setText(R.string.afdpreaderengine_levideo_loading);
        _messageView.setVisibility(View.VISIBLE);

        _videoView = new VideoView(getContext());
        _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                _isPrepared = true;
                _videoWidth = mp.getVideoWidth();
                _videoHeight = mp.getVideoHeight();
                mp.setLooping(_layoutElementDescription.isLoop());
                _messageView.setVisibility(View.GONE);
                setLoadContentState(Status.LoadState.Loaded);
                if (_pendingSeek > 0) {
                    _videoView.seekTo(_pendingSeek);
                }
                if (_playWhenPrepared) {
                    _playWhenPrepared = false;
                    startMedia();
                } else if (_controller != null) {
                    _controller.refresh();
                }
            }
        });
        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                _isPlaying = false;
                performStopped();
                performCompleted();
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
                releaseVideoView();
                showError();
                setLoadContentState(Status.LoadState.Loaded);
                // Handled: no system dialog.
                return true;
            }
        });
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
                _pendingSeek = _videoView.getCurrentPosition();
                _isPlaying = false;
                performStopped();
            }
            _videoView.stopPlayback();
            removeView(_videoView);
            _videoView = null;
        }
        _isPrepared = false;
        _playWhenPrepared = false;
    }

    @Override
    public void onStart() {
        if (_layoutElementDescription.isAutoPlay() && isAllowedStart()) {
            _handler.removeCallbacks(_autoPlayRunnable);
            _handler.postDelayed(_autoPlayRunnable, Math.max(0, _layoutElementDescription.getAutoPlayDelay()));
        }
    }

    @Override
    public void onPause() {
        _handler.removeCallbacks(_autoPlayRunnable);
        pauseMedia();
    }

    @Override
    public void onActivityPause() {
        pauseMedia();
    }

    @Override
    public void onUnload() {
        _handler.removeCallbacks(_autoPlayRunnable);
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
            if (_playPath == null || _messageView == null) {
                return;
            }
            createVideoView();
        }
        if (!_isPrepared) {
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
    public void toggleMedia() {
        if (_isPlaying || _playWhenPrepared) {
            pauseMedia();
        } else {
            startMedia();
        }
    }

    @Override
    public void resetMedia() {
        _playWhenPrepared = false;
        _pendingSeek = 0;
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

    /**
     * @param position milliseconds
     */
    @Override
    public void goToMedia(int position) {
        _pendingSeek = Math.max(0, position);
        if (_videoView != null && _isPrepared) {
            _videoView.seekTo(_pendingSeek);
        }
        if (_controller != null) {
            _controller.refresh();
        }
    }

    /**
     * Also brings back the state of the full-screen player (target position in milliseconds).
     */
    @Override
    public void goToMedia(AveActionMediaGoTo aveAction) {
        setAllowedStart(aveAction.isPlaying());
        goToMedia(aveAction.getTargetPosition());
        if (aveAction.isPlaying()) {
            startMedia();
        } else {
            pauseMedia();
        }
    }

    @Override
    public int getMediaCurrentPosition() {
        if (_videoView != null && _isPrepared) {
            return _videoView.getCurrentPosition();
        }
        return _pendingSeek;
    }

    @Override
    public int getMediaDuration() {
        if (_videoView != null && _isPrepared) {
            return _videoView.getDuration();
        }
        return (int) _layoutElementDescription.getDuration();
    }

    @Override
    public boolean isMediaPlaying() {
        return _isPlaying;
    }

    @Override
    public void onMediaControllerPlay() {
        startMedia();
    }

    @Override
    public void onMediaControllerPause() {
        pauseMedia();
    }

    @Override
    public void onMediaControllerSeekTo(int positionMs) {
        goToMedia(positionMs);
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
        if (!(getContext() instanceof Activity) || _playPath == null) {
            return;
        }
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
