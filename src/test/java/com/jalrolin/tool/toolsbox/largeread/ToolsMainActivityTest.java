/*
 * Tests the main screen from outside: launching it, the step text following StepCounter only while
 * the screen is started, the step service starting, asking for missing permissions and rebuilding
 * once they are granted, and the service notification opening the screen. Phone.setUp runs before
 * each test, so the step count starts at 0 and the fake camera and sensor exist.
 */
package com.jalrolin.tool.toolsbox.largeread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.jalrolin.tool.toolsbox.Phone;
import com.jalrolin.tool.toolsbox.largeread.activity.ToolsMainActivity;
import com.jalrolin.tool.toolsbox.pedometer.SensorListener;
import com.jalrolin.tool.toolsbox.pedometer.StepCounter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ToolsMainActivityTest {

    /**
     * Kept in the activity's request order, camera first; both are requested only where the test
     * SDK is Q or later.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACTIVITY_RECOGNITION};

    private Application app;

    @Before
    public void setUp() {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void opensWithPreviewRulerAndStepsThatFollowCounterAndStartsStepService() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ToolsMainActivity> controller = Robolectric.buildActivity(ToolsMainActivity.class, launch).setup();
        ToolsMainActivity activity = controller.get();
        TextView stepText = activity.findViewById(R.id.tv_steps);

        assertEquals(ToolsMainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.camera_view).isShown());
        assertTrue(activity.findViewById(R.id.rule_view).isShown());
        // 0 because Phone.setUp cleared StepCounter, and onStart showed its count at once.
        assertEquals("今日步数: 0", stepText.getText().toString());
        // The first service started is the one that onCreate starts.
        assertEquals(SensorListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Everything was granted, so no request was made.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        StepCounter.getInstance().setStepCount(1234);
        assertEquals("今日步数: 1234", stepText.getText().toString());
        // After stop the observer is gone, so the later count of 5 is not shown.
        controller.pause().stop();
        StepCounter.getInstance().setStepCount(5);
        assertEquals("今日步数: 1234", stepText.getText().toString());
    }

    @Test
    public void asksForMissingPermissionsAndRebuildsOnceGranted() {
        ToolsMainActivity activity = Robolectric.buildActivity(ToolsMainActivity.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Cleared so that the later check sees only the start made by the rebuilt screen.
        shadowOf(app).clearStartedServices();

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Robolectric shows no dialog, so the result is delivered by hand; code 1 is the
        // activity's request code.
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Idling the looper lets work queued by the rebuild run before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("the rebuilt screen starts the step service", shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationOpensMainScreen() throws Exception {
        // Created and started with start id 1, as the system does, which puts the service in the
        // foreground with its notification.
        SensorListener service = Robolectric.buildService(SensorListener.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();

        // Sending the PendingIntent starts an activity, which Robolectric records.
        notification.contentIntent.send();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ToolsMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("notification", opened.getStringExtra("from_params"));
    }
}
