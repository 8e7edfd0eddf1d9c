/*
 * Action data holder whose constructor sets its type code to TYPE_BROADCAST_NOTIFICATION (821). It
 * carries a notification name and a single string parameter.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Broadcasts a named notification (with one parameter) to the hosting application.
 */
public class AveActionBroadcastNotification extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Both values start null and are stored as given, with no check, so code reading the action
     * must cope with an unset name or parameter.
     */
    private String _notificationName;
    private String _parameter;

    public AveActionBroadcastNotification() {
        super(TYPE_BROADCAST_NOTIFICATION);
    }

    public String getNotificationName() {
        return _notificationName;
    }

    public void setNotificationName(String notificationName) {
        _notificationName = notificationName;
    }

    public String getParameter() {
        return _parameter;
    }

    public void setParameter(String parameter) {
        _parameter = parameter;
    }
}
