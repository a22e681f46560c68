/*
 * Builds the main screen: a camera preview, a ruler inside a horizontal scroll view, and a line
 * showing today's steps. The scroll view and the ruler are wired to each other, and every ruler
 * scale change becomes a camera zoom. Creating the screen starts the step service and asks for any
 * missing permissions. A permission granted later recreates the activity, which runs this setup
 * again. Between onStart and onStop the activity observes StepCounter and writes each count into
 * the text.
 */
package com.jalrolin.tool.toolsbox.largeread.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.jalrolin.tool.toolsbox.largeread.R;
import com.jalrolin.tool.toolsbox.largeread.view.CameraSurfaceView;
import com.jalrolin.tool.toolsbox.largeread.view.MyHorizontalScrollView;
import com.jalrolin.tool.toolsbox.largeread.view.RuleView;
import com.jalrolin.tool.toolsbox.pedometer.SensorListener;
import com.jalrolin.tool.toolsbox.pedometer.StepCounter;
import com.jalrolin.tool.toolsbox.pedometer.StepObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面: 放大镜预览、标尺和今日步数
 */
public class ToolsMainActivity extends Activity implements RuleView.OnScaleListener, StepObserver {

    /**
     * Passed with the permission request; onRequestPermissionsResult does not compare it.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    private CameraSurfaceView cameraView;
    private RuleView ruleView;
    private TextView stepText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools_main);
        cameraView = findViewById(R.id.camera_view);
        ruleView = findViewById(R.id.rule_view);
        stepText = findViewById(R.id.tv_steps);
        MyHorizontalScrollView scrollView = findViewById(R.id.scroll_view);
        // The link goes both ways: the scroll view forwards each scroll change to the ruler, and
        // the ruler is given the scroll view.
        scrollView.setRuleView(ruleView);
        ruleView.setHorizontalScrollView(scrollView);
        ruleView.setOnScaleListener(this);
        // Runs on every creation, including after recreate(), so a rebuilt screen starts the
        // service again with the new permission.
        startService(new Intent(this, SensorListener.class));
        requestMissingPermissions();
    }

    /**
     * Asks for the camera and, from Android Q, the step counter's permission where they are not
     * granted yet.
     */
    private void requestMissingPermissions() {
        // Before Android M permissions are granted at install, so there is nothing to ask for at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        // With everything granted no request is made, and no permission dialog appears.
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    /**
     * A newly granted permission rebuilds the screen, which opens the camera and starts the step
     * service again, now with the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                // The return makes one granted permission enough, so the activity is recreated
                // only once even when both are granted.
                recreate();
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        StepCounter.getInstance().addObserver(this);
        // Shows the current count at once instead of waiting for the next change; removing the
        // observer in onStop leaves a stopped screen's text unchanged.
        onStepChanged(StepCounter.getInstance().getStepCount());
    }

    @Override
    protected void onStop() {
        super.onStop();
        StepCounter.getInstance().removeObserver(this);
    }

    @Override
    public void onStepChanged(int stepCount) {
        stepText.setText(getString(R.string.today_steps, stepCount));
    }

    /**
     * Scale 0 is no zoom, the ruler's largest scale or more the camera's largest zoom.
     */
    @Override
    public void onScaleChanged(float scaleData) {
        // Example: a ruler maximum of 33 and scale 1.5 give the fraction 1.5 / 33, which
        // CameraProxy scales by a max zoom of 66 and rounds to zoom 3.
        cameraView.getCameraProxy().setZoom(scaleData / ruleView.getMaxScaleValue());
    }
}
