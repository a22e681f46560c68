/*
 * Shows a camera preview whose camera follows the life of the drawing surface: creating the
 * surface opens the camera, each size change fits the view to the preview's aspect ratio and
 * starts the preview, and destroying the surface releases the camera. onMeasure then shrinks the
 * view to the largest box of that ratio inside the space it is given. Touches become camera
 * actions: one finger focuses at its point and a two-finger pinch zooms one step per move event.
 * All camera work goes through the single CameraProxy built at construction.
 */
package com.jalrolin.tool.toolsbox.largeread.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalrolin.tool.toolsbox.largeread.camera.CameraProxy;

/**
 * 显示相机的SurfaceView
 */
public class CameraSurfaceView extends SurfaceView {

    private CameraProxy cameraProxy;

    private int aspectWidth = 0;
    private int aspectHeight = 0;

    /**
     * Distance between the first two pointers at the previous pinch event, compared with the next
     * one to pick the zoom direction.
     */
    private float lastSpacing;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Opening here means the camera is ready before surfaceChanged asks for its preview
            // size and starts the preview.
            cameraProxy.openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            int previewWidth = cameraProxy.getPreviewWidth();
            int previewHeight = cameraProxy.getPreviewHeight();
            // In landscape the preview size is used as is; in portrait width and height are
            // swapped, so a 1440x1080 preview gives a 1080:1440 ratio.
            if (width > height) {
                setAspectRatio(previewWidth, previewHeight);
            } else {
                setAspectRatio(previewHeight, previewWidth);
            }
            cameraProxy.startPreview(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            cameraProxy.releaseCamera();
        }
    };

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        getHolder().addCallback(surfaceCallback);
        // The context is cast to Activity for CameraProxy, so inflating this view with any other
        // kind of context throws ClassCastException.
        cameraProxy = new CameraProxy((Activity) context);
    }

    private void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;
        // A new layout pass makes onMeasure run again with the new ratio.
        requestLayout();
    }

    public CameraProxy getCameraProxy() {
        return cameraProxy;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Until a ratio is set, both values stay 0 and the view takes the full size it is given;
        // this also keeps the divisions below from dividing by zero.
        if (aspectWidth == 0 || aspectHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // With 1080x1920 available and a 1080:1440 ratio, 1920*1080/1440 = 1440 exceeds 1080,
            // so the width is kept and the view becomes 1080 x 1440; otherwise the height is kept
            // and the width is derived from it.
            if (width < height * aspectWidth / aspectHeight) {
                setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else {
                setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A single finger focuses once, where it goes down; its moves and lift are consumed here
        // too, so super never sees them.
        if (event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cameraProxy.focusOnPoint((int) event.getX(), (int) event.getY(), getWidth(), getHeight());
            }
            return true;
        } else {
            // Masking strips the pointer index from the action, so a second finger going down is
            // seen as ACTION_POINTER_DOWN.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    lastSpacing = spacing(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newSpacing = spacing(event);
                    // Each move event zooms one step, so zoom speed follows how many move events
                    // arrive; an unchanged spacing gives no zoom call.
                    if (newSpacing > lastSpacing) {
                        cameraProxy.handleZoom(true);
                    } else if (newSpacing < lastSpacing) {
                        cameraProxy.handleZoom(false);
                    }
                    lastSpacing = newSpacing;
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Straight-line distance between pointers 0 and 1, e.g. points (0,0) and (3,4) give 5.
        return (float) Math.sqrt(x * x + y * y);
    }
}
