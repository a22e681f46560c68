/*
 * Sets up the simulated phone that the tests share: setUp clears the app's singletons and step
 * statics by reflection, registers one back camera with id 0 and adds a step-counter sensor. Call
 * it before building an activity or service, and send events through the returned sensor.
 */
package com.jalrolin.tool.toolsbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.jalrolin.tool.toolsbox.pedometer.SensorListener;
import com.jalrolin.tool.toolsbox.pedometer.StepCounter;
import com.jalrolin.tool.toolsbox.pedometer.StepDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone that Robolectric stands in for: a back camera turned 90 degrees, as most are, and a
 * step-counter sensor. It also clears the app's static state, which outlives a test in
 * Robolectric's class loader, as a new process would.
 */
public final class Phone {

    public static Sensor setUp() {
        // Fields are looked up by name, so renaming them in the app breaks every test at runtime.
        ReflectionHelpers.setStaticField(StepDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(StepCounter.class, "instance", null);
        ReflectionHelpers.setStaticField(SensorListener.class, "currentSteps", 0);
        ReflectionHelpers.setStaticField(SensorListener.class, "lastSaveTime", 0L);
        ReflectionHelpers.setStaticField(SensorListener.class, "lastSavedSteps", 0);
        // Clearing first leaves exactly one camera, however often setUp runs.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The preview orientation of 90 in portrait and the turned focus areas that MagnifierTest
        // expects both come from this value.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        Context context = RuntimeEnvironment.getApplication();
        // Registered with the shadow SensorManager so that the service finds a step counter to
        // listen to.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        return stepCounter;
    }
}
