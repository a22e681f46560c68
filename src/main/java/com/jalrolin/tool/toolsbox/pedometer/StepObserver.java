/*
 * Callback that StepCounter invokes with each new total step count.
 */
package com.jalrolin.tool.toolsbox.pedometer;

public interface StepObserver {

    void onStepChanged(int stepCount);

}
