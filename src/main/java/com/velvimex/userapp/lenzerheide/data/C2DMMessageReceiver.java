/*
 * Turns push broadcasts with the RECEIVE action into status bar notifications. onReceive checks
 * the action and reads the "message" extra. createNotification then posts a notification whose tap
 * opens C2DMMessageActivity with the app name as title and the message text.
 */
package com.velvimex.userapp.lenzerheide.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velvimex.userapp.lenzerheide.C2DMMessageActivity;
import com.velvimex.userapp.lenzerheide.R;

import java.util.Random;

public class C2DMMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "C2DMMessageReceiver";
    /**
     * Shared by every receiver instance. It supplies both the PendingIntent request codes and the
     * notification ids.
     */
    private static Random rand = new Random();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.i(TAG, "onReceive");

        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {

            // Null when the broadcast has no "message" extra. It is passed on unchanged.
            String message = intent.getStringExtra("message");

            Log.i(TAG, "received message: " + message);

            createNotification(context, message);

        }
    }

    private void createNotification(Context context, String message) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The message is also the ticker text shown when the notification arrives.
        Notification notification = new Notification(R.drawable.ic_launcher, message,
                System.currentTimeMillis());

        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;

        // FLAG_AUTO_CANCEL removes the notification when it is tapped. FLAG_INSISTENT repeats its
        // sound until it is cancelled or opened.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        Intent c2dmMessageIntent = new Intent(context, C2DMMessageActivity.class);

        String title = context.getResources().getString(R.string.app_name);

        c2dmMessageIntent.putExtra("title", title);
        c2dmMessageIntent.putExtra("message", message);

        // A random request code gives each notification its own PendingIntent, so tapping an older
        // notification opens its own message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, rand.nextInt(),
                c2dmMessageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title,
                message, pendingIntent);

        // A fresh random id makes each message a separate notification. Only a repeated id would
        // replace an earlier one.
        notificationManager.notify(rand.nextInt(), notification);
    }


}
