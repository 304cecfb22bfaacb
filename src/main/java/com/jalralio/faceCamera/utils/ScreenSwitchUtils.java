package com.jalralio.faceCamera.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows how the phone is held, from the accelerometer, while started. Orientation states:
 * 0 upright portrait, 1 turned clockwise (top to the right), 2 turned counter-clockwise
 * (top to the left), 3 upside down. A phone lying flat keeps the last state.
 */
public class ScreenSwitchUtils {
    private static ScreenSwitchUtils instance;

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private int orientationState = 0;

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            // too little gravity in the screen plane: flat on a table
            if (Math.abs(x) < 3 && Math.abs(y) < 3) {
                return;
            }
            if (Math.abs(x) > Math.abs(y)) {
                orientationState = x < 0 ? 1 : 2;
            } else {
                orientationState = y >= 0 ? 0 : 3;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private ScreenSwitchUtils(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static synchronized ScreenSwitchUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenSwitchUtils(context.getApplicationContext());
        }
        return instance;
    }

    public void start(Activity activity) {
        if (sensor != null) {
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(listener);
    }

    public boolean isPortrait() {
        return orientationState == 0 || orientationState == 3;
    }

    public int getOrientationState() {
        return orientationState;
    }
}
