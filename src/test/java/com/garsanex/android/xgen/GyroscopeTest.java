/*
 * Robolectric test of the gyroscope singleton: started, it listens to the gyroscope and keeps the
 * latest three-axis reading; stopped, it unregisters. The test adds a gyroscope to the shadow
 * sensor manager of the launched activity, sends one event and reads the axes through the static
 * accessors. After each test the singleton field is cleared by reflection, so the next test builds
 * one for its own activity.
 */
package com.garsanex.android.xgen;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GyroscopeTest {
    /** The singleton keeps the sensor manager of the activity it was first built for. */
    @After
    public void dropInstance() throws Exception {
        Field instance = AndroidMotionGyroscope.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // For a static field the object argument is null, and setting it to null drops the
        // instance.
        instance.set(null, null);
    }

    /**
     * Axes 0, 1 and 2 follow the order of the event's values, so 0.5, -1, 2 reads back in the same
     * positions.
     */
    private static float[] readings() {
        return new float[] { AndroidMotionGyroscope.instanceReadValue(0), AndroidMotionGyroscope.instanceReadValue(1),
                AndroidMotionGyroscope.instanceReadValue(2) };
    }

    @Test
    public void gyroscopeKeepsLatestReadingWhileStartedAndAfterStop() throws Exception {
        XGenMainActivity activity = LaunchedApp.launch().get();
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);

        AndroidMotionGyroscope.instanceStart();
        assertTrue(sensors.hasListener(AndroidMotionGyroscope.getInstance(), gyroscope));
        // Before any event every axis reads 0.
        assertArrayEquals(new float[] { 0, 0, 0 }, readings(), 0);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] { 0.5f, -1, 2 }).build());
        assertArrayEquals(new float[] { 0.5f, -1, 2 }, readings(), 0);
        AndroidMotionGyroscope.instanceStop();
        assertFalse(sensors.hasListener(AndroidMotionGyroscope.getInstance()));
        // Stopping keeps the last reading rather than clearing it.
        assertArrayEquals(new float[] { 0.5f, -1, 2 }, readings(), 0);
        assertEquals(3, AndroidMotionGyroscope.instanceGetOrientation());
    }
}
