/*
 * Routes a tapped OneSignal notification to the matching screen. The payload's additional data is
 * parsed with Gson, first as NotifType for its type string and then as the model for that type. An
 * activity is then started from the application context. MESSAGE opens ChatActivity with the
 * message's member id, while LIKE and COMMENT open PostDetailActivity with the parsed Post.
 * Payloads without additional data or with another type start nothing.
 */
package id.garderio.garderio;

import android.content.Intent;

import com.google.gson.Gson;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import id.garderio.garderio.activities.ChatActivity;
import id.garderio.garderio.activities.PostDetailActivity;
import id.garderio.garderio.models.Messages;
import id.garderio.garderio.models.NotifType;
import id.garderio.garderio.models.Post;

import org.json.JSONObject;

public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {


    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType type = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

        if (data != null) {
            Gson gson = new Gson();
            NotifType nt = gson.fromJson(data.toString(), NotifType.class);
            Intent i;
            switch (nt.getType()) {
                case "MESSAGE":
                    Messages m = gson.fromJson(data.toString(), Messages.class);
                    i = new Intent(MyApplication.getContext(), ChatActivity.class);
                    // NEW_TASK is required because the start comes from an application context
                    // rather than an activity. REORDER_TO_FRONT brings an existing instance of the
                    // screen forward instead of stacking a new one.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // The member id carried in the payload becomes the chat recipient.
                    i.putExtra(ChatActivity.MSG_RECEIPIENT_MEMBER_ID, m.getMemberId());
                    MyApplication.getContext().startActivity(i);

                    break;
                case "LIKE":
                    // LIKE and COMMENT payloads are both read as a whole Post and open the same
                    // detail screen.
                    Post lp = gson.fromJson(data.toString(), Post.class);
                    i = new Intent(MyApplication.getContext(), PostDetailActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra(PostDetailActivity.POST_EXTRA, lp);
                    MyApplication.getContext().startActivity(i);

                    break;
                case "COMMENT":
                    Post cp = gson.fromJson(data.toString(), Post.class);
                    i = new Intent(MyApplication.getContext(), PostDetailActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra(PostDetailActivity.POST_EXTRA, cp);
                    MyApplication.getContext().startActivity(i);
                    break;
            }
        }


    }
}
