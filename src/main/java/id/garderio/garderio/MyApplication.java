package id.garderio.garderio;

import android.app.Application;
import android.content.Context;

import com.onesignal.OneSignal;

/**
 * Holds the application context for code that has no activity, and starts OneSignal with the
 * app's notification handlers.
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new MyNotificationOpenedHandler())
                .setNotificationReceivedHandler(new MyNotificationReceivedHandler())
                .init();
    }

    public static Context getContext() {
        return context;
    }
}
