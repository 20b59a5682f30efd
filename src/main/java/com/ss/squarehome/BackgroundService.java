/*
 * A service that cannot be bound; on API levels below 17 it runs in the foreground with a
 * notification that cannot be cleared.
 */
package com.ss.squarehome;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class BackgroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (U.getAPILevel() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // This is a trick to make it foreground.
            Notification note = new Notification(0,
                    null, System.currentTimeMillis());
            note.flags |= Notification.FLAG_NO_CLEAR;
            // onDestroy ends the foreground state and removes this notification.
            startForeground(42, note);
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
