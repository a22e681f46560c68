/*
 * Runs as a started service that listens to the step counter sensor, stores its running total
 * through StepDatabase, and publishes today's total to StepCounter and to a foreground
 * notification. Sensor events update the static currentSteps, and saveSteps writes only after
 * enough new steps or enough time; its first save of a day also creates that day's row.
 * onStartCommand does a forced save, registers the sensor and a shutdown receiver, and sets an
 * alarm that restarts the service within the hour. ShutdownRecevier and BootReceiver work on the
 * same database and preferences around power-off and boot.
 */
package com.jalrolin.tool.toolsbox.pedometer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.jalrolin.tool.toolsbox.largeread.R;
import com.jalrolin.tool.toolsbox.largeread.activity.ToolsMainActivity;
import com.jalrolin.tool.toolsbox.pedometer.util.AlarmCompat;
import com.jalrolin.tool.toolsbox.pedometer.util.DateUtils;

public class SensorListener extends Service implements SensorEventListener {

    /**
     * More than this many new steps since the last save forces a save.
     */
    private static final int SAVE_STEP_THRESHOLD = 10;
    private static final long ONE_HOUR_MILLIS = 1000 * 60 * 60;

    private final BroadcastReceiver shutdownReceiver = new ShutdownRecevier();
    private final LocalBinder binder = new LocalBinder();
    public static final int NOTIFICATION_ID = 1001;
    private NotificationManager notificationManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Static, so it reads the static currentSteps; with no row for today (Integer.MIN_VALUE) the
     * shown count works out to 0, otherwise to currentSteps + todayOffset.
     */
    private static Notification buildNotification(final Context context, int todayOffset) {
        // running notification 开始显示的时候显示一个带步数的通知
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.layout_notification_run);
        if (currentSteps > 0) {
            remoteView.setTextViewText(R.id.tv_message, "您已经走了" + (currentSteps + (todayOffset == Integer.MIN_VALUE ? -currentSteps : todayOffset)) + "步，继续加油~");
        } else {
            remoteView.setTextViewText(R.id.tv_message, "记步中...");
        }

        Intent notificationIntent = new Intent(context, ToolsMainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("from_params", "notification");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, String.valueOf(NOTIFICATION_ID))
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setSmallIcon(R.drawable.ic_notification)
                .setOnlyAlertOnce(true)
                .setCustomContentView(remoteView)
                .setContentIntent(contentIntent)
                .setSilent(true);
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Stops sensor callbacks and the shutdown receiver; any exception is only logged.
            sm.unregisterListener(this);
            unregisterReceiver(shutdownReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // The step counter reports a float; readings above the int range are dropped rather than
        // cast.
        if (event.values[0] > Integer.MAX_VALUE) {
            return;
        } else {
            currentSteps = (int) event.values[0];
        }
        saveSteps(false);
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, int accuracy) {
    }

    /**
     * Static fields keep the last reading and save state for as long as the process lives, across
     * service instances.
     */
    private static int currentSteps = 0;

    private static long lastSaveTime = 0;
    private static int lastSavedSteps;

    /**
     * One minute in microseconds; registerStepSensor passes half of it as the maximum report
     * latency.
     */
    private static final long REPORT_INTERVAL_US = 1000 * 1000 * 60;

    private void registerStepSensor() {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // enable batching with delay of max 30 s
        try {
            // Unregistering first keeps repeated onStartCommand calls from registering this
            // listener twice.
            sensorManager.unregisterListener(this);//监听器一定要释放掉
        } catch (Exception e) {
            e.printStackTrace();
        }
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER),
                SensorManager.SENSOR_DELAY_NORMAL, (int) (REPORT_INTERVAL_US * 0.5));
    }

    private void registerShutdownReceiver() {
        //关机事件接收, 注册获取
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(shutdownReceiver, filter);
    }

    public void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the notification id as a string; buildNotification uses the same
            // string, so both must change together.
            String id = String.valueOf(NOTIFICATION_ID);
            CharSequence name = context.getString(R.string.app_name);//通道名称
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public boolean saveSteps(boolean isInitialBoot) {

        boolean save = false;
        // 进行存储, 满足以下条件中的一个则存储
        // 1. 步数超越了阈值    SAVE_STEP_THRESHOLD
        // 2. 时间超过一小时, 进行存储
        // 小于阈值, 时间小于一小时, 不存储....
        if (isInitialBoot || currentSteps > lastSavedSteps + SAVE_STEP_THRESHOLD ||
                (currentSteps > 0 && System.currentTimeMillis() > lastSaveTime + ONE_HOUR_MILLIS)) {
            // With lastSavedSteps 100, a reading of 111 saves and 110 does not, unless more than
            // an hour has passed since lastSaveTime.
            save = true;
            final StepDatabase database = StepDatabase.getInstance(this);
            // A counter of 0 means no sensor event yet; the stored value, if any, is used instead,
            // before anything is saved over it.
            if (currentSteps == 0) {
                currentSteps = Math.max(0, database.getCurrentSteps());
            }
            if (database.getSteps(DateUtils.getToday()) == Integer.MIN_VALUE) {//没找到今天的数据
                // pauseCount defaults to currentSteps, so with none stored stepsSoFar is 0 and the
                // new row gets currentSteps; with currentSteps 5000 and pauseCount 4800,
                // stepsSoFar is 200, the row gets 4800 and pauseCount becomes 5000.
                final int stepsSoFar = currentSteps - getSharedPreferences("pedometer", Context.MODE_PRIVATE)
                        .getInt("pauseCount", currentSteps);
                database.insertNewDay(DateUtils.getToday(), currentSteps - stepsSoFar);
                if (stepsSoFar > 0) {
                    getSharedPreferences("pedometer", Context.MODE_PRIVATE).edit()
                            .putInt("pauseCount", currentSteps).commit();
                }
            }
            database.saveCurrentSteps(currentSteps);
            lastSavedSteps = currentSteps;
            lastSaveTime = System.currentTimeMillis();
            // Read after any insert, so the notification gets today's stored row value and
            // StepCounter gets that value plus currentSteps.
            final int todayOffset = database.getSteps(DateUtils.getToday());
            database.close();
            startForegroundNotification(todayOffset);
            StepCounter.getInstance().setStepCount(todayOffset + currentSteps);
        }
        return save;
    }

    public void startForegroundNotification(int todayOffset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The service is made foreground only on Android O and later; on older versions no
            // notification is posted.
            startForeground(NOTIFICATION_ID, buildNotification(this, todayOffset));
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // An intent with noNeedShowNotify true skips the channel and the forced save; a sticky
        // restart with a null intent or the alarm's plain intent does both.
        if (intent == null || !intent.getBooleanExtra("noNeedShowNotify", false)) {
            createNotificationChannel(this);
            saveSteps(true);
        }
        registerStepSensor();
        registerShutdownReceiver();
        // restart service every hour to save the current step count
        long nextUpdate = Math.min(DateUtils.getTomorrow(),
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR);
        // The alarm fires at the earlier of one hour ahead and the time DateUtils.getTomorrow
        // gives, so a forced save runs no later than that time.
        AlarmManager am = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        // Request code 2 here and 3 in onTaskRemoved keep the two pending intents distinct, so
        // neither alarm replaces the other.
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 2,
                new Intent(this, SensorListener.class), PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlarmCompat.setAlarm(am, AlarmManager.RTC, nextUpdate, pi);
        } else {
            am.set(AlarmManager.RTC, nextUpdate, pi);
        }
        // START_STICKY has the system recreate the service after it is killed, calling
        // onStartCommand with a null intent when nothing is pending.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        //重启service
        AlarmManager alarmService =
                (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent restartService = new Intent(this, SensorListener.class);
        PendingIntent restartServicePI = PendingIntent.getService(
                this, 3, restartService, 0);

        // Restarts the service half a second after the app's task is removed.
        alarmService.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 500,
                restartServicePI);
    }

    /**
     * Lets a bound client in the same process call this service instance directly.
     */
    public class LocalBinder extends Binder {

        public SensorListener getService() {
            return SensorListener.this;
        }

    }

}
