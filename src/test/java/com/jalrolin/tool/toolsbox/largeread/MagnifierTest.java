/*
 * Drives the magnifier through the real activity: preview sizing, the no-camera case, tap focus,
 * pinch zoom, and zoom and snapping from the ruler. setUp grants only the camera permission and
 * sends surfaceCreated; the open Camera is read from CameraProxy by reflection so that its shadow
 * and parameters can be checked. The expected values come from Phone's back camera at 90 degrees,
 * Robolectric's default 640x480 preview and xxhdpi density 3.
 */
package com.jalrolin.tool.toolsbox.largeread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.jalrolin.tool.toolsbox.Phone;
import com.jalrolin.tool.toolsbox.largeread.activity.ToolsMainActivity;
import com.jalrolin.tool.toolsbox.largeread.view.CameraSurfaceView;
import com.jalrolin.tool.toolsbox.largeread.view.MyHorizontalScrollView;
import com.jalrolin.tool.toolsbox.largeread.view.RuleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * xxhdpi: a ruler division is 10 dp = 30 px, a major division 300 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MagnifierTest {

    private ToolsMainActivity activity;
    private CameraSurfaceView cameraView;
    private Camera camera;

    @Before
    public void setUp() {
        Phone.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // open() is also called by tests that change the camera setup first, and each call
        // replaces activity, cameraView and camera.
        open();
    }

    private void open() {
        activity = Robolectric.buildActivity(ToolsMainActivity.class).setup().get();
        cameraView = activity.findViewById(R.id.camera_view);
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
        // Reads the private field "camera"; it is null when no back camera exists.
        camera = ReflectionHelpers.getField(cameraView.getCameraProxy(), "camera");
    }

    /** The surface as the system changes it, then the view measured in that size. */
    private void changeSurface(int width, int height) {
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(cameraView.getHolder(), 0, width, height);
        }
        // Measured exactly at the surface size; the view then shrinks or grows one side to the
        // preview's aspect ratio.
        cameraView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    /**
     * ShadowCamera returns the same Parameters object each time, so these keys, and later setZoom
     * calls, show through the returned object.
     */
    private Camera.Parameters zoomable(int maxZoom) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", maxZoom);
        return parameters;
    }

    private void tap(float x, float y) {
        cameraView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Two fingers, spacing apart. */
    private void pinch(int action, float spacing) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = spacing;
        // Pointer 0 stays at (0, 0) and pointer 1 sits at (spacing, 0), so the finger distance
        // equals spacing.
        cameraView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    private Rect focusArea() {
        return camera.getParameters().getFocusAreas().get(0).rect;
    }

    /** Runs the ruler's posted checks, then the next frame ends any smooth scroll. */
    private void settle(MyHorizontalScrollView scrollView) {
        // Idling one second runs delayed posts as well as immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scrollView.computeScroll();
    }

    @Test
    public void previewFollowsSurface() {
        ShadowCamera shadowCamera = shadowOf(camera);
        changeSurface(1080, 1920);
        // The 640x480 preview turned upright is 480x640; fitted to width 1080 its height is 1080 *
        // 640 / 480 = 1440.
        assertEquals("the 640x480 preview turned upright", 1440, cameraView.getMeasuredHeight());
        assertEquals(1080, cameraView.getMeasuredWidth());
        assertTrue(shadowCamera.isPreviewing());
        assertSame(cameraView.getHolder(), shadowCamera.getPreviewDisplay());
        assertEquals(90, shadowCamera.getDisplayOrientation());
        changeSurface(1920, 1080);
        // In landscape the height 1080 is kept and the width becomes 1080 * 640 / 480 = 1440.
        assertEquals(1440, cameraView.getMeasuredWidth());

        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(cameraView.getHolder());
        }
        // surfaceDestroyed has to release the camera, or it would stay open after the screen is
        // gone.
        assertTrue(shadowCamera.isReleased());
    }

    @Test
    public void withoutCameraPreviewFillsViewAndTouchesDoNothing() {
        // With no camera info no back camera opens and the preview size stays 0; the view keeps
        // the surface's 1920 and the tap does not throw.
        ShadowCamera.clearCameraInfo();
        open();
        changeSurface(1080, 1920);
        tap(10, 10);
        assertEquals(1920, cameraView.getMeasuredHeight());
    }

    @Test
    public void tapFocusesOnThatPointWithinCameraSpace() {
        // The layout supplies the width and height that focusOnPoint scales the tap by.
        cameraView.layout(0, 0, 2000, 1000);
        tap(500, 250);
        // The view's (-500, -500) turned back by the camera's 90 degrees.
        assertEquals(new Rect(-600, 400, -400, 600), focusArea());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        tap(0, 0);
        assertEquals(new Rect(-1000, 900, -900, 1000), focusArea());
        // (2000, 1000) maps to (1000, 1000), turns to (1000, -1000) and is clamped to (900, -1000,
        // 1000, -900).
        tap(2000, 1000);
        assertEquals(new Rect(900, -1000, 1000, -900), focusArea());

        // With no focus areas allowed the tap changes nothing, so the last area stays.
        camera.getParameters().set("max-num-focus-areas", 0);
        tap(500, 250);
        assertEquals("no focus areas on this camera", new Rect(900, -1000, 1000, -900), focusArea());
    }

    @Test
    public void pinchZoomsOneStepPerMoveWithinRange() {
        pinch(MotionEvent.ACTION_POINTER_DOWN, 100);
        pinch(MotionEvent.ACTION_MOVE, 150);
        assertEquals("no zoom support", 0, camera.getParameters().getZoom());

        Camera.Parameters parameters = zoomable(2);
        // A shrinking spacing is one step out, clamped at 0.
        pinch(MotionEvent.ACTION_MOVE, 100);
        assertEquals(0, parameters.getZoom());
        for (int spacing = 150; spacing <= 300; spacing += 50) {
            pinch(MotionEvent.ACTION_MOVE, spacing);
            // Each wider pinch adds one step: 150 gives 1, 200 gives 2, and 250 and 300 stay at
            // the max of 2.
            assertEquals(Math.min(2, spacing / 50 - 2), parameters.getZoom());
        }
        pinch(MotionEvent.ACTION_MOVE, 200);
        assertEquals(1, parameters.getZoom());
    }

    @Test
    public void rulerSetsZoomFromScaleAndSnaps() {
        Camera.Parameters parameters = zoomable(66);
        MyHorizontalScrollView scrollView = activity.findViewById(R.id.scroll_view);
        RuleView ruleView = activity.findViewById(R.id.rule_view);

        scrollView.scrollTo(450, 0);
        // 450 px is 15 divisions, scale 1.5; 1.5 / 33 * 66 = 3.
        assertEquals("scale 1.5 of 33", 3, parameters.getZoom());
        scrollView.scrollTo(12000, 0);
        // 12000 px is past the ruler's end; the fraction goes above 1 and is clamped to the max
        // zoom 66.
        assertEquals("past the ruler's largest scale", 66, parameters.getZoom());

        scrollView.scrollTo(437, 0);
        // Lifting the finger at 437 px, between divisions, snaps the ruler to 450 once settle()
        // has run its posted checks.
        scrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        settle(scrollView);
        assertEquals(450, scrollView.getScrollX());

        // Both setters move the scroll view only through posted work, so each is followed by
        // settle() before the position is checked.
        ruleView.setDefaultScaleValue(25);
        settle(scrollView);
        assertEquals(750, scrollView.getScrollX());
        ruleView.setScaleScroll(3);
        settle(scrollView);
        assertEquals(600, scrollView.getScrollX());
    }
}
