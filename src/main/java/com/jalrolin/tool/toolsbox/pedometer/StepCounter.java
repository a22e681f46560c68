/*
 * Holds the latest total step count in one shared instance and pushes each new value to the
 * registered observers. SensorListener sets the count after each save. Observers run synchronously
 * on the setter's thread in registration order, and null or repeated registrations are ignored.
 */
package com.jalrolin.tool.toolsbox.pedometer;

import java.util.ArrayList;
import java.util.List;

/**
 * 计步数据分发, 保存当前步数并通知观察者
 */
public class StepCounter {

    private static StepCounter instance;

    private int stepCount;

    private List<StepObserver> observers = new ArrayList<>();

    public static StepCounter getInstance() {
        if (instance == null) {
            instance = new StepCounter();
        }
        return instance;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
        for (StepObserver observer : observers) {
            observer.onStepChanged(stepCount);
        }
    }

    public void addObserver(StepObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(StepObserver observer) {
        if (observer != null) {
            observers.remove(observer);
        }
    }

}
