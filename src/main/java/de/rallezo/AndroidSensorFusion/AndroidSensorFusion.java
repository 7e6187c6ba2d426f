package de.rallezo.AndroidSensorFusion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Calculates the current rotation of the phone by fusing the game rotation vector and the gyroscope.
 *
 */
public class AndroidSensorFusion implements SensorEventListener {
    protected static Quaternion orientation;
    protected static Quaternion forwardRotation;
    protected static Quaternion reverseRotation;

    protected static long configurationTimestamp;

    protected static volatile float[] rotation;
    protected static volatile float[] gyrodata;
    protected static double timestamp;

    protected static float gain = 0.05f;
    protected static float extrapolationTime = 0.035f;

    protected final static boolean dev = false;
    protected final static AtomicBoolean initialized = new AtomicBoolean(false);


    protected static void test(boolean truth, String msg) throws RuntimeException {
        if (truth) {
            Log.w("AndroidSensorFusion", msg);
            throw new RuntimeException(msg);
        }
    }

    protected static void initialize(Context context) throws RuntimeException {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Sensor rotationVector = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        test(rotationVector == null, "No rotation vector provided");

        Sensor gyroscope = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        test(gyroscope == null, "No gyroscope provided");

        AndroidSensorFusion listener = new AndroidSensorFusion();
        HandlerThread thread = new HandlerThread("AndroidSensorFusion");
        thread.start();
        Handler handler = new Handler(thread.getLooper());

        manager.registerListener(listener, rotationVector, SensorManager.SENSOR_DELAY_GAME, handler);
        manager.registerListener(listener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST, handler);


        // fixAxes conjugates by a quarter turn about z (reverse * q * forward), remapping sensor
        // axes into the frame the caller receives.
        forwardRotation = Quaternion.AxisAngle(Math.PI/2, new float[]{0, 0, 1});
        reverseRotation = Quaternion.AxisAngle(-(Math.PI/2), new float[]{0, 0, 1});

        // Block until the first rotation vector sample has arrived
        while (rotation == null) {
            // Waits with no timeout: if the rotation vector never delivers a sample, this call and
            // every caller queued on the lock block forever.
            SystemClock.sleep(10);
        }

        orientation = fixAxes(new Quaternion(rotation));
    }


    /**
     * Calculate the current rotation, based on the rotation vector and gyroscope, and initialize
     * the listeners if necessary.
     *
     * @param context Context to be used by SensorManager in order to initialize rotation sensors
     * @return Array representing the current rotation of the Phone
     * @throws RuntimeException Required sensors are missing
     * @throws IOException Declared, but not thrown
     */
    public static double[] getRotation(Context context) throws RuntimeException, IOException {
        // Ensures the sensors are initialized only once when called from multiple threads
        for (boolean i = false; !i; ) {
            // Holding the lock while initialize runs makes other callers wait until setup and the
            // first rotation sample are done, so none of them reads a null rotation or
            // orientation.
            synchronized (initialized) {
                if (!initialized.get()) {
                 initialize(context);
                 // Set only after initialize returns; if it throws because a sensor is missing,
                 // the flag stays false and the next call tries again.
                 initialized.set(true);
                 i = true;
                } else i = true;
            }
        }
        // Calculate quaternion from rotation vector
        Quaternion q = fixAxes(new Quaternion(rotation));
        // Interpolate between current orientation and rotation sensor data
        synchronized (AndroidSensorFusion.class) {
            orientation = Quaternion.interpolate(orientation, q, gain);
        }
        // If we have gyro data, extrapolate (predict) the next value based on gyro data
        if (gyrodata != null) {
            // AxisAngle receives the raw rad/s vector with extrapolationTime as its first
            // argument, so 0.035 s of rotation at the latest rate is predicted ahead.
            Quaternion r = fixAxes(Quaternion.AxisAngle(extrapolationTime, gyrodata));
            return orientation.mul(r).getValues();
        }
        // No gyro data available, return unextrapolated value
        return orientation.getValues();
    }

    /**
     * Unifies sensor results
     */
    @Override public void onSensorChanged(SensorEvent event) {
        float[] data = event.values.clone();
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            gyrodata = data;
            double cur = System.nanoTime() / 1000000000.0;

            // The first gyro sample has no previous timestamp, so it only records the time and
            // integrates nothing.
            if (timestamp != 0f && orientation != null) {
                synchronized (AndroidSensorFusion.class) {
                    orientation = orientation.mul(fixAxes(Quaternion.AxisAngle(cur - timestamp, data)));
                }
            }

            timestamp = cur;
        } else if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR){
            rotation = data;
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    protected static Quaternion fixAxes(Quaternion q) {
        return reverseRotation.mul(q).mul(forwardRotation) ;
    }

    /**
     * Both arguments are ignored; gain and extrapolationTime keep their defaults.
     */
    public static void setFactors(float _gain, float _extrapolationTime) {
        Log.e("Sensor Fusion", "Development mode disabled! AndroidSensorFusion.setFactors will have no effect!");
    }
}
