/*
 * Decides, for each incoming OneSignal push, whether the app shows it and how. The payload's
 * additional data is parsed with Gson twice: first as NotifType for the type string, then, for
 * MESSAGE, as Messages to check its read flag and member id against the signed-in Firebase user.
 * Pushes that pass are displayed with a custom extender, and only when the app is not in focus.
 * Returning true suppresses OneSignal's own display, and the method returns false only after it
 * has displayed its own notification.
 */
package id.garderio.garderio;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;

import id.garderio.garderio.models.Messages;
import id.garderio.garderio.models.NotifType;

import java.util.List;

import org.json.JSONObject;

public class MyNotificationExtenderService extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        // Read properties from result.
        boolean hideNotification = true;
        JSONObject data = notification.payload.additionalData;
        if (data != null) {
            Gson gson = new Gson();
            NotifType nt = gson.fromJson(data.toString(), NotifType.class);
            // LIKE, COMMENT and any unmatched type skip filtering and go straight to the focus
            // check.
            switch (nt.getType()) {
                case "MESSAGE":
                    Messages m = gson.fromJson(data.toString(), Messages.class);
                    //check current member id
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    // Example: with signed-in uid "u1", an unread message with member id "u2"
                    // breaks out and is shown, while member id "u1" returns and is hidden.
                    if (user != null && m != null && !m.isRead() && (m.getMemberId() == null || !user.getUid().equals(m.getMemberId()))) {
                        break;
                    }
                    // Hide read messages, messages without a signed-in user and messages carrying the current user's own member id
                    return hideNotification;
                case "LIKE":

                    break;
                case "COMMENT":

                    break;
            }


            // isAppInFocus is set by OneSignal; while the app is in front, nothing is displayed
            // and true is returned.
            if (!notification.isAppInFocus) {
                // Show the notification with a custom large icon and color.
                NotificationExtenderService.OverrideSettings overrideSettings = new NotificationExtenderService.OverrideSettings();
                overrideSettings.extender = new NotificationCompat.Extender() {
                    @Override
                    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                        // Sets the large icon and a blue notification color.
                        Bitmap icon = BitmapFactory.decodeResource(MyApplication.getContext().getResources(),
                                R.drawable.ic_notifications_black_24dp);

                        builder.setLargeIcon(icon);
                        return builder.setColor(Color.BLUE);
                    }
                };

                // Posts the notification with the extender applied, and its Android notification
                // id is logged.
                OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);
                Log.d("OneSignalExample", "Notification displayed with id: " + displayedResult.androidNotificationId);
                hideNotification = false;

            }
        }

        // Return true to stop the notification from getting shown.
        return hideNotification;
    }

    /**
     * Compares the package of the top activity in the most recent running task with myPackage;
     * getRunningTasks(1) asks for at most one task.
     */
    public boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        return componentInfo.getPackageName().equals(myPackage);
    }
}
