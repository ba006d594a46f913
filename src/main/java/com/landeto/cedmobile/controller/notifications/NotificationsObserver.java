/*
 * Callback for objects told when newer notifications have been downloaded.
 */
package com.landeto.cedmobile.controller.notifications;

public interface NotificationsObserver {
    public void onNewNotification(long remoteModifiedTime);
}
