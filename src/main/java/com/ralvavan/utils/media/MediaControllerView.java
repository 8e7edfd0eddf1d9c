package com.ralvavan.utils.media;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavan.utils.R;

import java.util.Locale;

/**
 * Control bar of a media player (layout {@code media_controller}): play/pause button, caption,
 * elapsed and total time, seek bar and full-screen button. It reads and drives the player through
 * its {@link MediaPlayerViewListener}. While a sound records, the bar is replaced by the recorder
 * bar (layout {@code media_controller_recorder}) showing the elapsed time and the input level.
 */
public class MediaControllerView extends FrameLayout {

    /**
     * Implemented by the views that play a media, so the controls and the stats can read where
     * playback is and drive it.
     */
    public interface MediaPlayerViewListener {

        /**
         * @return the current playback position, in milliseconds.
         */
        int getMediaCurrentPosition();

        /**
         * @return the length of the media in milliseconds, 0 or less when unknown.
         */
        int getMediaDuration();

        boolean isMediaPlaying();

        /** The play button was pressed. */
        void onMediaControllerPlay();

        /** The pause button was pressed. */
        void onMediaControllerPause();

        /** The user moved the seek bar. */
        void onMediaControllerSeekTo(int positionMs);

        /** The full-screen button was pressed. */
        void onMediaControllerFullScreen();
    }

    /**
     * Milliseconds between refreshes, done only while playing, shown and not recording.
     */
    private static final int REFRESH_PERIOD = 500;

    private MediaPlayerViewListener _player;

    private View _bar;
    private ImageButton _playPauseButton;
    private ImageButton _fullScreenButton;
    private TextView _captionView;
    private TextView _currentTimeView;
    private TextView _durationView;
    private SeekBar _seekBar;

    private View _recorderBar;
    private TextView _recordTimeView;
    private ProgressBar _recordLevel;

    private boolean _isShowing;
    private boolean _isDragging;
    private boolean _isRecording;

    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued copy of itself. Otherwise repeated posts from show,
            // togglePlayPause and onStopTrackingTouch would run parallel refresh chains.
            removeCallbacks(this);
            // Schedules the next update while playing.
            refresh();
        }
    };

    private final Runnable _hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public MediaControllerView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        _bar = inflater.inflate(R.layout.media_controller, this, false);
        addView(_bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        _playPauseButton = (ImageButton) _bar.findViewById(R.id.pause);
        _fullScreenButton = (ImageButton) _bar.findViewById(R.id.fullscreen);
        _captionView = (TextView) _bar.findViewById(R.id.caption);
        _currentTimeView = (TextView) _bar.findViewById(R.id.time_current);
        _durationView = (TextView) _bar.findViewById(R.id.time);
        _seekBar = (SeekBar) _bar.findViewById(R.id.mediacontroller_progress);

        _recorderBar = inflater.inflate(R.layout.media_controller_recorder, this, false);
        addView(_recorderBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Only one bar is visible at a time; setRecording swaps them.
        _recorderBar.setVisibility(View.GONE);
        _recordTimeView = (TextView) _recorderBar.findViewById(R.id.time_current2);
        _recordLevel = (ProgressBar) _recorderBar.findViewById(R.id.mediacontroller_progress2);

        _playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        _fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_player != null) {
                    _player.onMediaControllerFullScreen();
                }
            }
        });
        // Hidden until setFullScreenEnabled(true).
        _fullScreenButton.setVisibility(View.GONE);

        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                _isDragging = true;
                // The pending auto-hide is cancelled for the drag and is not rescheduled when it
                // ends.
                removeCallbacks(_hideRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && _player != null) {
                    int duration = _player.getMediaDuration();
                    if (duration > 0) {
                        // Only the time label follows the thumb; the seek is sent once, on
                        // release. Long math because duration times progress can pass
                        // Integer.MAX_VALUE: 10,800,000 ms times 1000.
                        int position = (int) ((long) duration * progress / seekBar.getMax());
                        _currentTimeView.setText(formatTime(position));
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Cleared before refresh so that refresh updates the times and the thumb again.
                _isDragging = false;
                if (_player != null) {
                    int duration = _player.getMediaDuration();
                    if (duration > 0) {
                        _player.onMediaControllerSeekTo((int) ((long) duration * seekBar.getProgress() / seekBar.getMax()));
                    }
                }
                refresh();
                // Posts one more refresh for the next loop pass, to pick up state the seek changed
                // by then.
                post(_refreshRunnable);
            }
        });

        // The view stays gone until show().
        setVisibility(View.GONE);
    }

    public void setMediaPlayer(MediaPlayerViewListener player) {
        _player = player;
        // Shows the new player's state at once.
        refresh();
    }

    /**
     * Shows the text above the time line (hidden when empty).
     */
    public void setCaption(String caption) {
        _captionView.setText(caption);
        _captionView.setVisibility(caption == null || caption.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setFullScreenEnabled(boolean enabled) {
        _fullScreenButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the bar until {@link #hide()}.
     */
    public void show() {
        show(0);
    }

    /**
     * Shows the bar; it hides itself after the timeout (milliseconds) unless it is 0.
     */
    public void show(int timeoutMs) {
        _isShowing = true;
        setVisibility(View.VISIBLE);
        refresh();
        // Starts the refresh chain. The old hide timeout is then cancelled, so the latest show's
        // timeout wins; 0 or negative keeps the bar shown.
        post(_refreshRunnable);
        removeCallbacks(_hideRunnable);
        if (timeoutMs > 0) {
            postDelayed(_hideRunnable, timeoutMs);
        }
    }

    public void hide() {
        _isShowing = false;
        removeCallbacks(_hideRunnable);
        // _isShowing was cleared first, so refresh cannot queue this again.
        removeCallbacks(_refreshRunnable);
        setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return _isShowing;
    }

    /**
     * Updates the button and the times from the player; to call when playback starts or stops.
     */
    public void refresh() {
        if (_player == null) {
            return;
        }
        boolean playing = _player.isMediaPlaying();
        _playPauseButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        // During a drag the label and thumb belong to the user's gesture.
        if (!_isDragging) {
            // Negative values (unknown) count as 0, which disables the seek bar.
            int duration = Math.max(0, _player.getMediaDuration());
            int position = Math.max(0, _player.getMediaCurrentPosition());
            _currentTimeView.setText(formatTime(position));
            _durationView.setText(formatTime(duration));
            _seekBar.setEnabled(duration > 0);
            // The position is clamped to the duration so the thumb never passes the end: 30,000 of
            // 120,000 ms with max 1000 gives 250.
            _seekBar.setProgress(duration > 0 ? (int) ((long) Math.min(position, duration) * _seekBar.getMax() / duration) : 0);
        }
        // Each refresh queues the next one; the removal keeps at most one pending.
        if (playing && _isShowing && !_isRecording) {
            removeCallbacks(_refreshRunnable);
            postDelayed(_refreshRunnable, REFRESH_PERIOD);
        }
    }

    /**
     * Switches between the player bar and the recorder bar.
     */
    public void setRecording(boolean recording) {
        _isRecording = recording;
        _bar.setVisibility(recording ? View.GONE : View.VISIBLE);
        _recorderBar.setVisibility(recording ? View.VISIBLE : View.GONE);
        if (recording) {
            // Resets the recorder time and level at each start.
            setRecordProgress(0, 0);
        } else {
            // Back to the player bar: catch up on the times, and restart the chain if playing and
            // shown.
            refresh();
        }
    }

    public boolean isRecording() {
        return _isRecording;
    }

    /**
     * @param elapsedMs time recorded so far
     * @param amplitude input level, 0..32767 (MediaRecorder.getMaxAmplitude)
     */
    public void setRecordProgress(long elapsedMs, int amplitude) {
        _recordTimeView.setText(formatTime(elapsedMs));
        // The amplitude goes to the bar as is, so the bar's max sets the scale.
        _recordLevel.setProgress(amplitude);
    }

    /**
     * Stops the periodic updates (the player is going away).
     */
    public void release() {
        // Only pending callbacks are removed; visibility and the player stay.
        removeCallbacks(_refreshRunnable);
        removeCallbacks(_hideRunnable);
    }

    private void togglePlayPause() {
        if (_player == null) {
            return;
        }
        if (_player.isMediaPlaying()) {
            _player.onMediaControllerPause();
        } else {
            _player.onMediaControllerPlay();
        }
        // The immediate refresh updates the button now; the posted one checks again on the next
        // loop pass.
        refresh();
        post(_refreshRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the refresh and hide chains once the view leaves its window.
        release();
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour.
     */
    public static String formatTime(long timeMs) {
        // Negative times show as 0:00. 65,000 ms gives "1:05", and 3,725,000 ms gives "1:02:05".
        // Locale.US keeps ASCII digits.
        long totalSeconds = Math.max(0, timeMs) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
