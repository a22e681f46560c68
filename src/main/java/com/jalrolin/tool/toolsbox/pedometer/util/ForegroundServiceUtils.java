/*
 * Calls Context.startForegroundService, which exists from API 26; the service it starts then has
 * to call startForeground promptly.
 */
package com.jalrolin.tool.toolsbox.pedometer.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class ForegroundServiceUtils {

    @RequiresApi(Build.VERSION_CODES.O)
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
