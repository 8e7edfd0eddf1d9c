/*
 * Plays a sound file with a MediaPlayer and can replace it with a microphone record. onPreload
 * picks the path on a worker thread (an existing record, else the source, decrypted into the cache
 * for a crypted document). onLoad adds the controller bar once and prepares the player
 * asynchronously; onPrepared hands over to onPlayerPrepared. A static per-channel map lets one
 * sound per channel play. Recording releases the player; stopping or deleting a record recomputes
 * the path and prepares a new player.
 */
package com.ralvavan.dp.reader.layoutelements.sound;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementPlayer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.media.MediaControllerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * A sound: a {@link MediaPlayer} driven by a {@link MediaControllerView} bar and by the media
 * actions. The element can also record the microphone (actions 822-824): the record is kept in
 * the document's cache folder and played instead of the original sound until it is deleted.
 * <p>
 * Sounds sharing a channel (0 or more) exclude each other: starting one pauses the other.
 */
public class LESound extends LayoutElementPlayer<LESoundDescription> implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String LOG_TAG = "LESound";

    /**
     * Request code passed to requestPermissions when the microphone permission is asked for.
     */
    private static final int REQUEST_RECORD_AUDIO = 822;

    /**
     * Milliseconds between record progress updates, so ten updates a second.
     */
    private static final int RECORD_TICK = 100;

    /** Sound playing on each channel. */
    private static final SparseArray<LESound> _playingByChannel = new SparseArray<LESound>();

    /**
     * Null when there is nothing to play, after a failure, while recording, and after unload.
     */
    private MediaPlayer _mediaPlayer;

    /**
     * Non-null only while recording; startMedia refuses to play during that time.
     */
    private MediaRecorder _recorder;
    /**
     * Elapsed-realtime clock at the start of recording. A tick at 53200 after a start at 50000
     * reports 3200 ms.
     */
    private long _recordStart;

    /**
     * Reposts itself every RECORD_TICK; the chain ends once stopRecording nulls _recorder and
     * removes the pending callback.
     */
    private final Runnable _recordTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (_recorder != null && _controller != null) {
                int amplitude = 0;
                try {
                    // MediaRecorder returns the peak since the previous call, so each tick shows
                    // the loudest sample of the last 100 ms.
                    amplitude = _recorder.getMaxAmplitude();
                } catch (RuntimeException e) {
                    // not recording yet
                }
                _controller.setRecordProgress(SystemClock.elapsedRealtime() - _recordStart, amplitude);
                _handler.postDelayed(this, RECORD_TICK);
            }
        }
    };

    public LESound(Context context) {
        super(context);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Finds the file to play (worker thread): the record when there is one, else the source,
     * decrypted into the cache folder for a crypted document.
     */
    @Override
    public void onPreload() {
        // The no-file and failure paths of the player later set Loaded.
        setLoadContentState(Status.LoadState.Loading);
        // Done on the worker because getPlayablePath may decrypt a whole file.
        _playPath = findPlayPath();
    }

    private String findPlayPath() {
        File record = getRecordFile();
        // A record is used only when it exists and is not empty; otherwise the source is played.
        return record != null && record.isFile() && record.length() > 0 ? record.getAbsolutePath()
                : getPlayablePath(_layoutElementDescription);
    }

    @Override
    public void onLoad() {
        // Created once and kept across unload and reload; only onDestroy removes it.
        if (_controller == null) {
            _controller = new MediaControllerView(getContext());
            _controller.setMediaPlayer(this);
            _controller.setFullScreenEnabled(false);
            addView(_controller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        updateCaption();
        _controller.show();
        // Returns early when a player already exists, so a repeated load makes no second player.
        preparePlayer();
    }

    @Override
    public void onUnload() {
        cancelAutoPlay();
        // stopRecording ends in useRecordOrSource, which prepares a new player while the
        // controller exists; the releasePlayer below releases that player too.
        if (_recorder != null) {
            stopRecording();
        }
        releasePlayer();
        setLoadContentState(Status.LoadState.None);
    }

    @Override
    public void onDestroy() {
        // Going through onUnload means a destroy without a prior unload still stops recording and
        // releases the player.
        onUnload();
        if (_controller != null) {
            _controller.release();
            removeView(_controller);
            _controller = null;
        }
    }

    /**
     * The controls are the bar's own buttons; the element takes no gesture.
     */
    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Player
    // /////////////////////////////////////////////////////////////////////////

    private void preparePlayer() {
        // At most one player per element.
        if (_mediaPlayer != null) {
            return;
        }
        if (_playPath == null) {
            // With no file, the element still reports Loaded, and updateCaption shows the no-file
            // text.
            setLoadContentState(Status.LoadState.Loaded);
            return;
        }
        // Stays false until onPrepared; isPlayerReady and isMediaPlaying check it.
        _isPrepared = false;
        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);
        try {
            _mediaPlayer.setDataSource(_playPath);
            _mediaPlayer.setLooping(_layoutElementDescription.isLoop());
            // Returns at once; the prepared, completion and error callbacks come later through the
            // looper of the creating thread.
            _mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot play " + _playPath + ": " + e);
            // setDataSource throws IOException for an unreadable path and runtime exceptions for
            // bad states or arguments; both cases end the same way.
            onPlayerFailed();
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "Cannot play " + _playPath + ": " + e);
            onPlayerFailed();
        }
    }

    private void onPlayerFailed() {
        releasePlayer();
        // With no path, later startMedia calls stop at preparePlayer's null check instead of
        // retrying the broken file.
        _playPath = null;
        updateCaption();
        setLoadContentState(Status.LoadState.Loaded);
    }

    private void releasePlayer() {
        // Cancels a start requested before preparation ended, so a later player does not start on
        // its own.
        _playWhenPrepared = false;
        if (_mediaPlayer != null) {
            boolean wasPlaying = isMediaPlaying();
            if (wasPlaying) {
                // Keeps the position in _pendingSeek; startRecording and deleteRecord reset it to
                // 0 right after.
                _pendingSeek = _mediaPlayer.getCurrentPosition();
                performStopped();
            }
            // Keeps the channel map from pointing at a released sound.
            leaveChannel();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        _isPrepared = false;
        if (_controller != null) {
            _controller.refresh();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that has since been released and replaced.
        if (mp != _mediaPlayer) {
            return;
        }
        onPlayerPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A looping player is not treated as finished.
        if (mp != _mediaPlayer || mp.isLooping()) {
            return;
        }
        leaveChannel();
        performStopped();
        performCompleted();
        // The next play starts from the beginning.
        _pendingSeek = 0;
        if (_controller != null) {
            _controller.refresh();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(LOG_TAG, "Player error " + what + "/" + extra + " on " + _playPath);
        if (mp == _mediaPlayer) {
            onPlayerFailed();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void updateCaption() {
        if (_controller == null) {
            return;
        }
        // The no-file caption appears only when nothing is recording and there is no path.
        if (_recorder == null && _playPath == null) {
            _controller.setCaption(getContext().getString(R.string.afdpreaderengine_lesound_no_file));
        } else {
            _controller.setCaption(_layoutElementDescription.getCaption());
        }
    }

    private void joinChannel() {
        int channel = _layoutElementDescription.getChannel();
        // A negative channel means no exclusion.
        if (channel < 0) {
            return;
        }
        LESound other = _playingByChannel.get(channel);
        // Registered before pausing the other sound: its pauseMedia calls leaveChannel, which
        // removes the entry only if it still points to that sound, so this entry stays.
        _playingByChannel.put(channel, this);
        if (other != null && other != this) {
            other.pauseMedia();
        }
    }

    private void leaveChannel() {
        // -1 when there is no description, so nothing is removed.
        int channel = _layoutElementDescription != null ? _layoutElementDescription.getChannel() : -1;
        if (channel >= 0 && _playingByChannel.get(channel) == this) {
            _playingByChannel.remove(channel);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Media controls
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void startMedia() {
        if (_recorder != null) {
            return;
        }
        // Lazily prepares again, for example after a record switched the path while unloaded; with
        // no path it gives up.
        if (_mediaPlayer == null) {
            preparePlayer();
            if (_mediaPlayer == null) {
                return;
            }
        }
        if (!_isPrepared) {
            // Still preparing: the prepared callback handles the start.
            _playWhenPrepared = true;
            return;
        }
        // Prevents a second started event for a sound already playing.
        if (!_mediaPlayer.isPlaying()) {
            joinChannel();
            _mediaPlayer.start();
            performStarted();
        }
        if (_controller != null) {
            _controller.refresh();
        }
    }

    @Override
    public void pauseMedia() {
        // Pausing also cancels a start that is waiting for preparation.
        _playWhenPrepared = false;
        if (_mediaPlayer != null && _isPrepared && _mediaPlayer.isPlaying()) {
            _mediaPlayer.pause();
            leaveChannel();
            performPaused();
        }
        if (_controller != null) {
            _controller.refresh();
        }
    }

    /**
     * Stops and rewinds.
     */
    @Override
    public void resetMedia() {
        _playWhenPrepared = false;
        _pendingSeek = 0;
        if (_mediaPlayer != null && _isPrepared) {
            boolean wasPlaying = _mediaPlayer.isPlaying();
            if (wasPlaying) {
                _mediaPlayer.pause();
                leaveChannel();
            }
            _mediaPlayer.seekTo(0);
            // Reported even when the sound was prepared but not playing.
            performStopped();
        }
        if (_controller != null) {
            _controller.refresh();
        }
    }

    @Override
    protected boolean isPlayerReady() {
        return _mediaPlayer != null && _isPrepared;
    }

    @Override
    protected void seekPlayer(int position) {
        _mediaPlayer.seekTo(position);
    }

    @Override
    protected int getPlayerPosition() {
        return _mediaPlayer.getCurrentPosition();
    }

    @Override
    protected int getPlayerDuration() {
        return _mediaPlayer.getDuration();
    }

    @Override
    public boolean isMediaPlaying() {
        return _mediaPlayer != null && _isPrepared && _mediaPlayer.isPlaying();
    }

    @Override
    public void onMediaControllerFullScreen() {
    }

    // /////////////////////////////////////////////////////////////////////////
    // Recording (actions 822, 823, 824)
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Starts recording the microphone into the record file (replacing a previous record). Needs
     * the RECORD_AUDIO permission: when it is missing it is requested and nothing is recorded.
     */
    public void startRecording() {
        if (_recorder != null) {
            return;
        }
        File record = getRecordFile();
        if (record == null) {
            Log.w(LOG_TAG, "No cache folder to record into");
            return;
        }
        // On Android 6 and later without the grant, the permission is requested and this call
        // records nothing; the action has to be sent again.
        if (!hasRecordPermission()) {
            return;
        }
        // Closes the player on the current file before the record file is written; the new record
        // plays from its start.
        releasePlayer();
        _pendingSeek = 0;
        File parent = record.getParentFile();
        if (parent != null && !parent.exists()) {
            // setOutputFile needs the folder to exist.
            parent.mkdirs();
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output, then
            // prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(record.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot record: " + e);
            // On failure _recorder stays null, so the element is not in recording state.
            recorder.release();
            return;
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "Cannot record: " + e);
            recorder.release();
            return;
        }
        _recorder = recorder;
        _recordStart = SystemClock.elapsedRealtime();
        if (_controller != null) {
            _controller.setRecording(true);
            _controller.show();
        }
        // First tick at once, then every RECORD_TICK.
        _handler.post(_recordTickRunnable);
    }

    /**
     * Ends the recording; the record becomes the sound played.
     */
    public void stopRecording() {
        if (_recorder == null) {
            return;
        }
        MediaRecorder recorder = _recorder;
        // Cleared first so the tick runnable stops and a second stop returns early.
        _recorder = null;
        _handler.removeCallbacks(_recordTickRunnable);
        boolean recorded = true;
        try {
            // MediaRecorder.stop throws when no valid data was received.
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any data was written.
            recorded = false;
        }
        recorder.release();
        File record = getRecordFile();
        if (!recorded && record != null) {
            // An empty or broken record is removed so findPlayPath falls back to the source.
            record.delete();
        }
        if (_controller != null) {
            _controller.setRecording(false);
        }
        useRecordOrSource();
    }

    /**
     * Deletes the record; the original sound is played again.
     */
    public void deleteRecord() {
        if (_recorder != null) {
            // Closes the recorder before its file is deleted.
            stopRecording();
        }
        File record = getRecordFile();
        // Without a record, the player is left as it is.
        if (record != null && record.exists()) {
            releasePlayer();
            _pendingSeek = 0;
            record.delete();
            useRecordOrSource();
        }
    }

    private void useRecordOrSource() {
        releasePlayer();
        _playPath = findPlayPath();
        updateCaption();
        // The controller exists from the first onLoad until onDestroy; before that, onLoad
        // prepares the player itself.
        if (_controller != null) {
            preparePlayer();
        }
    }

    private boolean hasRecordPermission() {
        Context context = getContext();
        // Below Android 6 the permission is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // requestPermissions needs an Activity; from any other context the permission is only
        // missing.
        if (context instanceof Activity) {
            ((Activity) context).requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
        }
        Log.w(LOG_TAG, "RECORD_AUDIO not granted");
        return false;
    }

    /**
     * @return the file of this element's record, in the document cache folder (null without
     *         cache folder or id).
     */
    private File getRecordFile() {
        if (_layoutElementDescription == null || _layoutElementDescription.getCacheDirPath() == null
                || _layoutElementDescription.getID() == null) {
            return null;
        }
        // One record per element id: for the id snd1, the file is record_snd1.m4a.
        return new File(_layoutElementDescription.getCacheDirPath(), "record_" + _layoutElementDescription.getID() + ".m4a");
    }

    // /////////////////////////////////////////////////////////////////////////
    // Source
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Path or URL a media player can open for the description's source: the URL itself, the
     * file, or for a crypted document a decrypted copy in the cache folder (made on the first
     * call; may take a while, so call it off the main thread). Null when there is no source.
     */
    public static String getPlayablePath(LESoundDescription description) {
        if (description == null || description.getFileSource() == null) {
            return null;
        }
        FileSource source = description.getFileSource();
        String path = source.getAbsoluteFilePath();
        // Stream and URL paths are handed to the player as they are; a null path gives null.
        if (path == null || source.getType() == Constants.FileSourceType.URL || source.getType() == Constants.FileSourceType.Flux) {
            return path;
        }
        File file = new File(path);
        // A local source that is not a file gives null.
        if (!file.isFile()) {
            return null;
        }
        InputStreamFactory factory = InputStreamFactory.getInstance();
        // A plain document, or one with no cache folder, is played from the source file.
        if (!factory.isZaveCrypted() || description.getCacheDirPath() == null) {
            return path;
        }
        File cacheDir = new File(description.getCacheDirPath());
        // Element id and file name together keep copies of different elements apart.
        File decrypted = new File(cacheDir, "media_" + description.getID() + "_" + file.getName());
        // One lock for all sounds, so two elements never write the same copy at once.
        synchronized (LESound.class) {
            // Reuses a non-empty copy that is not older than the source.
            if (decrypted.isFile() && decrypted.length() > 0 && decrypted.lastModified() >= file.lastModified()) {
                return decrypted.getAbsolutePath();
            }
            cacheDir.mkdirs();
            // Written under a temporary name and renamed at the end, so a partial copy never
            // passes the check above.
            File temp = new File(cacheDir, decrypted.getName() + ".tmp");
            InputStream in = factory.createInputStream(path);
            if (in == null) {
                return null;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                IOUtils.copy(in, out);
                out.close();
                out = null;
                if (!temp.renameTo(decrypted)) {
                    return null;
                }
                return decrypted.getAbsolutePath();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Cannot decrypt " + path + ": " + e);
                temp.delete();
                return null;
            } finally {
                try {
                    in.close();
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
