package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.playeranime.MainPlayerGL;
import com.ralvavan.playerscreen.ComicFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/** ReaderFactory's choice of comic player; the screen player's side is in PlayerScreenActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class ReaderFactoryComicTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void aComicMadeForOtherDevicesTooGoesToTheAnimatedPlayerWithItsPath() throws Exception {
        File folder = _tmp.newFolder("anime");
        ComicFolder.write(new File(folder, "comicInfo.xml"), "<comic xmlns=\"urn:test:comic\">"
                + "<devices><device type=\"Screen\"/><device type=\"Tablet\"/></devices>"
                + "<page file=\"p1.png\" width=\"10\" height=\"10\"/></comic>");

        Intent intent = ComicFolder.readerIntent(RuntimeEnvironment.getApplication(), folder);

        assertEquals(MainPlayerGL.class.getName(), intent.getComponent().getClassName());
        assertEquals(folder.getAbsolutePath(), intent.getStringExtra("AvePath"));
        MainPlayerGL player = Robolectric.buildActivity(MainPlayerGL.class, intent).setup().get();
        TextView text = (TextView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString(), text.getText().toString().contains(folder.getAbsolutePath()));
    }

    @Test
    public void aFolderWithoutADescriptionIsRefused() throws Exception {
        File folder = _tmp.newFolder("empty");

        Object result = ComicFolder.startReader(RuntimeEnvironment.getApplication(), folder);

        assertTrue(String.valueOf(result), result instanceof FileNotFoundException);
    }
}
