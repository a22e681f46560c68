/*
 * Calls AlarmManager.setAndAllowWhileIdle, which exists only from API 23, so callers have to check
 * the SDK first, as the annotation requires.
 */
package com.jalrolin.tool.toolsbox.pedometer.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class AlarmCompat {

    /**
     * The alarm fires while the phone idles too.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public static void setAlarm(AlarmManager alarmManager, int type, long time, PendingIntent operation) {
        alarmManager.setAndAllowWhileIdle(type, time, operation);
    }
}
