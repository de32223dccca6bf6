/*
 * Turns a broadcast into a status-bar notification. It reads the message extra, builds a
 * notification with the app icon and name, plays the default sound, and opens TiredBirds when
 * tapped.
 */
package com.dalrotor.funnyfish2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    
    @Override    
    public void onReceive(Context context, Intent intent) {
     
        NotificationManager mNM = (NotificationManager)        
        context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        CharSequence text = intent.getExtras().getString("notification_message");
        Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, TiredBirds.class), 0);
        notification.setLatestEventInfo(context, context.getText(R.string.app_name), text, contentIntent);
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Every notification is posted under the same id, so a newer message replaces one still
        // showing.
        mNM.notify(R.string.notification, notification);
     }
}
