/*
 * Stores the last saved sensor count before the device powers off, and leaves a flag that
 * BootReceiver reads at the next boot. The flag is committed synchronously before any database
 * work. The count becomes today's row if none exists; otherwise it is added to the latest entry.
 */
package com.jalrolin.tool.toolsbox.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalrolin.tool.toolsbox.pedometer.util.DateUtils;

public class ShutdownRecevier extends BroadcastReceiver{

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SharedPreferences sp = context.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
        sp.edit().putBoolean("correctShutdown", true).commit();//关机时记录一个标记, 标记机器正确关闭

        //关机事件接收, 保存关机时的当前步数
        StepDatabase db = StepDatabase.getInstance(context);
        if (db.getSteps(DateUtils.getToday()) == Integer.MIN_VALUE) {
            db.insertNewDay(DateUtils.getToday(), db.getCurrentSteps());
        } else {
            db.addToLastEntry(db.getCurrentSteps());
        }
        db.close();
    }
}
