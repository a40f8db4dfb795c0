package com.velrolia.AutoTest;

import android.hardware.Sensor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Sensor calibration through the vendor tool "sensors_test <test> <sensor> c" (the tool Gyroscope
 * and Proximity run for the MMI calibration; g is the gyroscope, l the proximity sensor).
 */
public class SensorCalUtils {
    private static final String TAG = "SensorCalUtils";

    /**
     * Blocks until the tool ends. Returns "<sensor type>:1;" when its last "sensortest" line says
     * PASS, else "<sensor type>:0;" (also for a null or unsupported sensor, or when the tool
     * cannot run). Never null.
     */
    public static String calibrateSensor(Sensor sensor, int test) {
        int type = sensor == null ? 0 : sensor.getType();
        String name = type == Sensor.TYPE_GYROSCOPE ? "g" : type == Sensor.TYPE_PROXIMITY ? "l" : null;
        int status = 0;
        if (name != null) {
            try {
                Process process = Runtime.getRuntime().exec(new String[] {"sensors_test", String.valueOf(test), name, "c"});
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains("sensortest")) {
                        status = line.contains("PASS") ? 1 : 0;
                    }
                }
                process.waitFor();
            } catch (Exception e) {
                Log.e(TAG, "calibrateSensor", e);
            }
        }
        return type + ":" + status + ";";
    }
}
