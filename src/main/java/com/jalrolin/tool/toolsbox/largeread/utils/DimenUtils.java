/*
 * Converts between dp and px with the display density and reads the screen width in pixels; adding
 * 0.5 before the int cast rounds positive values to the nearest integer.
 */
package com.jalrolin.tool.toolsbox.largeread.utils;

import android.content.Context;

/**
 * dp、px换算和屏幕宽度
 */
public class DimenUtils {

    public static int dp2px(Context context, float dpValue) {
        // Example: 10 dp at xxhdpi density 3 gives 30.5, which becomes 30.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dp(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
