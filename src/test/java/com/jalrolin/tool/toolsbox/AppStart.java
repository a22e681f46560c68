/*
 * Runs the app under Robolectric as the launcher would and saves a picture of the first screen. It
 * fakes the phone, grants both permissions, starts the launcher activity, fires the surface
 * callbacks by hand and draws the window into a PNG file.
 */
package com.jalrolin.tool.toolsbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.jalrolin.tool.toolsbox.largeread.R;
import com.jalrolin.tool.toolsbox.largeread.activity.ToolsMainActivity;
import com.jalrolin.tool.toolsbox.largeread.view.CameraSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, with its permissions granted, lets the preview surface be
 * created as the system would, and saves the screen to target/app-start.png. Run it with
 * {@code mvn -B test -Dtest=AppStart}; the name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Must come before the activity is built, so the back camera and the step sensor exist and
        // static state starts fresh.
        Phone.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so the activity asks for nothing and is not recreated.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACTIVITY_RECOGNITION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry is the main activity.
        assertEquals(ToolsMainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(ToolsMainActivity.class, launch).setup().get();
        CameraSurfaceView cameraView = activity.findViewById(R.id.camera_view);
        // Robolectric creates no surface on its own; surfaceChanged with the view's size starts
        // the preview and sizes the view.
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
            callback.surfaceChanged(cameraView.getHolder(), 0, cameraView.getWidth(), cameraView.getHeight());
        }
        // Runs work queued on the main thread before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() produce real pixels, so the PNG shows the rendered
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module directory when run
        // from Maven.
        File file = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app's screen is saved to " + file.getAbsolutePath());
    }
}
