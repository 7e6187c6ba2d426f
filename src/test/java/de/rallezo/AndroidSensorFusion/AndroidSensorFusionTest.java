/*
 * Robolectric tests that drive AndroidSensorFusion.getRotation through a shadow SensorManager,
 * feeding it game rotation vector and gyroscope events by hand. Each test starts from cleared
 * static state, registers the sensors it needs, and makes the first call through firstCall, which
 * waits on a worker thread until a rotation sample is delivered. Later calls are made directly and
 * checked against the timing of the gyroscope events around them. The last tests cover setFactors
 * and the Quaternion arithmetic.
 */
package de.rallezo.AndroidSensorFusion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.concurrent.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AndroidSensorFusionTest {
    final Context context = RuntimeEnvironment.getApplication();
    final ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
    /**
     * Both sensors are only created here; each test adds them to the manager itself, which lets
     * the missing-sensor test see them appear one at a time.
     */
    final Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
    final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

    /**
     * The fusion state is static and would otherwise carry over from one test to the next, so
     * every test begins with it uninitialized.
     */
    @Before public void reset() {
        AndroidSensorFusion.initialized.set(false);
        AndroidSensorFusion.rotation = null;
        AndroidSensorFusion.gyrodata = null;
        AndroidSensorFusion.timestamp = 0;
    }

    void send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /**
     * The loop waits for a listener to be registered, because a sample sent before that would
     * reach no one; the ten-second limit keeps a failed first call from hanging the test.
     */
    private double[] firstCall(float... sample) throws Exception {
        Future<double[]> call = Executors.newSingleThreadExecutor().submit(() -> AndroidSensorFusion.getRotation(context));
        while (sensors.getListeners().isEmpty()) Thread.sleep(1);
        send(rotationVector, sample);
        return call.get(10, TimeUnit.SECONDS);
    }

    @Test public void firstCallReturnsTheRotationVectorSampleInTheCallersAxes() throws Exception {
        sensors.addSensor(rotationVector);
        sensors.addSensor(gyroscope);
        // With s = √0.5 ≈ 0.7071, [s, 0, 0, s] is a unit quaternion for a 90° turn, since cos 45°
        // = sin 45° = s.
        float s = (float) Math.sqrt(0.5);
        // a quarter turn about x comes back as a quarter turn about -y
        assertArrayEquals(new double[]{0, -s, 0, s}, firstCall(s, 0, 0, s), 1e-6);
    }

    @Test public void missingSensorsThrowUntilBothAreThere() throws Exception {
        // The rotation vector is checked before the gyroscope, so with neither sensor present the
        // rotation vector message comes first.
        assertEquals("No rotation vector provided", assertThrows(RuntimeException.class, () -> AndroidSensorFusion.getRotation(context)).getMessage());
        sensors.addSensor(rotationVector);
        assertEquals("No gyroscope provided", assertThrows(RuntimeException.class, () -> AndroidSensorFusion.getRotation(context)).getMessage());
        sensors.addSensor(gyroscope);
        assertArrayEquals(new double[]{0, 0, 0, 1}, firstCall(0, 0, 0, 1), 1e-6);
    }

    @Test public void laterCallsFuseTheRotationVectorWithTheGyroscope() throws Exception {
        sensors.addSensor(rotationVector);
        sensors.addSensor(gyroscope);
        firstCall(0, 0, 0, 1);
        // Reading nanoTime before and after each send brackets that event's timestamp, so the time
        // between the two samples lies between before2 − after and after2 − before.
        long before = System.nanoTime();
        send(gyroscope, 0, 0, 2);
        long after = System.nanoTime();
        Thread.sleep(200);
        long before2 = System.nanoTime();
        send(gyroscope, 0, 0, 2);
        long after2 = System.nanoTime();
        double[] r = AndroidSensorFusion.getRotation(context);
        // 2 rad/s about z between the gyro samples, 5 % back towards the rotation vector, then 0.035 s ahead
        double angle = 2 * Math.atan2(r[2], r[3]);
        assertEquals(0, Math.hypot(r[0], r[1]), 1e-9);
        // With about 0.2 s between samples, the lower bound is about 0.95 × 2 × 0.2 + 0.07 = 0.45
        // rad.
        assertTrue(angle >= 0.95 * 2 * (before2 - after) / 1e9 + 2 * 0.035 - 1e-6);
        assertTrue(angle <= 0.95 * 2 * (after2 - before) / 1e9 + 2 * 0.035 + 1e-6);
    }

    @Test public void setFactorsOnlyLogs() {
        AndroidSensorFusion.setFactors(0.5f, 0.1f);
        ShadowLog.LogItem log = ShadowLog.getLogsForTag("Sensor Fusion").get(0);
        assertEquals(Log.ERROR, log.type);
        assertTrue(log.msg.startsWith("Development mode disabled!"));
        // Gain and extrapolation time keep 0.05 and 0.035 even after being asked for 0.5 and 0.1.
        assertEquals(0.05f, AndroidSensorFusion.gain, 0);
        assertEquals(0.035f, AndroidSensorFusion.extrapolationTime, 0);
    }

    @Test public void quaternionRules() {
        float[] z = {0, 0, 1};
        Quaternion turn = Quaternion.AxisAngle(0.2, z);
        // -identity is the identity: halfway there is a 0.1 rad turn, not the long way round
        assertArrayEquals(Quaternion.AxisAngle(0.1, z).getValues(),
                Quaternion.interpolate(turn, new Quaternion(new float[]{0, 0, 0, -1}), 0.5f).getValues(), 1e-9);
        // Equal inputs give θ ≈ 0, so interpolate takes the linear weights 0.95 and 0.05, which
        // sum to 1 and return turn unchanged.
        assertArrayEquals(turn.getValues(), Quaternion.interpolate(turn, turn, 0.05f).getValues(), 1e-9);
        // a gyroscope at rest turns nothing
        assertArrayEquals(new double[]{0, 0, 0, 1}, Quaternion.AxisAngle(0.035, new float[3]).getValues(), 0);
    }
}
