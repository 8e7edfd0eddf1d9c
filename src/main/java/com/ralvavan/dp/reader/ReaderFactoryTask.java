package com.ralvavan.dp.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;

import java.util.concurrent.CountDownLatch;

/**
 * Last task of a download chain: resolves the reader of the downloaded document (with its
 * integrity information) and makes the success notification of the chain open it. Its result is
 * the reader intent.
 */
public class ReaderFactoryTask extends Task<String[], SimpleProgress, Intent> {

    /**
     * Matched by class name string, so renaming either activity stops the swap below without any
     * error.
     */
    private static final String READER_ACTIVITY_CLASS = "com.ralvavan.dp.reader.ReaderActivity";
    private static final String READER_PRIVATE_ACTIVITY_CLASS = "com.ralvavan.dp.reader.ReaderPrivateActivity";

    protected Context _context;
    protected String _documentPath;
    protected String _hash;
    protected String _issueId;
    protected TaskInfo _taskInfo;

    public ReaderFactoryTask(Context context, String documentPath, String hash, String issueId, TaskInfo taskInfo) {
        super();
        // The task outlives the screen that created it.
        Context appContext = context.getApplicationContext();
        _context = (appContext != null) ? appContext : context;
        _documentPath = documentPath;
        _hash = hash;
        _issueId = issueId;
        _taskInfo = taskInfo;
        // Resolving the reader doesn't move the download percentage.
        setProgressWeight(0);
    }

    @Override
    protected Intent process(String[] param) throws Exception {
        ReaderFactory readerFactory = new ReaderFactory(_context, _documentPath);
        readerFactory.putExtraIntegrityInfo(_hash, _issueId);

        // The factory answers on its own thread; this worker thread waits for it.
        final CountDownLatch latch = new CountDownLatch(1);
        // One-element arrays let the anonymous listener hand its result back to this method.
        final Intent[] result = new Intent[1];
        final Exception[] error = new Exception[1];
        readerFactory.start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                result[0] = intent;
                latch.countDown();
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                error[0] = e;
                latch.countDown();
            }
        });
        // There is no timeout, so the task ends only after one of the two callbacks has run. The
        // latch also makes the array writes visible here.
        latch.await();

        // An error wins, even if an intent was also delivered.
        if (error[0] != null) {
            throw error[0];
        }
        Intent readerIntent = result[0];
        // A reader intent without a component can't be redirected or opened, so it fails the task.
        if (readerIntent == null || readerIntent.getComponent() == null) {
            throw new IllegalStateException("No reader for " + _documentPath);
        }

        // As everywhere in the application, the generic reader is opened as its private variant.
        if (READER_ACTIVITY_CLASS.equals(readerIntent.getComponent().getClassName())) {
            readerIntent.setClassName(_context, READER_PRIVATE_ACTIVITY_CLASS);
        }

        // The success notification opens the chain's success intent (the content intent when no
        // success intent was given): it now opens the document.
        Intent notificationIntent = (_taskInfo != null) ? _taskInfo.getSuccessIntent() : null;
        if (notificationIntent != null) {
            ComponentName component = readerIntent.getComponent();
            notificationIntent.setComponent(component);
            // setComponent changes only the target, so the success intent keeps its action and
            // data. replaceExtras drops that intent's own extras and keeps only the reader's.
            notificationIntent.replaceExtras(readerIntent.getExtras());
        }
        return readerIntent;
    }
}
