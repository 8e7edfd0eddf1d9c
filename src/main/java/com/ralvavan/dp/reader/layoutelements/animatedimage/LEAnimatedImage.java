/*
 * Turns a frame-sequence image view into a media layout element. Preload configures the view from
 * the element description: loop, frame rate, scroll direction, cache size, and a source folder or
 * file list. Playback then starts when autoplay is set. The play, pause, reset and go-to methods
 * drive the view and report the new state through performStarted, performPaused and
 * performStopped. The generic actions "start" and "812" are parsed through GenActionDataParser on
 * _handler, which calls back executeGenericParserResult to apply duration and loop before
 * restarting from the first frame, while "stop" posts a reset.
 */
package com.ralvavan.dp.reader.layoutelements.animatedimage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.utils.widgets.MultipleFrameImageView;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.util.List;
import java.util.Map;

public class LEAnimatedImage extends LayoutElementMedia<LEAnimatedImageDescription> {

    private MultipleFrameImageView _animatedImageView;
    /**
     * Created during field initialisation, before the constructor body builds the view, so the
     * listener reaches the view only later through getAnimatedView.
     */
    private LEAnimatedImageEventWellListener _eventListener = new LEAnimatedImageEventWellListener(this);


    public LEAnimatedImage(Context context) {
        super(context);

        _animatedImageView = new MultipleFrameImageView(context);
        _animatedImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        addView(_animatedImageView);
    }

    @Override
    public void onPreload() {
        _animatedImageView.setShouldManageEvent(false);
        float heapSize = (float) AFMultiOSWrapper.getLargerMemoryClass(((ActivityManager) ((Activity) getContext()).getSystemService(Context.ACTIVITY_SERVICE))) * 0.8f;
        _animatedImageView.setMemoryCacheSize(heapSize * 1000000);
        _animatedImageView.setLoop(_layoutElementDescription.isLoop());
        // A one-shot autoplay turns frame caching off; every other combination keeps the view's
        // default cache mode.
        if (_layoutElementDescription.isAutoPlay() && !_layoutElementDescription.isLoop()) {
            _animatedImageView.setCacheMode(MultipleFrameImageView.CACHE_MODE_NONE);
        }

        _animatedImageView.setFrameRate(_layoutElementDescription.getAnimationFrameRate());
        _animatedImageView.setDirection(_layoutElementDescription.getDirection(), _layoutElementDescription.getIndicatorStyle());

        // A single file source wins and is used as a folder; the file list is used only when
        // non-empty. With neither, no source is set, yet the element is still marked Loaded below.
        if (_layoutElementDescription.getFileSource() != null) {
            _animatedImageView.setSourceFolder(_layoutElementDescription.getFileSource().getAbsoluteFilePath());
        } else {
            if (_layoutElementDescription.getFileSources() != null && !_layoutElementDescription.getFileSources().isEmpty()) {
                _animatedImageView.setFileList(_layoutElementDescription.getFilePaths().toArray(new String[]{}));
            }
        }

        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onLoad() {}

    @Override
    public void onStart() {

        // Autoplay is set on the view before play so both follow the same description flag.
        _animatedImageView.setAutoAnim(_layoutElementDescription.isAutoPlay());
        if (_layoutElementDescription.isAutoPlay()) {
            _animatedImageView.play();
        }
    }

    @Override
    public void onPause() {}

    @Override
    public void onUnload() {
        _animatedImageView.stop();
    }

    @Override
    public void onDestroy() {
        _animatedImageView.unbindRessources();
    }

    @Override
    public void cancelLoading() {
        _animatedImageView.cancelCacheLoading();
    }

    /**
     * Returns the animated view.
     *
     * @return animated view
     */
    public MultipleFrameImageView getAnimatedView() {
        return _animatedImageView;
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventListener;
    }


    //Media behavior implementation

    @Override
    public void pauseMedia() {
        // The view is paused first, then listeners are told the media is paused.
        _animatedImageView.pause();
        performPaused();
    }

    @Override
    public void startMedia() {
        // We stop the current player or we initialize it
        _animatedImageView.stop();

        // We start
        _animatedImageView.play();
        performStarted();
    }

    public void startMediaAtBegining() {

        // We stop the current player or we initialize it
        _animatedImageView.stop();

        _animatedImageView.gotoPosition(0);

        // We start
        _animatedImageView.play();
        performStarted();
    }

    /**
     * animDuration is applied between stop and play so the new run uses it.
     */
    public void startMedia(int animDuration) {
        // We stop the current player or we initialize it
        _animatedImageView.stop();
        _animatedImageView.setAnimDuration(animDuration);

        // We start
        _animatedImageView.play();
        performStarted();
    }

    @Override
    public void goToMedia(AveActionMediaGoTo aveAction) {
        // Always rewinds to position 0 first, whether the action plays or pauses.
        goToMedia(0);
        if (aveAction.isPlaying()) {
            setAllowedStart(true);

            // A non-zero target is scaled by 1000 and passed as the animation duration, e.g. 3
            // becomes startMedia(3000); zero keeps the current duration.
            if (aveAction.getTargetPosition() != 0) {
                startMedia(aveAction.getTargetPosition() * 1000);
            } else {
                startMedia();
            }
        } else {

            // Blocking start before pausing keeps a paused go-to from being restarted.
            setAllowedStart(false);
            pauseMedia();
        }
    }

    @Override
    public void toggleMedia() {
        _animatedImageView.togglePlayPause();
    }

    @Override
    public void goToMedia(int targetPosition) {
        _animatedImageView.gotoPosition(targetPosition);
    }

    @Override
    public void resetMedia() {
        _animatedImageView.stop();
        performStopped();
    }

    /**
     * Plays without the stop() call that the startMedia variants make first.
     */
    public void click() {
        _animatedImageView.play();
        performStarted();
    }

    @Override
    protected void onRestoreLEState() {
        super.onRestoreLEState();

        // Persistent elements keep their frame across a restore; the others rewind to the first
        // frame.
        if (!_layoutElementDescription.isPersistent()) {
            _animatedImageView.gotoPosition(0);
        }
    }

    @Override
    protected long onComputeMemorySize() {
        int neededMemorySize = 0;

        // Cache mode 1 keeps every frame in memory; otherwise only one frame is counted
        if (_animatedImageView.getCacheMode() == MultipleFrameImageView.CACHE_MODE_ALL) {
            neededMemorySize = _animatedImageView.computeNeededSize();
        } else {
            // The total is divided by the number of files, e.g. 40 files needing 80,000,000 give
            // 2,000,000; the int result is widened to long on return.
            neededMemorySize = (_animatedImageView.computeNeededSize()) / _animatedImageView.getFileList().length;
        }

        return neededMemorySize;
    }

    @Override
    public void executeGenAction(final AveGenAction genericAction) {

        // "start" and "812" share one path. Parsing runs as a task posted to _handler, and the
        // parser calls executeGenericParserResult on this element once it has the data.
        if (genericAction.getActionName().equals("start") ||
                genericAction.getActionName().equals("812")) {
            Runnable parserRunnable = new Runnable() {

                @Override
                public void run() {

                    GenActionDataParser parser = new GenActionDataParser(genericAction);
                    parser.setIGenActionExecutor(LEAnimatedImage.this);
                    parser.execute();
                }
            };
            _handler.post(parserRunnable);
        } else if (genericAction.getActionName().equals("stop")) {
            Runnable parserRunnable = new Runnable() {

                @Override
                public void run() {
                    resetMedia();
                }
            };
            _handler.post(parserRunnable);
        } else {
            // Every other action name is left to the superclass.
            super.executeGenAction(genericAction);
        }
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> actionData) {
        if (genericAction.getActionName().equals("start") ||
                genericAction.getActionName().equals("812")) {

            // Only the first map is read. duration is in seconds and becomes milliseconds, so
            // "1.5" gives 1500, and non-numeric text throws NumberFormatException. loop goes
            // through Constants.parseBoolean.
            if (actionData != null && actionData.size() > 0) {
                Map<String, String> data = actionData.get(0);
                if (data != null && data.size() > 0) {
                    if (data.get("duration") != null) {
                        _animatedImageView.setAnimDuration((long) (Float.parseFloat(data.get("duration")) * 1000));
                    }
                    if (data.get("loop") != null) {
                        _animatedImageView.setLoop(Constants.parseBoolean(data.get("loop")));
                    }
                }
            }
            // Runs even with null or empty data, so "start" always restarts from frame 0 with the
            // previous settings.
            startMediaAtBegining();
        }
    }
}
