package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.utils.DisplayStateType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The document gallery (gallery.xml): opened from the reader's menu and from gallery actions, its modes and bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderGalleryTest {

    private static final int QUIT = Color.RED;
    private static final int GRID = Color.GREEN;
    private static final int FULL_SCREEN = Color.BLUE;
    private static final int DETAIL = Color.YELLOW;

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Rule
    public OpenReaders _readers = new OpenReaders();

    private static String png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** A one-page document whose menu has the gallery item and an action item per gallery mode. */
    private File document() throws Exception {
        return ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages><spread pageId=\"0\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\""
                        + " height=\"1024\"/></pages></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0"),
                "gui.xml", "<gui><menuBar type=\"0\" position=\"1\"><item type=\"19\" title=\"Gallery\"/>"
                        + "<item type=\"10\" title=\"Grid\"><action type=\"825\" imageStarter=\"Town\" mode=\"0\"/></item>"
                        + "<item type=\"10\" title=\"Full\"><action type=\"825\" imageStarter=\"Town\" mode=\"1\"/></item>"
                        + "<item type=\"10\" title=\"Detail\"><action type=\"825\" imageStarter=\"Town\" mode=\"2\"/></item>"
                        + "</menuBar></gui>",
                "gallery.xml", "<gallery><layout folder=\"skin\" version=\"1\"><quitButton image=\"quit.png\"/>"
                        + "<galleryButton image=\"grid.png\"/><fullscreenButton image=\"full.png\"/><detailButton image=\"detail.png\"/><groups><group/></groups></layout>"
                        + "<sort name=\"By author\" sort=\"author\"/><sort name=\"By place\" sort=\"place\"/>"
                        + "<image fileName=\"sea.png\" displayName=\"Sea\" author=\"Bob\" place=\"Nice\"/>"
                        + "<image fileName=\"hill.png\" displayName=\"Hill\" author=\"Ann\" place=\"Rome\"/>"
                        + "<image fileName=\"town.png\" displayName=\"Town\" author=\"Bob\" place=\"Rome\"/></gallery>",
                "skin/quit.png", png(QUIT), "skin/grid.png", png(GRID), "skin/full.png", png(FULL_SCREEN), "skin/detail.png", png(DETAIL),
                "sea.png", png(Color.CYAN), "hill.png", png(Color.MAGENTA), "town.png", png(Color.GRAY));
    }

    /** Opens the reader, shows its menu and taps the item with that title; returns the activity it started. */
    private static Intent fromMenu(ReaderPrivateActivity reader, String title) {
        View root = reader.getWindow().getDecorView();
        if (reader.getReaderBarManager().getMenuBarDisplayStateType() != DisplayStateType.ADDED) {
            Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
            ReaderFixture.run(500);
        }
        Gestures.withText(root, title).performClick();
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertTrue(title + " started nothing", started != null);
        return started;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        ReaderFixture.run(300);
        return activity;
    }

    /** The button of the gallery bar whose image has that colour. */
    private static View barButton(Activity activity, int color) {
        for (View v : Gestures.all(activity.getWindow().getDecorView())) {
            if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                if (bitmap.getWidth() == 20 && bitmap.getPixel(10, 10) == color) {
                    return v;
                }
            }
        }
        throw new AssertionError("no bar button");
    }

    /** The texts of the grid, top to bottom: group headers and image names. */
    private static List<String> grid(GalleryActivity gallery) {
        List<String> texts = new ArrayList<String>();
        for (View v : Gestures.all(ReaderFixture.find(gallery, ScrollView.class))) {
            if (v instanceof TextView) {
                texts.add(String.valueOf(((TextView) v).getText()));
            }
        }
        return texts;
    }

    /** The colour behind the screen's content. */
    private static int background(Activity activity) {
        return ((ColorDrawable) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }

    private static String shownImage(Activity activity) {
        ViewPager pager = ReaderFixture.find(activity, ViewPager.class);
        return GalleryActivity.getDisplayNameAt(GalleryControler.getInstance(), pager.getCurrentItem());
    }

    @Test
    public void theMenuOpensTheGridWhichSortsGroupsAndSwitchesMode() throws Exception {
        ReaderPrivateActivity reader = _readers.open(document());
        Intent intent = fromMenu(reader, "Gallery");
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        GalleryActivity gallery = start(GalleryActivity.class, intent);

        // first sort by default: groups by author
        assertEquals(java.util.Arrays.asList("Ann", "Hill", "Bob", "Sea", "Town"), grid(gallery));
        // the gallery gives no colours (a <group> without textColor, no <background>): the defaults stay
        assertEquals(Color.WHITE, ((TextView) Gestures.withText(gallery.getWindow().getDecorView(), "Ann")).getCurrentTextColor());
        assertEquals(Color.BLACK, background(gallery));
        Gestures.withText(gallery.getWindow().getDecorView(), "By place").performClick();
        ReaderFixture.run(300);
        assertEquals(java.util.Arrays.asList("Nice", "Sea", "Rome", "Hill", "Town"), grid(gallery));

        barButton(gallery, DETAIL).performClick();
        Intent detailIntent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GalleryDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        GalleryDetailActivity detail = start(GalleryDetailActivity.class, detailIntent);
        // the image first shown (the first one, Hill, by author) stays the current one through the sort
        assertEquals("Hill", shownImage(detail));
        assertEquals(Color.BLACK, background(detail));

        barButton(detail, FULL_SCREEN).performClick();
        Intent fullIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(LEImageListFullScreenActivity.class.getName(), fullIntent.getComponent().getClassName());
        assertTrue(detail.isFinishing());
        LEImageListFullScreenActivity full = start(LEImageListFullScreenActivity.class, fullIntent);
        assertEquals("Hill", shownImage(full));

        barButton(full, GRID).performClick();
        Intent gridIntent = shadowOf(full).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gridIntent.getComponent().getClassName());
        assertTrue(full.isFinishing());

        barButton(gallery, QUIT).performClick();
        assertTrue(gallery.isFinishing());
        assertTrue(GalleryControler.getInstance().isGalleryQuitted());
    }

    @Test
    public void aGalleryActionOpensEachModeOnItsImage() throws Exception {
        ReaderPrivateActivity reader = _readers.open(document());

        Intent intent = fromMenu(reader, "Grid");
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        GalleryActivity gallery = start(GalleryActivity.class, intent);
        assertEquals(2, GalleryControler.getInstance().getItemPosition());

        intent = fromMenu(reader, "Full");
        assertEquals(LEImageListFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Town", shownImage(start(LEImageListFullScreenActivity.class, intent)));

        intent = fromMenu(reader, "Detail");
        assertEquals(GalleryDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Town", shownImage(start(GalleryDetailActivity.class, intent)));
    }
}
