/*
 * Tests the pedometer together: the SensorListener service, StepDatabase and the boot and shutdown
 * receivers, with shadow sensor, alarm and notification managers. Events carry the raw hardware
 * counter, and the database and notification text show how it turns into today's steps. setUp
 * resets static state through Phone and takes the database singleton, and tearDown closes it.
 */
package com.jalrolin.tool.toolsbox.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrolin.tool.toolsbox.Phone;
import com.jalrolin.tool.toolsbox.pedometer.util.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PedometerTest {

    /**
     * Computed once when the class loads; YESTERDAY is 24 hours earlier, a key that is never
     * today's.
     */
    private static final long TODAY = DateUtils.getToday();
    private static final long YESTERDAY = TODAY - 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences where the receivers keep the correctShutdown flag.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("pedometer", Context.MODE_PRIVATE);
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private Sensor stepCounter;
    private StepDatabase db;

    @Before
    public void setUp() {
        stepCounter = Phone.setUp();
        db = StepDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private SensorListener startService() {
        return Robolectric.buildService(SensorListener.class).create().startCommand(0, 1).get();
    }

    /**
     * Sends the counter's total since boot, not an increment: step(50) and then step(55) mean 5
     * new steps.
     */
    private void step(float counter) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{counter}).build());
    }

    private String message(SensorListener service) {
        // Inflates the notification's RemoteViews to read its text; this relies on the layout's
        // root being a TextView.
        return ((TextView) shadowOf(service).getLastForegroundNotification().contentView
                .apply(app, new FrameLayout(app))).getText().toString();
    }

    private void assertRestartsServiceAt(long time) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SensorListener.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The 1000 ms tolerance covers time passing between scheduling and the check.
        assertEquals(time, alarm.triggerAtTime, 1000);
    }

    @Test
    public void serviceStartRunsInForegroundListensAndSchedulesRestart() {
        SensorListener service = startService();

        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("1001"));
        // Today's row starts at 0 because no counter value was stored yet.
        assertEquals(0, db.getSteps(TODAY));
        assertEquals("记步中...", message(service));
        assertTrue(sensors.hasListener(service, stepCounter));
        // The restart comes at midnight or in one hour, whichever is sooner.
        assertRestartsServiceAt(Math.min(DateUtils.getTomorrow(), System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR));
    }

    @Test
    public void stepsPastThresholdAreSavedShownAndHandedToObservers() {
        SensorListener service = startService();
        int[] observed = {-1};
        StepCounter.getInstance().addObserver(stepCount -> observed[0] = stepCount);

        step(50);
        assertEquals(50, db.getCurrentSteps());
        assertEquals(50, observed[0]);
        assertEquals("您已经走了50步，继续加油~", message(service));

        // 55 is only 5 steps past the saved 50, within the hour, so neither the database nor
        // observers are updated.
        step(55);
        assertEquals("fewer than 10 new steps within the hour", 50, db.getCurrentSteps());
        assertEquals(50, observed[0]);
    }

    @Test
    public void restartInNewProcessKeepsStoredCounterUntilFirstEvent() {
        // Today stored as -100 with the counter at 150, as a previous process would leave them.
        db.insertNewDay(TODAY, 100);
        db.saveCurrentSteps(150);

        SensorListener service = startService();

        assertEquals(150, db.getCurrentSteps());
        // 150 + (-100) = 50 is shown before any sensor event arrives.
        assertEquals("您已经走了50步，继续加油~", message(service));
    }

    @Test
    public void swipedAwayRestartsServiceHalfASecondLater() {
        // Only created, not started, so onTaskRemoved runs without a foreground start.
        Robolectric.buildService(SensorListener.class).create().get().onTaskRemoved(new Intent());
        assertRestartsServiceAt(System.currentTimeMillis() + 500);
    }

    @Test
    public void shutdownMarksCleanShutdownAndAddsCountToToday() {
        startService();
        step(50);

        // The broadcast goes to the receiver declared in the manifest; idling the looper runs it.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("correctShutdown", false));
        // Today's 0 plus the counter of 50 gives 50.
        assertEquals(50, db.getSteps(TODAY));
    }

    @Test
    public void bootAfterUncleanShutdownAddsCountCleansUpAndRestartsService() {
        db.insertNewDay(YESTERDAY, 500);
        db.insertNewDay(TODAY, 100);
        // No correctShutdown flag is stored, so the boot counts as following an unclean shutdown.
        db.saveCurrentSteps(150);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The stored counter 150 is added to today's -100; yesterday's -500 stays negative and is
        // removed, and the counter row is reset to 0 for the rebooted sensor.
        assertEquals(50, db.getSteps(TODAY));
        assertEquals(Integer.MIN_VALUE, db.getSteps(YESTERDAY));
        assertEquals(0, db.getCurrentSteps());
        assertFalse(prefs.contains("correctShutdown"));
        assertEquals(SensorListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void missingAndNegativeRows() {
        assertEquals(Integer.MIN_VALUE, db.getCurrentSteps());
        // Boot with nothing stored: MIN_VALUE is not added, and the counter row becomes 0.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("nothing stored counts as 0", 0, db.getCurrentSteps());

        db.saveCurrentSteps(80);
        new ShutdownRecevier().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals("a missing day starts at the counter", -80, db.getSteps(TODAY));
        // Stores +30 for yesterday, but addToLastEntry still goes to the largest date, today: -80
        // + 100 = 20.
        db.insertNewDay(YESTERDAY, -30);
        db.addToLastEntry(100);
        assertEquals("the latest day takes the steps", 20, db.getSteps(TODAY));

        // Today becomes -10; the shutdown above set the flag, so boot adds nothing and the cleanup
        // removes the negative day.
        db.insertNewDay(TODAY, 10);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("after a clean shutdown nothing is added, negative days go", Integer.MIN_VALUE, db.getSteps(TODAY));
        assertEquals("the database works again after close", 30, db.getSteps(YESTERDAY));
    }
}
