package com.ralvavan.tasks;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Notification texts and intents of a download chain. Stored in the head task's tag map under the
 * key {@code TaskInfo.class.getName()}, where {@link TasksManagerProxy} reads it.
 */
public class TaskInfo {

    /**
     * An icon id of 0 means none is set. The notification view then uses its own small icon or a
     * system icon.
     */
    protected int _iconResId;
    protected Bitmap _largeIcon;
    protected String _ticker;
    protected Intent _contentIntent;
    protected Intent _successIntent;
    protected Intent _failedIntent;
    protected String _persistentTitle;
    protected String _persistentText;
    protected String _successTitle;
    protected String _successText;
    protected String _failedTitle;
    protected String _failedText;
    protected String _exceptionTitle;
    protected String _exceptionText;

    /**
     * @param iconResId       small icon of the notifications
     * @param largeIcon       large icon of the notifications, or null
     * @param ticker          ticker text shown when the download starts, or null
     * @param contentIntent   activity opened from the notifications
     * @param successIntent   activity opened from the success notification (null: contentIntent)
     * @param failedIntent    activity opened from the failure notification (null: contentIntent)
     * @param persistentTitle title while the download runs
     * @param persistentText  text while the download runs
     * @param successTitle    title when every task completed
     * @param successText     text when every task completed
     * @param failedTitle     title when the chain was cancelled
     * @param failedText      text when the chain was cancelled
     * @param exceptionTitle  title when a task failed
     * @param exceptionText   text when a task failed
     */
    public TaskInfo(int iconResId, Bitmap largeIcon, String ticker, Intent contentIntent, Intent successIntent,
                    Intent failedIntent, String persistentTitle, String persistentText, String successTitle,
                    String successText, String failedTitle, String failedText, String exceptionTitle,
                    String exceptionText) {
        // The constructor stores references as given, with no copy and no null check. Every getter
        // except the two intent ones returns the stored value unchanged.
        _iconResId = iconResId;
        _largeIcon = largeIcon;
        _ticker = ticker;
        _contentIntent = contentIntent;
        _successIntent = successIntent;
        _failedIntent = failedIntent;
        _persistentTitle = persistentTitle;
        _persistentText = persistentText;
        _successTitle = successTitle;
        _successText = successText;
        _failedTitle = failedTitle;
        _failedText = failedText;
        _exceptionTitle = exceptionTitle;
        _exceptionText = exceptionText;
    }

    public int getIconResId() {
        return _iconResId;
    }

    public Bitmap getLargeIcon() {
        return _largeIcon;
    }

    public String getTicker() {
        return _ticker;
    }

    public Intent getContentIntent() {
        return _contentIntent;
    }

    /**
     * When no success intent was given, the content intent is used, which may itself be null. In
     * that case the notification view falls back to its own content intent.
     */
    public Intent getSuccessIntent() {
        return (_successIntent != null) ? _successIntent : _contentIntent;
    }

    /**
     * This intent serves both the cancelled result and the exception result, and falls back to the
     * content intent when null.
     */
    public Intent getFailedIntent() {
        return (_failedIntent != null) ? _failedIntent : _contentIntent;
    }

    public String getPersistentTitle() {
        return _persistentTitle;
    }

    public String getPersistentText() {
        return _persistentText;
    }

    public String getSuccessTitle() {
        return _successTitle;
    }

    public String getSuccessText() {
        return _successText;
    }

    public String getFailedTitle() {
        return _failedTitle;
    }

    public String getFailedText() {
        return _failedText;
    }

    public String getExceptionTitle() {
        return _exceptionTitle;
    }

    public String getExceptionText() {
        return _exceptionText;
    }
}
