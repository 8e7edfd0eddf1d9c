package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.StatController;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementMediaVisitor;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the elements that play (sound, video, animated image): media controls used by the
 * actions 812-815 and -20, and events to {@link MediaEventListener}s.
 */
public abstract class LayoutElementMedia<T extends LayoutElementDescription> extends LayoutElement<T> implements
        IGenActionExecutor<Map<String, String>> {

    private static final String LOG_TAG = "LayoutElementMedia";

    /**
     * Told when a media element starts, pauses, stops or completes. The description is the
     * element's one when it is a sound or video description, else null.
     */
    public interface MediaEventListener {

        public void onStart(LayoutElementMedia<?> sender, LESoundDescription description);

        public void onPause(LayoutElementMedia<?> sender, LESoundDescription description);

        public void onStop(LayoutElementMedia<?> sender, LESoundDescription description);

        public void onCompletion(LayoutElementMedia<?> sender, LESoundDescription description);
    }

    /**
     * Copy-on-write lets a listener add listeners while an event is dispatched without a
     * ConcurrentModificationException. A listener added during dispatch is not told of the current
     * event.
     */
    private final List<MediaEventListener> _mediaEventListeners = new CopyOnWriteArrayList<MediaEventListener>();

    /**
     * Whether the media may start by itself (autoplay); a "go to" action that does not play
     * clears it.
     */
    private boolean _isAllowedStart = true;

    public LayoutElementMedia(Context context) {
        super(context);
    }

    public abstract void startMedia();

    public abstract void pauseMedia();

    public abstract void toggleMedia();

    public abstract void resetMedia();

    public abstract void goToMedia(int position);

    public abstract void goToMedia(AveActionMediaGoTo aveAction);

    /**
     * @return the playback position (milliseconds for sounds and videos).
     */
    public int getMediaCurrentPosition() {
        // Elements that do not track a position report 0.
        return 0;
    }

    public void addMediaEventListener(MediaEventListener listener) {
        // Null and duplicate listeners, by equals, are ignored, so each listener is told once per
        // event.
        if (listener != null && !_mediaEventListeners.contains(listener)) {
            _mediaEventListeners.add(listener);
        }
    }

    protected void setAllowedStart(boolean allowedStart) {
        _isAllowedStart = allowedStart;
    }

    protected boolean isAllowedStart() {
        return _isAllowedStart;
    }

    protected void performStarted() {
        // The description is read once per event and passed the same to every listener.
        LESoundDescription description = getSoundDescription();
        for (MediaEventListener listener : _mediaEventListeners) {
            listener.onStart(this, description);
        }
    }

    protected void performPaused() {
        LESoundDescription description = getSoundDescription();
        for (MediaEventListener listener : _mediaEventListeners) {
            listener.onPause(this, description);
        }
    }

    protected void performStopped() {
        LESoundDescription description = getSoundDescription();
        for (MediaEventListener listener : _mediaEventListeners) {
            listener.onStop(this, description);
        }
    }

    protected void performCompleted() {
        LESoundDescription description = getSoundDescription();
        for (MediaEventListener listener : _mediaEventListeners) {
            listener.onCompletion(this, description);
        }
    }

    private LESoundDescription getSoundDescription() {
        // instanceof also matches subclasses of LESoundDescription. Any other description gives
        // null.
        return _layoutElementDescription instanceof LESoundDescription ? (LESoundDescription) _layoutElementDescription : null;
    }

    /**
     * Generic actions named after the media controls ("start", "pause", "stop", "toggle" or their
     * type codes) run them on the main thread; "start" first reads its {@code <actionData>}.
     */
    @Override
    public void executeGenAction(final AveGenAction genericAction) {
        // A null name becomes empty, so the equals checks cannot throw and the action falls to the
        // unknown-action branch.
        final String name = genericAction.getActionName() == null ? "" : genericAction.getActionName();
        // The action runs later on _handler's thread, so this call returns before the media
        // changes.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (name.equals("start") || name.equals("812")) {
                    // "start" does not call startMedia directly; the media starts only when the
                    // parser hands its result to executeGenericParserResult.
                    GenActionDataParser parser = new GenActionDataParser(genericAction);
                    parser.setIGenActionExecutor(LayoutElementMedia.this);
                    parser.execute();
                } else if (name.equals("pause") || name.equals("814")) {
                    pauseMedia();
                } else if (name.equals("stop") || name.equals("813")) {
                    // "stop" resets the media rather than pausing it.
                    resetMedia();
                } else if (name.equals("toggle") || name.equals("815")) {
                    toggleMedia();
                } else {
                    Log.w(LOG_TAG, "Unknown generic action '" + name + "' on " + getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * Result of the "start" action data: starts the media.
     */
    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> actionData) {
        // The parsed data is ignored: any result starts the media.
        startMedia();
    }

    @Override
    public void accept(LayoutElementMediaVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Dispatches to the visit method of the element's concrete media type (sound or video).
     */
    public void accept(StatController.LEMediaVisitor visitor) {
        Object self = this;
        // Video is tested before sound, so an element that is both gets only the video visit.
        // Other media types visit nothing.
        if (self instanceof LEVideo) {
            visitor.visit((LEVideo) self);
        } else if (self instanceof LESound) {
            visitor.visit((LESound) self);
        }
    }
}
