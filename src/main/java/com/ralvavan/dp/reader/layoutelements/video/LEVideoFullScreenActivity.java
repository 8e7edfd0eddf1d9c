/*
 * Shows one page video alone on a black screen. The start position and play flag come from the
 * intent, and a saved state after recreation overrides them. Without a playable path, a message
 * replaces the video and _videoView stays null, so every method checks it. Three flags keep the
 * state: _isPrepared (player ready), _isPlaying, and _playWhenPrepared (a play request not yet
 * carried out). The preparation callback, onResume and the controller's play button all use
 * onMediaControllerPlay. Every exit goes through finish(), which reports the position and playing
 * state to the caller.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.utils.media.MediaControllerView;

/**
 * Plays a video of the page in full screen, from the position it had there. It ends with
 * RESULT_OK and the extras "ExtraDescription", "resultPosition" (milliseconds) and
 * "resultIsPlaying", which ReaderView hands back to the page's {@link LEVideo}. The bar's
 * full-screen button, a tap outside the bar or back leave.
 */
public class LEVideoFullScreenActivity extends Activity implements MediaControllerView.MediaPlayerViewListener {

    /**
     * Intent keys; the saved instance bundle reuses EXTRA_POSITION and EXTRA_IS_PLAYING.
     */
    public static final String EXTRA_DESCRIPTION = "ExtraDescription";
    public static final String EXTRA_POSITION = "ExtraPosition";
    public static final String EXTRA_IS_PLAYING = "ExtraIsPlaying";

    public static final String RESULT_POSITION = "resultPosition";
    public static final String RESULT_IS_PLAYING = "resultIsPlaying";

    /**
     * Milliseconds passed to the controller's show while the video plays.
     */
    private static final int CONTROLLER_TIMEOUT = 3000;

    private LEVideoDescription _description;
    private VideoView _videoView;
    private MediaControllerView _controller;
    /**
     * Set once the player is prepared; before that, positions and play requests are kept in
     * _position and _playWhenPrepared.
     */
    private boolean _isPrepared;
    private boolean _isPlaying;
    /**
     * A play request waiting for preparation or for the activity to resume.
     */
    private boolean _playWhenPrepared;
    /**
     * Last known position in milliseconds, reported while the player is not prepared.
     */
    private int _position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        _description = (LEVideoDescription) intent.getSerializableExtra(EXTRA_DESCRIPTION);
        _position = intent.getIntExtra(EXTRA_POSITION, 0);
        // A caller that omits the flag gets the video playing.
        _playWhenPrepared = intent.getBooleanExtra(EXTRA_IS_PLAYING, true);
        // After recreation, the saved values win, so playback resumes where it was left.
        if (savedInstanceState != null) {
            _position = savedInstanceState.getInt(EXTRA_POSITION, _position);
            _playWhenPrepared = savedInstanceState.getBoolean(EXTRA_IS_PLAYING, _playWhenPrepared);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps hide the bar only while it shows and the video plays; when paused, each tap
                // shows it again.
                if (_controller.isShowing() && _isPlaying) {
                    _controller.hide();
                } else {
                    _controller.show(_isPlaying ? CONTROLLER_TIMEOUT : 0);
                }
            }
        });

        String path = LESound.getPlayablePath(_description);
        if (path == null) {
            TextView message = new TextView(this);
            message.setTextColor(Color.WHITE);
            message.setText(R.string.afdpreaderengine_levideo_can_t_read_video_file);
            root.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            _videoView = new VideoView(this);
            _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    _isPrepared = true;
                    mp.setLooping(_description.isLoop());
                    // A start position of 0 needs no seek.
                    if (_position > 0) {
                        _videoView.seekTo(_position);
                    }
                    if (_playWhenPrepared) {
                        // Cleared before starting so that onResume does not start it a second
                        // time.
                        _playWhenPrepared = false;
                        onMediaControllerPlay();
                    } else {
                        _controller.show();
                    }
                }
            });
            _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Stops tracking playback and rewinds the stored position, then shows the bar
                    // so the user can play again.
                    _isPlaying = false;
                    _position = 0;
                    _controller.show();
                }
            });
            _videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Errors leave through finish(), which still sets the result; returning true
                    // marks the error as handled.
                    finish();
                    return true;
                }
            });
            root.addView(_videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            _videoView.setVideoPath(path);
        }

        // Created after the video listeners are set but used by them only later, when preparation
        // or the click callbacks run.
        _controller = new MediaControllerView(this);
        _controller.setMediaPlayer(this);
        _controller.setCaption(_description != null ? _description.getCaption() : null);
        // Here the full-screen button leaves the activity (see onMediaControllerFullScreen).
        _controller.setFullScreenEnabled(true);
        root.addView(_controller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the stored position when not prepared. Example: playing at 12000 ms and sent to
        // the background gives _position 12000, pauses, and sets _playWhenPrepared so onResume
        // plays again.
        if (_videoView != null && _isPrepared) {
            _position = _videoView.getCurrentPosition();
            if (_isPlaying) {
                _videoView.pause();
                _isPlaying = false;
                // Plays on when the activity comes back.
                _playWhenPrepared = !isFinishing();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If not yet prepared, the pending flag is instead handled in onPrepared.
        if (_playWhenPrepared && _isPrepared) {
            _playWhenPrepared = false;
            onMediaControllerPlay();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_POSITION, getMediaCurrentPosition());
        // A pending play counts as playing, so the recreated activity starts the video.
        outState.putBoolean(EXTRA_IS_PLAYING, _isPlaying || _playWhenPrepared);
    }

    /**
     * Leaves with the playback state for the page.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra(EXTRA_DESCRIPTION, _description);
        // Read before stopPlayback below releases the player.
        data.putExtra(RESULT_POSITION, getMediaCurrentPosition());
        data.putExtra(RESULT_IS_PLAYING, _isPlaying || _playWhenPrepared);
        setResult(RESULT_OK, data);
        if (_videoView != null) {
            _videoView.stopPlayback();
        }
        _controller.release();
        super.finish();
    }

    @Override
    public int getMediaCurrentPosition() {
        // Before preparation, or with no video, this is the stored position, such as the start
        // position from the intent.
        if (_videoView != null && _isPrepared) {
            return _videoView.getCurrentPosition();
        }
        return _position;
    }

    @Override
    public int getMediaDuration() {
        return _videoView != null && _isPrepared ? _videoView.getDuration() : 0;
    }

    @Override
    public boolean isMediaPlaying() {
        return _isPlaying;
    }

    @Override
    public void onMediaControllerPlay() {
        // Without a video view there is nothing to play.
        if (_videoView == null) {
            return;
        }
        // Defers the request: onPrepared picks up the flag and calls back here.
        if (!_isPrepared) {
            _playWhenPrepared = true;
            return;
        }
        _videoView.start();
        _isPlaying = true;
        _controller.show(CONTROLLER_TIMEOUT);
    }

    @Override
    public void onMediaControllerPause() {
        // A pause also cancels a deferred play, so preparation won't start the video.
        _playWhenPrepared = false;
        if (_videoView != null && _isPlaying) {
            _videoView.pause();
            _isPlaying = false;
        }
        _controller.show();
    }

    @Override
    public void onMediaControllerSeekTo(int positionMs) {
        // Stored even when unprepared, so onPrepared seeks to it.
        _position = positionMs;
        if (_videoView != null && _isPrepared) {
            _videoView.seekTo(positionMs);
        }
    }

    /**
     * The button leaves full screen.
     */
    @Override
    public void onMediaControllerFullScreen() {
        // Goes through finish() so the page gets the playback state back.
        finish();
    }
}
