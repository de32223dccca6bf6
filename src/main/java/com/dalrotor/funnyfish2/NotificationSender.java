/*
 * Schedules a single delayed broadcast to NotificationReceiver carrying the message text, and can
 * cancel it. The same intent, request code 0 and FLAG_UPDATE_CURRENT are used each time, so there
 * is one alarm slot: a new setAlarm replaces the earlier message and time, and cancelAlarms clears
 * it.
 */
package com.dalrotor.funnyfish2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class NotificationSender {
    private AlarmManager mAlarmManager;
    private Intent mIntent;
    private Context mContext;

    public NotificationSender(Context context) { 
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mIntent = new Intent(context, NotificationReceiver.class);
        mContext = context;
    }

    public void setAlarm(Long etaMillis, String msg) {
    	
        Log.d("debug info", "setAlarm");
        mIntent.putExtra("notification_message", msg);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        long triggerAt;

        // Time is relative to elapsed realtime: 60000 fires one minute from now, and
        // ELAPSED_REALTIME does not wake a sleeping device.
        triggerAt = 
                SystemClock.elapsedRealtime()
                        + etaMillis;

        mAlarmManager.set(
                AlarmManager.ELAPSED_REALTIME, 
                triggerAt, 
                pi);
    }

    public void cancelAlarms() {
        PendingIntent sender = 
                PendingIntent.getBroadcast(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(sender);
    }
}
