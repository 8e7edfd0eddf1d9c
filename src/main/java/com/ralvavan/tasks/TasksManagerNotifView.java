package com.ralvavan.tasks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.ralvavan.utils.R;

/**
 * Status-bar notifications of the chains run by {@link TasksManagerProxy}: one ongoing notification
 * with the progress of the running chain, and one notification per finished chain (success,
 * cancel or error). Texts come from the chain's {@link TaskInfo}, or from this view's title.
 * Must be used on the main thread.
 */
public class TasksManagerNotifView {

    static final int RESULT_SUCCESS = 0;
    static final int RESULT_CANCELLED = 1;
    static final int RESULT_EXCEPTION = 2;

    private static final String CHANNEL_ID = "com.ralvavan.tasks.downloads";
    /**
     * The progress id lies outside the result range RESULT_NOTIFICATION_ID_BASE..+0xffff, so a
     * result never replaces the progress notification.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 0x7a5c0001;
    private static final int RESULT_NOTIFICATION_ID_BASE = 0x7a5d0000;

    protected Context _context;
    protected int _smallIconResId;
    protected String _ticker;
    protected String _title;
    protected Intent _contentIntent;
    protected NotificationManager _notificationManager;

    /**
     * @param context        a context (its application context is kept)
     * @param smallIconResId status-bar icon of the running download
     * @param ticker         text shown in the status bar when a download starts
     * @param title          title used when a chain has no {@link TaskInfo}
     * @param contentIntent  activity opened by a tap on the notification
     */
    public TasksManagerNotifView(Context context, int smallIconResId, String ticker, String title, Intent contentIntent) {
        _context = context.getApplicationContext();
        _smallIconResId = smallIconResId;
        _ticker = ticker;
        _title = title;
        _contentIntent = contentIntent;
        _notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from O on. The channel name falls back to the id when title is
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, (title != null) ? title : CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW);
            _notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Shows or updates the progress of the running chain.
     *
     * @param info          the chain's texts, or null
     * @param step          the progress of the running task, or null when it has none
     * @param globalPercent progress of the whole chain, 0..100
     * @param indeterminate true when the running task can't tell its progress
     * @param pendingCount  number of chains waiting after this one
     */
    void showProgress(TaskInfo info, SimpleProgress step, int globalPercent, boolean indeterminate, int pendingCount) {
        // Only the title has a view-level fallback. The text may stay null.
        String title = (info != null && info.getPersistentTitle() != null) ? info.getPersistentTitle() : _title;
        String text = (info != null) ? info.getPersistentText() : null;
        int stepPercent = 0;
        // A step's title and subtitle replace the persistent text, even when both are empty and
        // join returns null.
        if (step != null) {
            text = join(step.getTitle(), step.getSubtitle());
            // getProgress() must not be null here.
            stepPercent = step.getProgress().intValue();
        }

        RemoteViews views;
        // With chains waiting, the upper bar shows the running task and the lower bar the whole
        // chain. With none waiting, one bar shows the chain only.
        if (pendingCount > 0) {
            views = new RemoteViews(_context.getPackageName(), R.layout.status_double_progress_download);
            views.setImageViewResource(R.id.notifImage, contentIcon(info));
            views.setTextViewText(R.id.notifTitle, title);
            views.setTextViewText(R.id.notifText, text);
            // Without a step there is no task progress to draw, so the upper bar spins.
            views.setProgressBar(R.id.notifProgressBar, 100, stepPercent, indeterminate || step == null);
            views.setTextViewText(R.id.notifGlobalText, _context.getString((pendingCount == 1)
                    ? R.string.task_notif_pending_download : R.string.task_notif_pending_downloads, pendingCount));
            views.setProgressBar(R.id.notifGlobalProgressBar, 100, globalPercent, false);
        } else {
            views = new RemoteViews(_context.getPackageName(), R.layout.notification_template_download);
            views.setImageViewResource(R.id.notifDownloadImage, contentIcon(info));
            views.setTextViewText(R.id.notifDownloadTitle, title);
            views.setTextViewText(R.id.notifDownloadSubTitle, text);
            views.setProgressBar(R.id.notifDownloadProgressBar, 100, globalPercent, indeterminate);
        }

        Notification.Builder builder = newBuilder();
        builder.setSmallIcon(_smallIconResId);
        builder.setTicker((info != null && info.getTicker() != null) ? info.getTicker() : _ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContent(views);
        builder.setOngoing(true);
        // This notification is re-posted on every progress event. This keeps the updates from
        // alerting again after the first.
        builder.setOnlyAlertOnce(true);
        builder.setProgress(100, globalPercent, indeterminate);
        // The notification id is used as request code, so this PendingIntent never collides with a
        // result's.
        builder.setContentIntent(pendingIntent((info != null && info.getContentIntent() != null)
                ? info.getContentIntent() : _contentIntent, PROGRESS_NOTIFICATION_ID));
        _notificationManager.notify(PROGRESS_NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the progress notification.
     */
    void hideProgress() {
        _notificationManager.cancel(PROGRESS_NOTIFICATION_ID);
    }

    /**
     * Shows the end of a chain.
     *
     * @param chainId id of the head task of the chain
     * @param info    the chain's texts, or null
     * @param result  RESULT_SUCCESS, RESULT_CANCELLED or RESULT_EXCEPTION
     * @param detail  message of the exception, used when the TaskInfo has no exception text
     */
    void showResult(long chainId, TaskInfo info, int result, String detail) {
        String title;
        String text;
        Intent intent;
        int layout;
        if (result == RESULT_SUCCESS) {
            title = (info != null) ? info.getSuccessTitle() : null;
            text = (info != null) ? info.getSuccessText() : null;
            intent = (info != null) ? info.getSuccessIntent() : null;
            layout = R.layout.status_simple;
        } else if (result == RESULT_CANCELLED) {
            title = (info != null) ? info.getFailedTitle() : null;
            text = (info != null) ? info.getFailedText() : null;
            intent = (info != null) ? info.getFailedIntent() : null;
            layout = R.layout.status_error;
        } else {
            title = (info != null) ? info.getExceptionTitle() : null;
            text = (info != null) ? info.getExceptionText() : null;
            intent = (info != null) ? info.getFailedIntent() : null;
            layout = R.layout.status_error;
            // The exception message is used only when TaskInfo gives no exception text. It may
            // also be null.
            if (text == null) {
                text = detail;
            }
        }
        if (title == null) {
            title = _title;
        }
        if (intent == null) {
            intent = _contentIntent;
        }

        RemoteViews views = new RemoteViews(_context.getPackageName(), layout);
        views.setImageViewResource(R.id.notifImage, contentIcon(info));
        views.setTextViewText(R.id.notifTitle, title);
        views.setTextViewText(R.id.notifText, text);

        // Only the low 16 bits of the chain id are used. For example, chainId 0x10005 gives BASE +
        // 5, the same slot as chainId 5, so the later result replaces the earlier one.
        int id = RESULT_NOTIFICATION_ID_BASE + (int) (chainId & 0xffff);
        Notification.Builder builder = newBuilder();
        // The fallback is the system's download-done icon, not the running download's icon.
        builder.setSmallIcon((info != null && info.getIconResId() != 0) ? info.getIconResId()
                : android.R.drawable.stat_sys_download_done);
        if (info != null && info.getLargeIcon() != null) {
            builder.setLargeIcon(info.getLargeIcon());
        }
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContent(views);
        // A tap opens the intent and removes the result.
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent(intent, id));
        _notificationManager.notify(id, builder.build());
    }

    private Notification.Builder newBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(_context, CHANNEL_ID);
        }
        return new Notification.Builder(_context);
    }

    private int contentIcon(TaskInfo info) {
        return (info != null && info.getIconResId() != 0) ? info.getIconResId() : _smallIconResId;
    }

    /**
     * A null intent leaves the notification without a tap action. FLAG_UPDATE_CURRENT makes a new
     * intent's extras replace those of an earlier PendingIntent with the same request code.
     * FLAG_IMMUTABLE exists only from M.
     */
    private PendingIntent pendingIntent(Intent intent, int requestCode) {
        if (intent == null) {
            return null;
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(_context, requestCode, intent, flags);
    }

    /**
     * Empty parts are dropped: ("A", "") gives "A", ("A", "B") gives "A - B", and (null, null)
     * gives null.
     */
    private static String join(String a, String b) {
        if (a == null || a.length() == 0) {
            return b;
        }
        if (b == null || b.length() == 0) {
            return a;
        }
        return a + " - " + b;
    }
}
