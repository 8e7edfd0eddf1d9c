package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ListView;

import com.ralvavan.dp.reader.ReaderFixture;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.layoutelements.draw.LEColorPicker;
import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.layoutelements.draw.SimpleDrawActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;

/** The colour picker and drawing elements of a page, and the full-screen drawing screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawElementsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void close() {
        ElementPage.closeAll();
    }

    @Test
    public void strokesOfThePickedColourFillEraserAndShakeChangeTheDrawnPixels() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        File doc = _tmp.newFolder("doc");
        ElementPage.png(new File(doc, "img/palette.png"), Color.GREEN, 10, 10);
        ElementPage.png(new File(doc, "img/brush.png"), Color.WHITE, 8, 8);
        // the overlay: transparent, split in two areas by a black line down its middle
        Bitmap overlay = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(overlay).drawRect(99, 0, 101, 100, paint(Color.BLACK));
        FileOutputStream out = new FileOutputStream(new File(doc, "img/overlay.png"));
        overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        String brush = "<brush brushSize=\"10\" brushOpacity=\"1\" brushPixelStep=\"2\"><fileSource path=\"img/brush.png\"/></brush>";
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("p", 0.05, 0.05, 0.2, 0.1, "<colorPicker id=\"pick\" colorChannel=\"1\"><fileSource path=\"img/palette.png\"/>"
                        + "</colorPicker>")
                        + ElementPage.scene("d", 0.1, 0.2, 0.8, 0.3, "<draw id=\"draw\" colorChannel=\"1\" eraseWhenShaked=\"true\">"
                        + "<color>#000000FF</color><overlay id=\"o1\" alphaTolerance=\"50\"><fileSource path=\"img/overlay.png\"/></overlay>"
                        + brush + "</draw>")
                        + ElementPage.scene("f", 0.05, 0.85, 0.2, 0.1, "<action type=\"-1\" name=\"fill\" targetId=\"draw\"/>")
                        + ElementPage.scene("e", 0.3, 0.85, 0.2, 0.1, "<action type=\"-1\" name=\"eraser\" targetId=\"draw\">" + brush
                        + "</action>")}, null);
        LEColorPicker picker = (LEColorPicker) ElementPage.element(reader, "pick");
        LEDraw draw = (LEDraw) ElementPage.element(reader, "draw");
        assertEquals("nothing drawn yet", Color.RED, ElementPage.pixel(reader, draw, 0.3, 0.5));
        assertEquals("the overlay shows", Color.BLACK, ElementPage.pixel(reader, draw, 0.5, 0.5));

        ElementPage.tap(reader, picker);
        ElementPage.swipe(reader, draw, 0.1, 0.9);
        assertEquals("the stroke has the picked colour", Color.GREEN, ElementPage.pixel(reader, draw, 0.3, 0.5));
        assertEquals("only along the stroke", Color.RED, ElementPage.pixel(reader, draw, 0.3, 0.1));

        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.1, 0.9));
        ElementPage.tapAt(reader, draw, 0.25, 0.1);
        ReaderFixture.run(500);
        assertEquals("fill covers the tapped area", Color.GREEN, ElementPage.pixel(reader, draw, 0.25, 0.9));
        assertEquals("up to the overlay's line", Color.RED, ElementPage.pixel(reader, draw, 0.75, 0.9));

        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.4, 0.9));
        ElementPage.swipe(reader, draw, 0.1, 0.9);
        assertEquals("the eraser shows the page again", Color.RED, ElementPage.pixel(reader, draw, 0.3, 0.5));
        assertEquals(Color.GREEN, ElementPage.pixel(reader, draw, 0.25, 0.9));

        // a shake: strong accelerations over half a second
        for (int i = 0; i < 12; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {20f, 20f, 20f}).setTimestamp(i * 50_000_000L).build());
        }
        ReaderFixture.run(300);
        assertEquals("a shake erases everything", Color.RED, ElementPage.pixel(reader, draw, 0.25, 0.9));
    }

    @Test
    public void aDrawingWithoutOverlayIsKeptWhenItsPageComesBack() throws Exception {
        File doc = _tmp.newFolder("doc");
        ElementPage.png(new File(doc, "img/brush.png"), Color.WHITE, 8, 8);
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("d", 0.1, 0.2, 0.8, 0.3, "<draw id=\"draw\" persistent=\"true\"><color>#000000FF</color>"
                        + "<brush brushSize=\"10\" brushOpacity=\"1\" brushPixelStep=\"2\"><fileSource path=\"img/brush.png\"/></brush></draw>"),
                "", ""}, null);
        LEDraw draw = (LEDraw) ElementPage.element(reader, "draw");
        ElementPage.swipe(reader, draw, 0.1, 0.9);
        int stroke = ElementPage.pixel(reader, draw, 0.3, 0.5);
        assertNotEquals("nothing drawn", Color.RED, stroke);

        // two pages on, the first one is unloaded, and its drawing saved
        ElementPage.reader(reader).goToPageInArticle(2, 0, false);
        ReaderFixture.run(1000);
        ElementPage.reader(reader).goToPageInArticle(0, 0, false);
        ReaderFixture.run(1000);

        draw = (LEDraw) ElementPage.element(reader, "draw");
        assertEquals(stroke, ElementPage.pixel(reader, draw, 0.3, 0.5));
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    @Test
    public void simpleDrawActionOpensTheDrawingScreenWithItsColours() throws Exception {
        File doc = _tmp.newFolder("doc");
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("b", 0.05, 0.85, 0.2, 0.1, "<action type=\"809\"><color value=\"#00FF00FF\"/><color value=\"#0000FFFF\"/>"
                        + "</action>")}, null);

        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.1, 0.9));
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(SimpleDrawActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = ElementPage.track(Robolectric.buildActivity(SimpleDrawActivity.class, intent).setup().visible());
        ReaderFixture.run(500);
        LEDraw draw = ReaderFixture.find(screen, LEDraw.class);
        assertEquals(Color.WHITE, ElementPage.pixel(screen, draw, 0.5, 0.5));

        ElementPage.swipe(screen, draw, 0.1, 0.9);
        assertEquals("drawn with the first colour", Color.GREEN, ElementPage.pixel(screen, draw, 0.5, 0.5));

        ListView colours = ReaderFixture.find(screen, ListView.class);
        View second = colours.getChildAt(1);
        colours.performItemClick(second, 1, colours.getItemIdAtPosition(1));
        int[] at = new int[2];
        draw.getLocationOnScreen(at);
        float y = at[1] + draw.getHeight() * 0.25f;
        ElementPage.drag(screen, at[0] + draw.getWidth() * 0.1f, y, at[0] + draw.getWidth() * 0.9f, y, 8);
        ReaderFixture.run(300);
        assertEquals("then with the colour chosen in the list", Color.BLUE, ElementPage.pixel(screen, draw, 0.5, 0.25));
    }
}
