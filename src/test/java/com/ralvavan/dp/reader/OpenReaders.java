package com.ralvavan.dp.reader;

import android.content.Intent;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.events.DispatchListenersManager;

import org.junit.rules.ExternalResource;

import java.io.File;

/**
 * Opens readers through ReaderFixture. The app never has two readers open, but tests leave theirs
 * open: the process-wide event well, event bus and gallery a reader takes would still be the ones of
 * a reader opened by an earlier test (possibly left locked by its guided reading, or holding another
 * gallery). They are given back before and after each test, as closing that reader would.
 */
final class OpenReaders extends ExternalResource {

    ReaderPrivateActivity open(File folder) throws Exception {
        return ReaderFixture.open(folder, "issue1").get();
    }

    ReaderPrivateActivity open(Intent intent) {
        return ReaderFixture.open(intent).get();
    }

    @Override
    protected void before() {
        releaseShared();
    }

    @Override
    protected void after() {
        releaseShared();
    }

    private static void releaseShared() {
        EventWellLayout.releaseInstance();
        DispatchListenersManager.releaseInstance();
        GalleryControler.release();
    }
}
