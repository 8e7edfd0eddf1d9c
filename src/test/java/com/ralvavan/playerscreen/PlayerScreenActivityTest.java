/*
 * Robolectric tests of PlayerScreenActivity that write the test comic, open it through
 * ReaderFactory's intent and drive the player view with real touch and key events, menu items and
 * dialog buttons. After every event the tests advance the main looper and draw frames until the
 * view settles. They then read its page, scene and shot ids and count exact page-colour pixels in
 * a rendered bitmap. Every test runs on a fresh temporary folder with PlayerSettings reset.
 */
package com.ralvavan.playerscreen;

import static com.ralvavan.playerscreen.ComicFolder.BLUE;
import static com.ralvavan.playerscreen.ComicFolder.GREEN;
import static com.ralvavan.playerscreen.ComicFolder.MAGENTA;
import static com.ralvavan.playerscreen.ComicFolder.RED;
import static com.ralvavan.playerscreen.ComicFolder.YELLOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralvavan.playerscreen.screenview.AFPlayerView;
import com.ralvavan.utils.players.PlayerSettings;
import com.ralvavan.xml.screen.AveShot;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen comic player, opened as the app opens a comic folder (ReaderFactory's intent), with
 * the page drawn for real: each page region of the test comic has its own colour, and the mask
 * dims what the camera does not frame, so the pure colours on screen tell what is framed and at
 * which zoom (a 320x300 shot framed at full size shows 96000 pixels of its colour).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenActivityTest {

    /**
     * These are the only colours visibleColors counts; dimmed or blended pixels match none of
     * them.
     */
    private static final int[] COLORS = { RED, GREEN, BLUE, YELLOW, MAGENTA };

    /**
     * The rule gives each test an empty folder and deletes it afterwards, so newFolder("comic")
     * cannot clash between tests.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * _activity and _view are set by open, so every test must open a comic before using them.
     */
    private PlayerScreenActivity _activity;
    private AFPlayerView _view;

    @Before
    public void setUp() throws Exception {
        // the player settings are a process-wide singleton: start each test from the defaults
        Field instance = PlayerSettings.class.getDeclaredField("_instance");
        // setAccessible lets set write the field whatever its declared access; the null receiver
        // works because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void open(String devices) throws Exception {
        // With an empty devices string the comicInfo.xml has no devices element at all.
        open(ComicFolder.writeTwoPageComic(_tmp.newFolder("comic"), devices));
    }

    private void open(File folder) throws Exception {
        Intent intent = ComicFolder.readerIntent(RuntimeEnvironment.getApplication(), folder);
        // The intent must target PlayerScreenActivity; otherwise the test stops before the
        // activity is built.
        assertEquals(PlayerScreenActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so the view is attached and
        // sized when it is looked up.
        _activity = Robolectric.buildActivity(PlayerScreenActivity.class, intent).setup().get();
        // The player view is expected as the first child of the content frame, and the cast fails
        // the test if it is anything else.
        _view = (AFPlayerView) ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
        settle();
    }

    private Bitmap frame() {
        // Drawing into an off-screen bitmap the size of the view runs its onDraw, which both
        // captures the screen and moves running animations on.
        Bitmap bitmap = Bitmap.createBitmap(_view.getWidth(), _view.getHeight(), Bitmap.Config.ARGB_8888);
        _view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Draws frames (the player animates in real time, in onDraw) until a page is shown and no
     * animation runs.
     */
    private void settle() {
        // The loop runs for up to 15 seconds, drawing a frame about every 15 ms, and always makes
        // at least one pass even if the view is already still.
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            frame();
            ComicFolder.sleep(15);
        } while (!(_view.isGestureAllowed() && !_view.isAnimationRunning()) && System.currentTimeMillis() < end);
        assertTrue("the player did not settle", _view.isGestureAllowed() && !_view.isAnimationRunning());
    }

    /** Pixels of each pure page colour on screen (what the mask leaves undimmed). */
    private Map<Integer, Integer> visibleColors() {
        Bitmap bitmap = frame();
        // getPixels fills one int per pixel row by row, with the stride equal to the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int pixel : pixels) {
            for (int color : COLORS) {
                if (pixel == color) {
                    // Only exact matches are counted, and a colour with no pixel never gets a key,
                    // so the map's size is the number of colours visible.
                    counts.put(color, counts.containsKey(color) ? counts.get(color) + 1 : 1);
                }
            }
        }
        return counts;
    }

    private String position() {
        AveShot shot = _view.getComicNavigationController().getCurrentShot();
        // For example this gives "p1/s1/s1a" inside a shot, or "p1/s2" when the current scene has
        // no shot.
        return _view.getCurrentPageID() + "/" + _view.getCurrentSceneID() + (shot != null ? "/" + shot.getShotID() : "");
    }

    /** The position, and its zone framed alone at full size (320x300 px of one colour). */
    private void assertFramedAlone(String position, int color) {
        assertEquals(position, position());
        Map<Integer, Integer> colors = visibleColors();
        // Exactly one pure colour may be visible; anything else from the page must be dimmed by
        // the mask or off screen.
        assertEquals(position + ": " + colors, 1, colors.size());
        // The 90000 floor leaves a margin under the 96000 pixels of a 320x300 shot shown at zoom
        // 1.
        assertTrue(position + ": " + colors, colors.get(color) != null && colors.get(color) >= 90000);
    }

    /** The whole first scene, zoomed out to fit the screen: both its shots, small. */
    private void assertWholeFirstScene() {
        assertEquals("p1/s1", position());
        Map<Integer, Integer> colors = visibleColors();
        // Only red and green should show, since the blue and yellow scenes below are masked.
        assertEquals(colors.toString(), 2, colors.size());
        // At the guided zoom of 0.5 that the free-mode test names, a 320x300 shot becomes 160x150
        // = 24000 pixels, inside the 10000 to 30000 window.
        assertTrue(colors.toString(), colors.get(RED) > 10000 && colors.get(RED) < 30000);
        assertTrue(colors.toString(), colors.get(GREEN) > 10000 && colors.get(GREEN) < 30000);
    }

    private void touch(long downTime, int action, float... xy) {
        // xy holds x,y pairs, one per finger: four floats make two pointers, with ids 0 and 1 in
        // order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long eventTime = SystemClock.uptimeMillis();
        // All events of one gesture share downTime while eventTime is the current clock, so the
        // view can measure how long the gesture has lasted.
        _view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // A frame is drawn after each event so any animation it starts can move.
        frame();
        // the next event comes 50 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private long down(float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        touch(downTime, MotionEvent.ACTION_DOWN, x, y);
        return downTime;
    }

    private void tap(float x, float y) {
        // Each touch call idles 50 ms, so the finger is held down for 50 ms.
        long downTime = down(x, y);
        touch(downTime, MotionEvent.ACTION_UP, x, y);
        // past the double tap time-out: a single tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
    }

    private void next() {
        // These points are 10 px inside the right and the left edge at mid height; next and
        // previous expect the player to read taps there as forward and back.
        tap(_view.getWidth() - 10, _view.getHeight() / 2);
    }

    private void previous() {
        tap(10, _view.getHeight() / 2);
    }

    private void drag(float fromX, float toX, float y) {
        long downTime = down(fromX, y);
        // The pointer moves in 50 px steps towards toX: drag(250, 150, 200) sends moves at 200 and
        // 150 and then lifts at 150.
        float step = fromX < toX ? 50 : -50;
        for (float x = fromX + step; step > 0 ? x <= toX : x >= toX; x += step) {
            touch(downTime, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(downTime, MotionEvent.ACTION_UP, toX, y);
        settle();
    }

    private AlertDialog chooseInMenu(String title) {
        // The menu is built fresh on each call, and its four titles must appear in exactly this
        // order before one is chosen by title.
        Menu menu = new RoboMenu(_activity);
        assertTrue(_activity.onCreateOptionsMenu(menu));
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals("[Pages, Settings, Instructions, Close]", titles.toString());
        _activity.onOptionsItemSelected(menu.getItem(titles.indexOf(title)));
        shadowOf(Looper.getMainLooper()).idle();
        // The returned dialog is the latest one shown, so the caller must check it belongs to the
        // item that was chosen.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The search is depth first and includes the root, so matches come in layout order; the
        // settings test depends on that to tell its two check boxes apart.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void opensAScreenComicOnTheFirstSceneOfItsFirstPage() throws Exception {
        open("<devices><device type=\"Screen\"/></devices>");

        assertEquals("Test comic", _activity.getTitle().toString());
        // The player must open in guided reading, not free navigation, with the first scene fitted
        // to the screen.
        assertFalse(_view.isModeFreeNavigation());
        assertWholeFirstScene();
    }

    @Test
    public void guidedReadingMovesShotByShotAndSceneBySceneAcrossPages() throws Exception {
        open("");

        // From the whole scene, the first next frames shot s1a and the second frames s1b; two
        // previous taps go back the same way.
        next();
        assertFramedAlone("p1/s1/s1a", RED);
        next();
        assertFramedAlone("p1/s1/s1b", GREEN);
        previous();
        assertFramedAlone("p1/s1/s1a", RED);
        previous();
        assertWholeFirstScene();
        // Three nexts go s1a, s1b and then scene s2, which has no shots and is framed whole.
        next();
        next();
        next();
        assertFramedAlone("p1/s2", BLUE);
        next();
        assertFramedAlone("p1/s3", YELLOW);
        next();
        // Page p2 declares no scene, so the test expects the player to show it as one scene with
        // the id p2-scene1.
        assertEquals("p2/p2-scene1", position());
        // More than 100000 magenta pixels means the page is framed well beyond the size of any
        // single 96000-pixel region.
        assertTrue(visibleColors().toString(), visibleColors().get(MAGENTA) > 100000);
        next();
        assertEquals("the last scene of the comic stays", "p2/p2-scene1", position());
        previous();
        assertFramedAlone("p1/s3", YELLOW);
        previous();
        assertFramedAlone("p1/s2", BLUE);
        previous();
        assertWholeFirstScene();
    }

    @Test
    public void aPageThatCannotBeDecodedIsPassedOver() throws Exception {
        File folder = ComicFolder.writeTwoPageComic(_tmp.newFolder("comic"), "");
        File info = new File(folder, "comicInfo.xml");
        // A page whose file holds text instead of an image is inserted between p1 and p2.
        ComicFolder.write(info, new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8).replace("<page id=\"p2\"",
                "<page id=\"broken\" file=\"pages/broken.png\" width=\"640\" height=\"940\"/><page id=\"p2\""));
        ComicFolder.write(new File(folder, "pages/broken.png"), "not an image");
        open(folder);

        // Five nexts lead from the whole first scene through s1a, s1b, s2 and s3, and the fifth
        // must land on p2 with the broken page skipped.
        for (int i = 0; i < 5; i++) {
            next();
        }
        assertEquals("p2/p2-scene1", position());
        assertTrue(visibleColors().toString(), visibleColors().get(MAGENTA) > 100000);
    }

    @Test
    public void freeModeZoomsPansAndTurnsPagesByGesture() throws Exception {
        open("");

        // pinch out: the fingers go from 100 to 200 px apart
        long downTime = down(110, 200);
        // The pointer index in the action bits marks the second finger, index 1, going down 100 px
        // from the first.
        touch(downTime, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200);
        touch(downTime, MotionEvent.ACTION_MOVE, 85, 200, 235, 200);
        touch(downTime, MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
        touch(downTime, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        // The second finger is lifted first, so the last UP carries only the remaining pointer.
        touch(downTime, MotionEvent.ACTION_UP, 60, 200);
        settle();
        assertTrue(_view.isModeFreeNavigation());
        float zoom = _view.getZoomInFreeNavigation();
        // The fingers end 200 px apart instead of 100, so the zoom should rise clearly above the
        // guided 0.5 and free navigation should begin.
        assertTrue("zoom " + zoom + " after the guided 0.5", zoom > 0.8f);
        float x = _view.getXInFreeNavigation();
        float y = _view.getYInFreeNavigation();

        drag(250, 150, 200);
        // A 100 px drag to the left moves the x of free navigation by -100 and leaves y and the
        // zoom unchanged.
        assertEquals(x - 100, _view.getXInFreeNavigation(), 1);
        assertEquals(y, _view.getYInFreeNavigation(), 1);
        assertEquals(zoom, _view.getZoomInFreeNavigation(), 0.001f);
        assertEquals("p1", _view.getCurrentPageID());

        // past the right edge of the page: the next page comes in
        drag(300, 0, 200);
        assertEquals("p2", _view.getCurrentPageID());
        assertTrue(visibleColors().toString(), visibleColors().get(MAGENTA) > 100000);

        // a double tap goes back to guided reading
        downTime = down(160, 200);
        // Both taps fall within the double-tap time-out, since each event is only 50 ms after the
        // one before.
        touch(downTime, MotionEvent.ACTION_UP, 160, 200);
        downTime = down(160, 200);
        touch(downTime, MotionEvent.ACTION_UP, 160, 200);
        settle();
        assertFalse(_view.isModeFreeNavigation());
    }

    @Test
    public void theMenuChoosesAPageShowsTheInstructionsAndCloses() throws Exception {
        open("");

        AlertDialog pages = chooseInMenu("Pages");
        assertEquals("Pages", shadowOf(pages).getTitle().toString());
        // The page list has one item per page, and item 1 is the second page.
        assertEquals(2, shadowOf(pages).getItems().length);
        assertEquals("Page 2", shadowOf(pages).getItems()[1].toString());
        shadowOf(pages).clickOnItem(1);
        settle();
        assertEquals("p2/p2-scene1", position());
        assertTrue(visibleColors().get(MAGENTA) > 100000);

        AlertDialog instructions = chooseInMenu("Instructions");
        assertTrue(instructions.isShowing());
        List<String> texts = new ArrayList<String>();
        for (TextView text : find(instructions.getWindow().getDecorView(), TextView.class)) {
            texts.add(text.getText().toString());
        }
        assertTrue(texts.toString(), texts.contains("Tap once to open the menu."));
        // The neutral button closes the dialog; idling the looper lets the dismissal take effect
        // before isShowing is checked.
        instructions.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(instructions.isShowing());

        chooseInMenu("Close");
        assertTrue(_activity.isFinishing());
    }

    @Test
    public void thePlayerHasNoTitleBarAndItsDialogsShowTheirWhiteTextOnDark() throws Exception {
        open("");
        // A null action bar means no title bar is drawn above the player.
        assertNull("a title bar above the player", _activity.getActionBar());

        View dialog = chooseInMenu("Instructions").getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(dialog.getWidth(), dialog.getHeight(), Bitmap.Config.ARGB_8888);
        dialog.draw(new Canvas(bitmap));
        TextView text = null;
        for (TextView view : find(dialog, TextView.class)) {
            // The TextView with this exact text is kept, and if several match, the last one found
            // wins.
            text = "The screen has three zones:".equals(view.getText().toString()) ? view : text;
        }
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // the background at the end of the short white line
        int background = bitmap.getPixel(at[0] + text.getWidth() - 2, at[1] + text.getHeight() / 2);
        // A red channel below 0x80 means the pixel is dark, not the white of the text.
        assertTrue(Integer.toHexString(background), Color.red(background) < 0x80);
    }

    @Test
    public void theSettingsDialogSavesTheMaskAndKeypadChoicesThatThePlayerThenApplies() throws Exception {
        open("");

        AlertDialog settings = chooseInMenu("Settings");
        List<CheckBox> boxes = find(settings.getWindow().getDecorView(), CheckBox.class);
        // The first box found is taken as the mask option and the second as the keypad option;
        // they start checked and unchecked.
        assertEquals(2, boxes.size());
        CheckBox mask = boxes.get(0);
        CheckBox keypad = boxes.get(1);
        assertTrue(mask.isChecked());
        assertFalse(keypad.isChecked());
        mask.performClick();
        keypad.performClick();
        settings.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isShowing());

        // The choices must be written to the preferences file named after the PlayerSettings
        // class, under the keys displayMask and keypadActivated.
        android.content.SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.ralvavan.utils.players.PlayerSettings", Context.MODE_PRIVATE);
        assertFalse(saved.getBoolean("displayMask", true));
        assertTrue(saved.getBoolean("keypadActivated", false));

        // back in the player window
        _activity.onWindowFocusChanged(true);
        // the key reaches the player view, which holds the focus on a device with a keypad
        _view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        _view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle();
        // With the keypad active, a right arrow press moves from the whole first scene to shot
        // s1a, just as a next tap does.
        assertEquals("p1/s1/s1a", position());
        // without the mask, the scene below the shot shows undimmed
        Map<Integer, Integer> colors = visibleColors();
        // With the mask off, blue scene s2 below the red shot is counted as well, since it is no
        // longer dimmed.
        assertTrue(colors.toString(), colors.get(RED) >= 90000 && colors.get(BLUE) != null);
    }

    @Test
    public void anUnreadableComicShowsAnErrorThatClosesThePlayer() throws Exception {
        File folder = _tmp.newFolder("broken");
        // The only page names no file and the comic has no id or title, yet ReaderFactory must
        // still return an intent to the player.
        ComicFolder.write(new File(folder, "comicInfo.xml"), "<comic><page id=\"p1\" width=\"10\" height=\"10\"/></comic>");
        Intent intent = ComicFolder.readerIntent(RuntimeEnvironment.getApplication(), folder);
        _activity = Robolectric.buildActivity(PlayerScreenActivity.class, intent).setup().get();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals("Error", shadowOf(error).getTitle().toString());
        List<String> texts = new ArrayList<String>();
        for (TextView text : find(error.getWindow().getDecorView(), TextView.class)) {
            texts.add(text.getText().toString());
        }
        assertTrue(texts.toString(), texts.contains("This comic cannot be read."));
        // The error dialog's neutral button must finish the activity.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(_activity.isFinishing());
    }
}
