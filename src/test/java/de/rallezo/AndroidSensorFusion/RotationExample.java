package de.rallezo.AndroidSensorFusion;

import android.hardware.Sensor;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example: plays an app, and the phone that the tests stand in, on a file of samples. */
@RunWith(RobolectricTestRunner.class)
public class RotationExample {
    @Test public void run() throws Exception {
        AndroidSensorFusionTest phone = new AndroidSensorFusionTest();
        // The system property samples can point to another file.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("samples", "src/test/resources/samples.txt")));
        // Every line not starting with "rotation" counts as a gyroscope sample.
        for (String line : lines) phone.sensors.addSensor(line.startsWith("rotation") ? phone.rotationVector : phone.gyroscope);
        // The first call waits for the first rotation sample, so it runs on a thread of its own
        Future<double[]> first = Executors.newSingleThreadExecutor().submit(() -> AndroidSensorFusion.getRotation(phone.context));
        while (!first.isDone() && phone.sensors.getListeners().isEmpty()) Thread.sleep(1);
        for (String line : lines) {
            Thread.sleep(20);
            String[] words = line.split(" ");
            // The first word names the sensor; the rest are the values.
            float[] values = new float[words.length - 1];
            for (int i = 1; i < words.length; i++) values[i - 1] = Float.parseFloat(words[i]);
            Sensor sensor = line.startsWith("rotation") ? phone.rotationVector : phone.gyroscope;
            phone.send(sensor, values);
            try {
                // Until the first call has returned, only a rotation sample can finish it;
                // gyroscope lines print without a result.
                double[] r = first.isDone() ? AndroidSensorFusion.getRotation(phone.context) : sensor == phone.rotationVector ? first.get() : null;
                System.out.println(r == null ? line : line + " -> " + Arrays.toString(r));
            } catch (Exception e) {
                // ExecutionException is unwrapped so the message of the thrown exception is
                // printed.
                System.out.println(line + " -> " + (e instanceof ExecutionException ? e.getCause() : e).getMessage());
            }
        }
    }
}
