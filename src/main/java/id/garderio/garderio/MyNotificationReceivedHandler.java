package id.garderio.garderio;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

public class MyNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

    /**
     * Does nothing; received notifications are not acted on in this handler.
     */
    @Override
    public void notificationReceived(OSNotification notification) {
        // will be called when a notification is received
    }
}
