package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.utils.zave.ZavePart;
import com.ralvavan.utils.zave.ZavePartParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader side of a multi-part (progressive) download of the open document. A page whose part
 * (its resource name) is not yet unpacked in the document's ".zavepart" folder is marked as
 * lacking its resources; while the download of the issue runs, the progress is passed to those
 * pages and to the document status, and each page is marked available as soon as its part is
 * there. The part of the page being read is asked for first.
 */
public class ZaveDownloadManager {

    private static final String PARTS_FOLDER = ".zavepart";

    private final Activity _activity;
    private final AVEDocument _document;
    private final String _issueId;
    private final String _documentPath;
    private final List<Page> _pendingPages = new ArrayList<Page>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private DownloadFollower _follower;

    public ZaveDownloadManager(Activity activity, AVEDocument document, String issueId) {
        _activity = activity;
        _document = document;
        _issueId = issueId;
        _documentPath = document.getDocumentPath();
        initPagesStatus();
        // A download is followed only when some page still waits for its part and there is an
        // issue id to match events against.
        if (!_pendingPages.isEmpty() && issueId != null && issueId.length() > 0) {
            _follower = new DownloadFollower(this);
            getDownloadManager().addListener(_follower);
        }
        // Progress -1 only sets the availability flag. With no pending page, the document is
        // marked available at once.
        updateDocumentStatus(-1);
    }

    private com.ralvavan.utils.zave.ZaveDownloadManager getDownloadManager() {
        return com.ralvavan.utils.zave.ZaveDownloadManager.getInstance(_activity);
    }

    /**
     * Marks every page of a multi-part document: available when it needs no part or its part is
     * unpacked, pending otherwise.
     */
    private void initPagesStatus() {
        // A document that is not multi-part has no pending page and stays fully available.
        if (_documentPath == null) {
            return;
        }
        List<ZavePart> parts = ZavePartParser.parseParts(_documentPath);
        if (parts == null || parts.isEmpty()) {
            return;
        }
        for (Article article : _document.getArticles()) {
            for (Layout layout : article.getLayouts()) {
                for (Page page : layout.getPages()) {
                    // The contains check keeps a page that is reachable from several layouts from
                    // being added twice.
                    if (!_pendingPages.contains(page) && !isPartAvailable(page)) {
                        _pendingPages.add(page);
                        page.getStatus().setResourcesAvailable(false);
                    }
                }
            }
        }
    }

    private boolean isPartAvailable(Page page) {
        String resourceName = page.getResourceName();
        // A page without a resource name needs no part and always counts as available.
        return resourceName == null || resourceName.length() == 0
                || new File(_documentPath + File.separator + PARTS_FOLDER + File.separator + resourceName).exists();
    }

    /**
     * Called for each page shown: a page still waiting for its part has that part downloaded
     * first (the running download of the issue is moved to the front of the queue).
     */
    public void changeCurrentPage(Page page) {
        if (page == null || !_pendingPages.contains(page)) {
            return;
        }
        if (isPartAvailable(page)) {
            // The part is already on disk but no event has come yet. Refreshing with -1 marks the
            // page without touching the progress.
            refreshPages(-1);
            return;
        }
        com.ralvavan.utils.zave.ZaveDownloadManager downloadManager = getDownloadManager();
        // Only a download already running is reordered; this follower never starts one.
        if (downloadManager.getDownloadTaskIDForIssueID(_issueId) != -1) {
            downloadManager.getZave(_activity, _issueId, null, null,
                    com.ralvavan.utils.zave.ZaveDownloadManager.ZaveType.MULTIPART, page.getResourceName(), null);
        }
    }

    /**
     * Marks the pages whose part arrived; the others get the progress (when not negative).
     */
    private void refreshPages(int progress) {
        // Iterates over a copy because pages are removed from the list inside the loop.
        for (Page page : new ArrayList<Page>(_pendingPages)) {
            if (isPartAvailable(page)) {
                _pendingPages.remove(page);
                page.getStatus().setResourcesAvailable(true);
            } else if (progress >= 0) {
                page.getStatus().setResourcesProgress(progress);
            }
        }
        updateDocumentStatus(progress);
        if (_pendingPages.isEmpty()) {
            // Once every part is there, download events are no longer needed.
            stopFollowing();
        }
    }

    private void updateDocumentStatus(int progress) {
        if (progress >= 0) {
            _document.getDocumentStatus().setResourcesProgress(progress);
        }
        boolean available = _pendingPages.isEmpty();
        if (_document.getDocumentStatus().isResourcesAvailable() != available) {
            _document.getDocumentStatus().setResourcesAvailable(available);
        }
    }

    private void onDownloadCompleted() {
        refreshPages(100);
        // Parts that could not be checked on disk are complete too once the download ended.
        for (Page page : new ArrayList<Page>(_pendingPages)) {
            _pendingPages.remove(page);
            page.getStatus().setResourcesAvailable(true);
        }
        updateDocumentStatus(100);
        stopFollowing();
    }

    private void stopFollowing() {
        if (_follower != null) {
            getDownloadManager().removeListener(_follower);
            _follower = null;
        }
    }

    /**
     * Listener registered with the download manager (a long-lived singleton): it holds the reader
     * side weakly and moves the events to the main thread.
     */
    private static class DownloadFollower implements com.ralvavan.utils.zave.ZaveDownloadManager.ZaveDownloadListener {

        /**
         * The event is dropped once the reader side has been collected.
         */
        private final WeakReference<ZaveDownloadManager> _owner;

        DownloadFollower(ZaveDownloadManager owner) {
            _owner = new WeakReference<ZaveDownloadManager>(owner);
        }

        private ZaveDownloadManager owner(String zaveID) {
            ZaveDownloadManager owner = _owner.get();
            if (owner == null) {
                return null;
            }
            // Events of other issues are ignored. _issueId is never null here, because a follower
            // is only created with an issue id.
            return owner._issueId.equals(zaveID) ? owner : null;
        }

        @Override
        public void onFirstPartCompleted(String zaveID, boolean hasMultiplePart) {
            // -1 rechecks the disk for parts without changing any progress value.
            post(zaveID, -1, false);
        }

        @Override
        public void onCompleted(String zaveID) {
            post(zaveID, 100, true);
        }

        /**
         * Canceled or failed downloads change nothing. Pages stay pending and the follower stays
         * registered.
         */
        @Override
        public void onCanceled(String zaveID) {
        }

        @Override
        public void onExceptionOccurred(String zaveID, Exception e) {
        }

        @Override
        public void onProgressChanged(String zaveID, int globalProgress, int firstPartProgress) {
            post(zaveID, globalProgress, false);
        }

        private void post(String zaveID, final int progress, final boolean completed) {
            final ZaveDownloadManager owner = owner(zaveID);
            if (owner == null) {
                return;
            }
            // Page and document statuses are changed only on the main thread. The owner is held
            // strongly until the runnable runs.
            owner._handler.post(new Runnable() {
                @Override
                public void run() {
                    if (completed) {
                        owner.onDownloadCompleted();
                    } else {
                        owner.refreshPages(progress);
                    }
                }
            });
        }
    }
}
