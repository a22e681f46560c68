/*
 * Wraps android.hardware.Camera for the magnifier. openCamera must run first: it opens the first
 * back camera, picks the largest preview size and continuous focus, and fills cameraInfo, which
 * getDisplayOrientation reads later. startPreview, focusOnPoint and the zoom methods all do
 * nothing while no camera is open, so a phone without a camera or permission is not an error.
 * releaseCamera clears the camera, and openCamera can then open it again.
 */
package com.jalrolin.tool.toolsbox.largeread.camera;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * 后置摄像头的打开、预览、对焦和缩放
 */
public class CameraProxy {

    /**
     * Half the side of the focus square in the camera's -1000 to 1000 space, so before clamping
     * the square is 200 wide.
     */
    private static final int FOCUS_AREA_HALF_SIZE = 100;

    private final Activity activity;
    /**
     * Filled for each camera the loop inspects; because the loop stops at the first back camera
     * that opens, it then describes the open camera.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private Camera camera;
    private int previewWidth;
    private int previewHeight;

    public CameraProxy(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the back camera with its largest preview size. Without a camera or without the
     * permission nothing is opened, and the other methods do nothing.
     */
    public void openCamera() {
        // The camera == null condition ends the loop once a back camera is open.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // Compares areas, so 640x480 (307200 pixels) beats 800x240 (192000); on a tie the size
        // found first stays.
        for (Camera.Size supported : parameters.getSupportedPreviewSizes()) {
            if (supported.width * supported.height > size.width * size.height) {
                size = supported;
            }
        }
        parameters.setPreviewSize(size.width, size.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only where supported; otherwise the camera's default mode stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // Stay 0 when no camera opened, which callers can take as "no preview size".
        previewWidth = size.width;
        previewHeight = size.height;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Shows the preview on the holder, turned to match the display.
     */
    public void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            // The orientation is set before the preview starts, so the first frames are already
            // upright.
            camera.setDisplayOrientation(getDisplayOrientation());
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            // Nulling the field makes later calls no-ops and lets openCamera open the camera
            // afresh.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Focuses on the touched point of a view of the given size. The point is turned back by the
     * display orientation into the camera's focus space, -1000 to 1000 on both axes.
     */
    public void focusOnPoint(int x, int y, int width, int height) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() <= 0) {
            return;
        }
        // Maps the view into -1000..1000: x 500 of width 2000 gives -500, and y 250 of height 1000
        // gives -500.
        float[] point = {x * 2000f / width - 1000f, y * 2000f / height - 1000f};
        Matrix matrix = new Matrix();
        // With orientation 90 the rotation by -90 turns (-500, -500) into (-500, 500), which gives
        // the area (-600, 400, -400, 600).
        matrix.setRotate(-getDisplayOrientation());
        matrix.mapPoints(point);
        int focusX = Math.round(point[0]);
        int focusY = Math.round(point[1]);
        // Each edge is clamped on its own, so near a border the square shrinks: the corner (-1000,
        // 1000) gives (-1000, 900, -900, 1000).
        Rect area = new Rect(clampFocus(focusX - FOCUS_AREA_HALF_SIZE), clampFocus(focusY - FOCUS_AREA_HALF_SIZE),
                clampFocus(focusX + FOCUS_AREA_HALF_SIZE), clampFocus(focusY + FOCUS_AREA_HALF_SIZE));
        // A single area with weight 1000, the highest weight Camera.Area accepts.
        parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        // Focus areas take effect through autoFocus, so the mode changes to auto; nothing here
        // switches back to continuous focus afterwards.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        camera.autoFocus(null);
    }

    private static int clampFocus(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    /**
     * One zoom step in or out.
     */
    public void handleZoom(boolean zoomIn) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Steps by one from the current zoom; the private setZoom clamps the result, so
            // zooming out at 0 stays at 0.
            setZoom(parameters, parameters.getZoom() + (zoomIn ? 1 : -1));
        }
    }

    /**
     * 0 is no zoom, 1 or more the camera's largest zoom.
     */
    public void setZoom(float fraction) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Example: with max zoom 66, fraction 0.5 gives 33 and fraction 1.2 gives 79, which is
            // clamped to 66.
            setZoom(parameters, Math.round(fraction * parameters.getMaxZoom()));
        }
    }

    private void setZoom(Camera.Parameters parameters, int zoom) {
        // A camera without zoom support keeps its parameters unchanged.
        if (parameters.isZoomSupported()) {
            parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
            camera.setParameters(parameters);
        }
    }

    /**
     * The camera's picture turned by this angle shows upright on the display.
     */
    private int getDisplayOrientation() {
        // getRotation gives 0 to 3, so degrees is 0, 90, 180 or 270.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Back camera rule: orientation 90 gives 90 in portrait and (90 - 270 + 360) % 360 = 180
        // at rotation 270; adding 360 keeps the value from going negative.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }
}
