package com.ralvavan.dp.reader.parser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvavan.dp.reader.model.AVEDocument;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes a document folder for a test and parses it through AVEDocumentController as ReaderActivity does. */
final class DocumentFolder {

    /** What the listener was told. */
    static final class Result {
        volatile boolean done;
        boolean success;
        AVEDocument document;
    }

    private DocumentFolder() {
    }

    /** Writes the files (name, content, name, content…) into the folder. */
    static File write(File folder, String... namesAndContents) throws Exception {
        for (int i = 0; i < namesAndContents.length; i += 2) {
            File file = new File(folder, namesAndContents[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    /** documentInfo with one start reader. */
    static String documentInfo(String type, String fileName) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><documentInfo><readers><reader id=\"r\" type=\"" + type
                + "\" startReader=\"true\" fileName=\"" + fileName + "\" toc=\"toc.xml\"/></readers>"
                + "<document><title>Test</title></document></documentInfo>";
    }

    static Result parse(File folder) {
        final Result result = new Result();
        AVEDocumentController controller = new AVEDocumentController(RuntimeEnvironment.getApplication(), folder.getAbsolutePath());
        controller.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {
            @Override
            public void onAVEDocumentParsed(boolean success, AVEDocument document) {
                result.success = success;
                result.document = document;
                result.done = true;
            }
        });
        controller.parseDocumentAsync();
        long end = System.currentTimeMillis() + 20000;
        while (!result.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("the listener was not called", result.done);
        return result;
    }

    /** Path with duplicate separators folded, for comparing file paths. */
    static String path(String path) {
        return path == null ? null : new File(path).getPath();
    }
}
