/*
 * Gives the local midnights that bound the current day, using the default time zone; the tests use
 * getToday as the key of today's row in StepDatabase.
 */
package com.jalrolin.tool.toolsbox.pedometer.util;

import java.util.Calendar;

public class DateUtils {

    /**
     * The start of today in local time, in ms.
     */
    public static long getToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The start of tomorrow in local time, in ms.
     */
    public static long getTomorrow() {
        Calendar calendar = Calendar.getInstance();
        // Adding a calendar day instead of 24 hours keeps the result at midnight across a
        // daylight-saving change.
        calendar.setTimeInMillis(getToday());
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }
}
