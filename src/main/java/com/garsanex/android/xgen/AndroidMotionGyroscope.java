/*
 * Wraps the device's default gyroscope in one shared instance, created on first use, that the
 * static entry points forward to. start registers this object as a sensor listener at normal
 * delay. Each sensor event then copies its three axis values into a fixed array, and readValue
 * returns one of them until stop unregisters the listener. The constructor gets the sensor service
 * from the engine activity, so that activity must exist before first use.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AndroidMotionGyroscope implements
        SensorEventListener {

    private final float[] mGyroscopeValues = {0, 0, 0};

    /**
     * Created by getInstance without locking, so whichever call comes first builds it from the
     * activity current at that moment.
     */
    private static AndroidMotionGyroscope mInstance;

    private final SensorManager mSensorManager;
    private final Sensor mSensor;

    public AndroidMotionGyroscope() {
        Activity activity = XGenEngineStarter.getActivity();
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device that has no gyroscope.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    public static AndroidMotionGyroscope getInstance() {
        if (mInstance == null) {
            mInstance = new AndroidMotionGyroscope();
        }
        return mInstance;
    }

    public static int instanceGetOrientation() {
        return getInstance().getOrientation();
    }

    public static float instanceReadValue(int index) {
        return getInstance().readValue(index);
    }

    public static void instanceStart() {
        getInstance().start();
    }

    public static void instanceStop() {
        getInstance().stop();
    }

    public int getOrientation() {
        XGenEngineStarter.getActivity();
        // Always reports a fixed orientation value.
        return 3;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not implemented.
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mGyroscopeValues[0] = event.values[0];
        mGyroscopeValues[1] = event.values[1];
        mGyroscopeValues[2] = event.values[2];
    }

    public float readValue(int index) {
        // Index must be 0, 1 or 2. Values stay zero until the first sensor event arrives, and they
        // keep the last reading after stop.
        return mGyroscopeValues[index];
    }

    public void start() {
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
    }
}
