package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.utils.media.MediaControllerView;

/**
 * Playback shared by the sound and the video elements: auto play, a position kept while no
 * player is prepared, and the media controls that only differ by the player they drive.
 */
public abstract class LayoutElementPlayer<T extends LESoundDescription> extends LayoutElementMedia<T> implements
        MediaControllerView.MediaPlayerViewListener {

    protected MediaControllerView _controller;
    protected String _playPath;
    protected boolean _isPrepared;
    /**
     * A start asked before preparation. onPlayerPrepared consumes it once, and toggleMedia counts
     * it as playing.
     */
    protected boolean _playWhenPrepared;
    /**
     * Position in milliseconds kept while no player is prepared. It is applied when the player
     * gets prepared, and it is what getMediaCurrentPosition returns in the meantime.
     */
    protected int _pendingSeek;

    private final Runnable _autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again when the runnable runs, because the start may have been forbidden
            // during the delay.
            if (isAllowedStart()) {
                startMedia();
            }
        }
    };

    public LayoutElementPlayer(Context context) {
        super(context);
        // Distinct per element: the stats key the playback positions by view id.
        setId(generateViewId());
    }

    /** @return whether there is a player and it is prepared. */
    protected abstract boolean isPlayerReady();

    /** Seeks the prepared player (milliseconds). */
    protected abstract void seekPlayer(int position);

    protected abstract int getPlayerPosition();

    protected abstract int getPlayerDuration();

    /**
     * The prepared player's common part: loaded state, pending position, and the start asked
     * before it was ready.
     */
    protected void onPlayerPrepared() {
        _isPrepared = true;
        setLoadContentState(Status.LoadState.Loaded);
        // Zero is not sought: a new player is already at its start.
        if (_pendingSeek > 0) {
            seekPlayer(_pendingSeek);
        }
        // A start waiting for preparation replaces the controller refresh, since startMedia
        // follows.
        if (_playWhenPrepared) {
            _playWhenPrepared = false;
            startMedia();
        } else if (_controller != null) {
            _controller.refresh();
        }
    }

    protected void cancelAutoPlay() {
        _handler.removeCallbacks(_autoPlayRunnable);
    }

    @Override
    public void onStart() {
        if (_layoutElementDescription.isAutoPlay() && isAllowedStart()) {
            // Removing first keeps a single auto play pending when onStart comes again before the
            // delay ends.
            _handler.removeCallbacks(_autoPlayRunnable);
            // A negative delay is clamped to 0, so the start runs on the next turn of the handler.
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
    public void toggleMedia() {
        // A start still waiting for preparation counts as playing, so a second toggle goes to
        // pauseMedia instead of asking another start.
        if (isMediaPlaying() || _playWhenPrepared) {
            pauseMedia();
        } else {
            startMedia();
        }
    }

    /**
     * @param position milliseconds
     */
    @Override
    public void goToMedia(int position) {
        // Negative positions become 0. The position is kept even when the player is ready, so a
        // later preparation seeks there again.
        _pendingSeek = Math.max(0, position);
        if (isPlayerReady()) {
            seekPlayer(_pendingSeek);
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
        // Set before seeking and starting, so the allowed-start flag already matches the restored
        // state when startMedia or pauseMedia run.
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
        if (isPlayerReady()) {
            return getPlayerPosition();
        }
        return _pendingSeek;
    }

    @Override
    public int getMediaDuration() {
        if (isPlayerReady()) {
            return getPlayerDuration();
        }
        // Before preparation, the duration comes from the description.
        return (int) _layoutElementDescription.getDuration();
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
}
