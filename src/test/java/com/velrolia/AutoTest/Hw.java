/*
 * Static helpers for the Robolectric tests, all working on the one RuntimeEnvironment application.
 * They add fake sensors to the shadow SensorManager and fire events at its listeners, and they
 * advance main-looper time. They also find the latest MMI response broadcast and build a context
 * for a separately installed package.
 */
package com.velrolia.AutoTest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/** Tiny test helper: host sensors, sensor events, looper time, the MMI reply and another app. */
final class Hw {
    static ShadowSensorManager sm() {
        Context c = RuntimeEnvironment.getApplication();
        return shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE));
    }

    static Sensor add(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        // The sensor is added to the shadow manager, which can then hand it to screens that ask
        // for one of this type.
        sm().addSensor(s);
        return s;
    }

    static void send(Sensor s, long ts, float... v) {
        // Only listeners registered at this moment get the event, so the screen under test must
        // already have registered.
        sm().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setTimestamp(ts).build());
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward and runs every task that falls due within
        // that window. idle(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last com.mmi.helper.response broadcast, or null. */
    static Intent reply() {
        Intent last = null;
        // Broadcasts are scanned in the order they were sent, and each match overwrites last, so
        // the newest response wins.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.mmi.helper.response".equals(i.getAction())) last = i;
        }
        return last;
    }

    /** The context of another installed app, which holds none of this app's permissions. */
    static Context otherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // The package must be installed first, otherwise createPackageContext throws
        // NameNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        return RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0);
    }
}
