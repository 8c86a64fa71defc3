/*
 * Schedules, at most once per install, a one-shot alarm that sends a broadcast back to this
 * receiver a day later, and on receipt posts one auto-cancelling notification. A
 * shared-preferences flag records that the alarm was set; it is written only after the alarm is
 * handed to AlarmManager, and not at all while notifications are off, so a later call can still
 * schedule it.
 */
package ru.prinoto.stickman.experiments;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalivka.animatioo.R;

import ru.prinoto.stickman.StickmanApp;

/**
 * The pack presentation experiment: once per install an alarm is set for a day later; when it
 * goes off, this receiver posts a notification whose tap opens the pack presentation
 * (EntryActivity, action "entry.pack_presentation"). Both steps respect the notifications setting.
 */
public class Alarms extends BroadcastReceiver {
    private static final String TAG = "Alarms";
    private static final String PREF_PACK_SCHEDULED = "pack_notification_scheduled";
    private static final String ACTION_PACK_PRESENTATION = "entry.pack_presentation";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; the L on the last factor makes the final
     * multiply long.
     */
    private static final long PACK_DELAY_MS = 24 * 60 * 60 * 1000L;
    /**
     * A fixed id, so a second notification replaces the first rather than stacking.
     */
    private static final int PACK_NOTIFICATION_ID = 4101;

    public static void schedulePackNotificationIfNeeded(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs.getBoolean(PREF_PACK_SCHEDULED, false) || !StickmanApp.getSettings().mNotifications) {
            return;
        }
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, Alarms.class),
                PendingIntent.FLAG_IMMUTABLE);
        // RTC does not wake the device; the alarm is delivered when it next wakes after the set
        // time.
        ctx.getSystemService(AlarmManager.class).set(AlarmManager.RTC, System.currentTimeMillis() + PACK_DELAY_MS, pi);
        prefs.edit().putBoolean(PREF_PACK_SCHEDULED, true).apply();
        Log.d(TAG, "pack notification scheduled");
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Checked again here because the setting may have changed during the day.
        if (!StickmanApp.getSettings().mNotifications) {
            return;
        }
        Intent open = new Intent(ACTION_PACK_PRESENTATION).setPackage(ctx.getPackageName());
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
        // request code and action.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ctx.getSystemService(NotificationManager.class).notify(PACK_NOTIFICATION_ID,
                new NotificationCompat.Builder(ctx, "ready")
                        .setSmallIcon(R.drawable.icon_gray_small)
                        .setContentTitle(ctx.getString(R.string.appname))
                        .setContentText(ctx.getString(R.string.pack_notification))
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build());
    }
}
