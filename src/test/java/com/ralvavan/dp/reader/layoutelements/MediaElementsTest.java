/*
 * Checks that sound and video elements obey the media actions of buttons on the page, that sounds
 * share a channel, that a sound records from the microphone and then plays the record, and that
 * video full screen gives back its position. Robolectric plays no real media, so the tests
 * register durations with ShadowMediaPlayer, call VideoView's prepared listener themselves and
 * read player state through shadows. Buttons are scenes that hold only an action: controls places
 * them and press hits them by matching coordinates. Each full-screen result is handed back to the
 * reader with receiveResult.
 */
package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.widget.VideoView;

import com.ralvavan.dp.reader.ReaderFixture;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.layoutelements.video.LEVideoFullScreenActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Sounds and videos of a page, driven by the media actions of the page's buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaElementsTest {

    /**
     * A fresh folder for each test, holding the document and its media files.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void close() {
        ElementPage.closeAll();
    }

    /** Buttons at the bottom of the page running start, pause, toggle, reset and go-to 4 s on the target. */
    private static String controls(String target) {
        String[] actions = {"<action type=\"812\" targetId=\"" + target + "\"/>", "<action type=\"814\" targetId=\"" + target + "\"/>",
                "<action type=\"815\" targetId=\"" + target + "\"/>", "<action type=\"813\" targetId=\"" + target + "\"/>",
                "<action type=\"-20\" targetId=\"" + target + "\" position=\"4000\" playing=\"true\"/>"};
        StringBuilder scenes = new StringBuilder();
        // Button i spans x from 0.02 + 0.19 i to 0.17 + 0.19 i and y from 0.85 to 0.95; for
        // example, button 4 covers 0.78 to 0.93, and neighbouring buttons stay 0.04 apart.
        for (int i = 0; i < actions.length; i++) {
            scenes.append(ElementPage.scene("c" + i, 0.02 + i * 0.19, 0.85, 0.15, 0.1, actions[i]));
        }
        return scenes.toString();
    }

    private static void press(Activity reader, int control) {
        // Taps 0.03 to the right of the button's left edge, at mid height: control 2 gives (0.43,
        // 0.9), inside 0.40 to 0.55.
        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.05 + control * 0.19, 0.9));
    }

    @Test
    public void soundActionsStartPauseToggleResetAndMoveThePlayback() throws Exception {
        File doc = _tmp.newFolder("doc");
        ReaderFixture.write(doc, "media/a.mp3", "sound", "media/b.mp3", "other sound");
        // Both files are registered as 10 s long with no preparation delay, so Robolectric's
        // player can prepare them and advance their position.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(doc, "media/a.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(doc, "media/b.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // snd and other share channel 1; scene o is a button that starts other, tapped later at
        // (0.2, 0.65), inside 0.1..0.3 x 0.6..0.7.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("s", 0.1, 0.1, 0.8, 0.1, "<sound id=\"snd\" channel=\"1\"><fileSource path=\"media/a.mp3\"/></sound>")
                        + ElementPage.scene("t", 0.1, 0.3, 0.8, 0.1, "<sound id=\"other\" channel=\"1\"><fileSource path=\"media/b.mp3\"/></sound>")
                        + ElementPage.scene("o", 0.1, 0.6, 0.2, 0.1, "<action type=\"812\" targetId=\"other\"/>")
                        + controls("snd")}, null);
        LESound sound = (LESound) ElementPage.element(reader, "snd");
        LESound other = (LESound) ElementPage.element(reader, "other");
        assertFalse(sound.isMediaPlaying());

        press(reader, 0);
        assertTrue("start", sound.isMediaPlaying());
        // 300 ms of playback gives the pause a non-zero position to keep.
        ReaderFixture.run(300);
        press(reader, 1);
        assertFalse("pause", sound.isMediaPlaying());
        int paused = sound.getMediaCurrentPosition();
        assertTrue(paused > 0);
        press(reader, 2);
        assertTrue("toggle plays on", sound.isMediaPlaying());
        assertTrue(sound.getMediaCurrentPosition() >= paused);
        press(reader, 3);
        assertFalse("reset stops", sound.isMediaPlaying());
        assertEquals("and rewinds", 0, sound.getMediaCurrentPosition());
        // The go-to button carries position 4000 and playing true, so the sound restarts at 4 s
        // even after the reset.
        press(reader, 4);
        assertTrue("go to plays", sound.isMediaPlaying());
        assertTrue("from 4 s", sound.getMediaCurrentPosition() >= 4000);

        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.2, 0.65));
        assertTrue(other.isMediaPlaying());
        assertFalse("one sound per channel", sound.isMediaPlaying());
    }

    @Test
    public void recordActionsRecordTheMicrophoneAndTheRecordPlaysInsteadOfTheSourceUntilDeleted() throws Exception {
        // Microphone access is granted in the test application before the document opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File doc = _tmp.newFolder("doc");
        ReaderFixture.write(doc, "media/a.mp3", "sound");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(doc, "media/a.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("s", 0.1, 0.1, 0.8, 0.1, "<sound id=\"snd\"><fileSource path=\"media/a.mp3\"/></sound>")
                        + ElementPage.buttons("<action type=\"822\" targetId=\"snd\"/>", "<action type=\"823\" targetId=\"snd\"/>",
                                "<action type=\"824\" targetId=\"snd\"/>", "<action type=\"812\" targetId=\"snd\"/>")}, null);
        LESound sound = (LESound) ElementPage.element(reader, "snd");
        // 10000 is the duration registered for a.mp3, so the source itself is loaded before any
        // recording.
        assertEquals("the source is loaded", 10000, sound.getMediaDuration());

        // The four buttons made by ElementPage.buttons are indexed in order: 0 records, 1 stops, 2
        // deletes the record and 3 starts playback.
        ElementPage.press(reader, 0);
        // The element's recorder is private and is read by field name; its shadow reports state,
        // audio source and output path.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(sound, "_recorder"));
        assertEquals("822 records", ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        File record = new File(recorder.getOutputPath());
        // Robolectric's recorder writes nothing: these bytes stand for what the device's recorder
        // writes while recording (the record replaces the source only once it holds data)
        FileOutputStream out = new FileOutputStream(record);
        out.write("recorded".getBytes("UTF-8"));
        out.close();
        // A duration of 3000 ms tells the record apart from the 10 s source when the duration is
        // read later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        ElementPage.press(reader, 1);
        assertEquals("823 stops and releases the recorder", ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // Starting now plays the record instead of a.mp3.
        ElementPage.press(reader, 3);
        assertTrue(sound.isMediaPlaying());
        assertEquals("the record plays", 3000, sound.getMediaDuration());

        // Once the record is deleted and playback stopped, starting again falls back to a.mp3.
        ElementPage.press(reader, 2);
        assertFalse("824 deletes the record", record.exists());
        assertFalse(sound.isMediaPlaying());
        ElementPage.press(reader, 3);
        assertTrue(sound.isMediaPlaying());
        assertEquals("the source plays again", 10000, sound.getMediaDuration());
    }

    @Test
    public void videoActionsDriveItsPlayerAndFullScreenReturnsItsPosition() throws Exception {
        File doc = _tmp.newFolder("doc");
        ReaderFixture.write(doc, "media/v.mp4", "video");
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("v", 0.1, 0.1, 0.8, 0.4, "<video id=\"vid\"><fileSource path=\"media/v.mp4\"/></video>")
                        + ElementPage.scene("f", 0.1, 0.6, 0.2, 0.1, "<action type=\"803\" targetId=\"vid\"/>")
                        + controls("vid")}, null);
        LEVideo video = (LEVideo) ElementPage.element(reader, "vid");
        // The element holds a VideoView, whose shadow records the path it was given, its state and
        // its listeners.
        VideoView view = ReaderFixture.find(video, VideoView.class);
        ShadowVideoView player = shadowOf(view);
        // The fileSource path is resolved inside the document folder.
        assertEquals(new File(doc, "media/v.mp4").getPath(), player.getVideoPath());
        // Robolectric's VideoView plays nothing: the test says when the video is ready
        player.getOnPreparedListener().onPrepared(new MediaPlayer());

        // Start and toggle leave the shadow in START; pause and reset leave it in PAUSE.
        press(reader, 0);
        assertEquals("start", ShadowVideoView.START, player.getCurrentVideoState());
        press(reader, 1);
        assertEquals("pause", ShadowVideoView.PAUSE, player.getCurrentVideoState());
        press(reader, 2);
        assertEquals("toggle", ShadowVideoView.START, player.getCurrentVideoState());
        press(reader, 3);
        assertEquals("reset", ShadowVideoView.PAUSE, player.getCurrentVideoState());
        // Reset also seeks back to 0.
        assertEquals(0, view.getCurrentPosition());
        press(reader, 4);
        assertEquals("go to", ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(4000, view.getCurrentPosition());

        // full screen goes on from there; what it reached comes back to the page
        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.2, 0.65));
        // The button in scene f, tapped at (0.2, 0.65), pauses the page's player before full
        // screen opens.
        assertEquals("paused on the page", ShadowVideoView.PAUSE, player.getCurrentVideoState());
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(LEVideoFullScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from the intent the page started, so only that intent can give it the 4000 ms
        // position and the playing state checked below.
        LEVideoFullScreenActivity fullScreen = ElementPage.track(Robolectric.buildActivity(LEVideoFullScreenActivity.class, started.intent)
                .setup().visible());
        VideoView big = ReaderFixture.find(fullScreen, VideoView.class);
        // Called by hand, as on the page, before the position and state are read.
        shadowOf(big).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(4000, big.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(big).getCurrentVideoState());
        // Seeks in full screen to 7000 ms, a position the page's player never had.
        fullScreen.onMediaControllerSeekTo(7000);
        fullScreen.finish();
        // Finishing returns nothing on its own in Robolectric, so the result code and intent are
        // passed to the reader by hand.
        shadowOf(reader).receiveResult(started.intent, shadowOf(fullScreen).getResultCode(), shadowOf(fullScreen).getResultIntent());
        // Gives the page time to apply the result.
        ReaderFixture.run(300);

        // 7000 came only from full screen, so the position made it back, and playback resumed on
        // the page.
        assertEquals(7000, video.getMediaCurrentPosition());
        assertEquals("plays on in the page", ShadowVideoView.START, player.getCurrentVideoState());
    }
}
