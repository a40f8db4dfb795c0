/*
 * Drives the accelerometer, gyroscope, magnetism, light and proximity screens by adding sensors
 * and sending readings through Hw, then checks result codes, button state, result extras and which
 * listeners stay registered. start() launches a screen with at most one extra: testmode=vctools, a
 * mode naming a helper request, or none. The calibration tests check that a poll drops the
 * screen's listener while it runs and registers it again afterwards. The mode-based calibration
 * tests wait in real time for a reply or for the screen to finish.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    private static <T extends Activity> T start(Class<T> cls, String key, String value) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        // A null key launches with no extras at all.
        if (key != null) i.putExtra(key, value);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static int code(Activity a) {
        return shadowOf(a).getResultCode();
    }

    @Test
    public void acceVctoolsPassesOnGravityAndFailsOtherwise() {
        Sensor s = Hw.add(Sensor.TYPE_ACCELEROMETER);
        Acce a = start(Acce.class, "testmode", "vctools");
        // 9.8 on z gives result 1 and the screen finishes; the second screen gets 9.8 on y with 1
        // on z and must give -1.
        Hw.send(s, 1, 0f, 0f, 9.8f);
        assertEquals(1, code(a));
        assertTrue(a.isFinishing());

        Acce b = start(Acce.class, "testmode", "vctools");
        Hw.send(s, 1, 0f, 9.8f, 1f);
        assertEquals(-1, code(b));
    }

    @Test
    public void acceNormalModeTimesOut() {
        Hw.add(Sensor.TYPE_ACCELEROMETER);
        Acce a = start(Acce.class, null, null);
        // With no readings at all, the screen without extras must end with -1.
        Hw.idle(30000);
        assertEquals(-1, code(a));
    }

    @Test
    public void acceEnablesOkAfterFourTilts() {
        Sensor s = Hw.add(Sensor.TYPE_ACCELEROMETER);
        Acce a = start(Acce.class, null, null);
        Hw.send(s, 1, 0f, -5f, 5f);
        Hw.send(s, 2, 5f, 5f, 5f);
        // OK stays disabled after the first two readings and is enabled only after the third.
        assertFalse(a.findViewById(R.id.ok_button).isEnabled());
        Hw.send(s, 3, -5f, 0f, 5f);
        assertTrue(a.findViewById(R.id.ok_button).isEnabled());
        a.findViewById(R.id.ok_button).performClick();
        assertEquals(1, code(a));
    }

    @Test
    public void acceTimesOutAfterPauseAndResume() {
        Hw.add(Sensor.TYPE_ACCELEROMETER);
        // Built without an intent; after pause and resume the expected code is the same -1 as in
        // the test above.
        ActivityController<Acce> c = Robolectric.buildActivity(Acce.class).setup();
        c.pause().resume();
        Hw.idle(30000);
        assertEquals(-1, code(c.get()));
    }

    /** The calibrate button's poll tries every 200 ms without holding the looper, then listens again. */
    private static void assertPollLeavesTheLooperFree(SensorEventListener a, Sensor s, Runnable calibrate) {
        // The listener must be gone after Hw.idle(700) and back, for the given sensor, after a
        // further Hw.idle(4000).
        calibrate.run();
        Hw.idle(700);
        assertFalse(Hw.sm().hasListener(a)); // still polling
        Hw.idle(4000);
        assertTrue(Hw.sm().hasListener(a, s));
    }

    @Test
    public void calibrationPollsLeaveTheLooperFree() {
        Sensor acc = Hw.add(Sensor.TYPE_ACCELEROMETER);
        Sensor prox = Hw.add(Sensor.TYPE_PROXIMITY);
        Acce_mmi acce = start(Acce_mmi.class, null, null);
        // Each screen is passed where a SensorEventListener is required, so these screens
        // implement it and are themselves the listener checked.
        assertPollLeavesTheLooperFree(acce, acc, () -> acce.findViewById(R.id.adjust).performClick());
        Proximity p = start(Proximity.class, null, null);
        assertPollLeavesTheLooperFree(p, prox, () -> p.findViewById(R.id.adjust).performClick());
        Proximity_mmi pm = start(Proximity_mmi.class, null, null);
        // Proximity_mmi starts calibration through its public method instead of a button.
        assertPollLeavesTheLooperFree(pm, prox, pm::startCalibration);
    }

    @Test
    public void acceMmiDestroyDropsTheCalibrationPoll() {
        Hw.add(Sensor.TYPE_ACCELEROMETER);
        ActivityController<Acce_mmi> c = Robolectric.buildActivity(Acce_mmi.class).setup();
        c.get().findViewById(R.id.adjust).performClick();
        // Error ends the screen while the calibration poll is running; after destroy and the idle,
        // the poll must not put the listener back.
        c.get().findViewById(R.id.error_button).performClick();
        c.pause().stop().destroy();
        Hw.idle(5000);
        assertFalse(Hw.sm().hasListener(c.get()));
    }

    @Test
    public void acceMmiShowsTiltsAndReportsError() {
        Sensor s = Hw.add(Sensor.TYPE_ACCELEROMETER);
        Acce_mmi a = start(Acce_mmi.class, null, null);
        Hw.send(s, 1, 0f, -5f, 5f);
        Hw.send(s, 2, 5f, 0f, 5f);
        assertEquals(View.VISIBLE, a.findViewById(R.id.up).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.left).getVisibility());
        // After the first two readings, up and left are visible and down is not.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.down).getVisibility());
        // no calibration file on the host, so OK stays off after all four tilts
        Hw.send(s, 3, 0f, 5f, 5f);
        Hw.send(s, 4, -5f, 0f, 5f);
        assertFalse(a.findViewById(R.id.ok_button).isEnabled());
        a.findViewById(R.id.error_button).performClick();
        assertEquals(-1, code(a));
        // The default here is true, so false means the screen put adjust=false explicitly.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("adjust", true));
    }

    @Test
    public void gyroscopePassesOnSecondEvent() {
        Sensor s = Hw.add(Sensor.TYPE_GYROSCOPE);
        Gyroscope a = start(Gyroscope.class, "testmode", "vctools");
        Hw.send(s, 1000, 0.1f, 0.1f, 0.1f);
        assertFalse(a.isFinishing());
        // One reading must not finish the screen; result 1 comes only with the second.
        Hw.send(s, 20_000_000, 0.1f, 0.1f, 0.1f);
        assertEquals(1, code(a));
    }

    @Test
    public void gyroscopeCalibrationNeedsToolsPass() throws Exception {
        Sensor s = Hw.add(Sensor.TYPE_GYROSCOPE);
        // The expected strings differ between a real gyroscope and null.
        assertEquals("4:0;", SensorCalUtils.calibrateSensor(s, 2));
        assertEquals("0:0;", SensorCalUtils.calibrateSensor(null, 2));
        Gyroscope a = start(Gyroscope.class, "testmode", "vctools");
        a.findViewById(R.id.adjust).performClick();
        // Waits in real time: up to 100 rounds of a 20 ms sleep plus Hw.idle(0), about two
        // seconds, stopping early once the screen finishes.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            Hw.idle(0);
        }
        assertEquals(-1, code(a));
    }

    @Test
    public void gyroscopeMmiCalibrationFailsWithoutTool() throws Exception {
        // This class has no @Before clear, so Util.mHash is cleared here before the gs entry is
        // checked.
        Util.mHash.clear();
        Gyroscope a = start(Gyroscope.class, "mode", "calibration_gs");
        // Same real-time wait, ending as soon as Hw.reply() returns a reply.
        for (int i = 0; i < 100 && Hw.reply() == null; i++) {
            Thread.sleep(20);
            Hw.idle(0);
        }
        Intent r = Hw.reply();
        assertEquals("calibration_gs", r.getStringExtra("type"));
        assertEquals("fail", r.getStringExtra("value"));
        assertEquals("fail", Util.mHash.get("gs"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void gyroscopeMmiCalibrationPollLeavesTheLooperFree() {
        Hw.add(Sensor.TYPE_GYROSCOPE);
        Gyroscope_mmi a = start(Gyroscope_mmi.class, null, null);
        a.startCalibration();
        Hw.idle(600);
        assertTrue(Hw.sm().getListeners().isEmpty()); // still polling, one try every 200 ms
        Hw.idle(4000);
        // Exactly one listener once polling ends, so calibration must not register twice.
        assertEquals(1, Hw.sm().getListeners().size());
    }

    @Test
    public void gyroscopeMmiScreenEnablesOkOnEvent() {
        Sensor s = Hw.add(Sensor.TYPE_GYROSCOPE);
        Gyroscope_mmi a = start(Gyroscope_mmi.class, null, null);
        assertFalse(a.findViewById(R.id.ok_button).isEnabled());
        // Even an all-zero reading must enable OK.
        Hw.send(s, 1000, 0f, 0f, 0f);
        a.findViewById(R.id.ok_button).performClick();
        assertEquals(1, code(a));
    }

    /** Ten baseline samples, then a full turn in 90 degree steps from accelerometer + magnetic data. */
    private static void turn(Sensor acc, Sensor mag) {
        Hw.send(acc, 1, 0f, 0f, 9.8f);
        for (int i = 0; i < 10; i++) Hw.send(mag, 2 + i, 0f, 30f, -40f);
        // Each (x, y) heading is 90 degrees from the one before; from the baseline (0, 30) the
        // steps pass (30, 0), (0, -30), (-30, 0) and (0, 30) and end at (30, 0), covering every
        // quarter of the circle.
        float[][] headings = {{30f, 0f}, {0f, -30f}, {-30f, 0f}, {0f, 30f}, {30f, 0f}};
        for (float[] h : headings) Hw.send(mag, 20, h[0], h[1], -40f);
    }

    @Test
    public void magnetismPassesAfterTurnAndHighAccuracy() {
        Sensor acc = Hw.add(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = Hw.add(Sensor.TYPE_MAGNETIC_FIELD);
        Magnetism_v2 a = start(Magnetism_v2.class, "testmode", "vctools");
        turn(acc, mag);
        Hw.idle(300);
        assertFalse(a.isFinishing());
        // The turn alone is not enough; result 1 comes only after the first registered listener is
        // told the magnetic sensor has high accuracy.
        Hw.sm().getListeners().get(0).onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        Hw.idle(300);
        assertEquals(1, code(a));
    }

    @Test
    public void magnetismMmiPassesAfterTurnAndHighAccuracy() {
        Sensor acc = Hw.add(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = Hw.add(Sensor.TYPE_MAGNETIC_FIELD);
        Hw.add(Sensor.TYPE_ORIENTATION);
        Magnetism_v2_mmi a = start(Magnetism_v2_mmi.class, null, null);
        // Here accuracy comes before the turn, the reverse of the test above, and result 1 is
        // still expected.
        Hw.sm().getListeners().get(0).onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        turn(acc, mag);
        Hw.idle(300);
        assertEquals(1, code(a));
    }

    @Test
    public void magnetismMmiRunsWithoutOrientationSensor() {
        Sensor acc = Hw.add(Sensor.TYPE_ACCELEROMETER);
        Hw.add(Sensor.TYPE_MAGNETIC_FIELD);
        Magnetism_v2_mmi a = start(Magnetism_v2_mmi.class, null, null);
        // With no orientation sensor, the screen must start and take an accuracy change on the
        // accelerometer without finishing.
        Hw.sm().getListeners().get(0).onAccuracyChanged(acc, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertFalse(a.isFinishing());
    }

    @Test
    public void magnetismHalfTurnDoesNotPass() {
        Sensor acc = Hw.add(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = Hw.add(Sensor.TYPE_MAGNETIC_FIELD);
        Magnetism_v2 a = start(Magnetism_v2.class, null, null);
        Hw.sm().getListeners().get(0).onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        Hw.send(acc, 1, 0f, 0f, 9.8f);
        for (int i = 0; i < 10; i++) Hw.send(mag, 2 + i, 0f, 30f, -40f);
        // From the baseline (0, 30) these two headings cover only 180 degrees, so even at high
        // accuracy the screen must not finish.
        Hw.send(mag, 20, 30f, 0f, -40f);
        Hw.send(mag, 21, 0f, -30f, -40f);
        Hw.idle(300);
        assertFalse(a.isFinishing());
    }

    @Test
    public void lightSensorJudgesFirstReading() {
        Sensor s = Hw.add(Sensor.TYPE_LIGHT);
        LightSensor a = start(LightSensor.class, "testmode", "vctools");
        Hw.send(s, 1, 50f);
        Hw.idle(200);
        // A first reading of 50 gives 1; the fresh screen below gets 0.6 and must give -1.
        assertEquals(1, code(a));

        LightSensor b = start(LightSensor.class, "testmode", "vctools");
        Hw.send(s, 1, 0.6f);
        Hw.idle(200);
        assertEquals(-1, code(b));
    }

    @Test
    public void lightSensorMmiEnablesOkOnChange() {
        Sensor s = Hw.add(Sensor.TYPE_LIGHT);
        LightSensor_mmi a = start(LightSensor_mmi.class, null, null);
        Hw.send(s, 1, 40f);
        assertFalse(a.findViewById(R.id.ok_button).isEnabled());
        // One reading leaves OK disabled; a second, different one enables it.
        Hw.send(s, 2, 5f);
        a.findViewById(R.id.ok_button).performClick();
        assertEquals(1, code(a));
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(5, r.getIntExtra("min", 0));
        // The extras are ints: 5 and 40 are the lowest and highest of the float readings 40f and
        // 5f.
        assertEquals(40, r.getIntExtra("max", 0));
    }

    @Test
    public void proximityJudgesFirstReading() {
        Sensor s = Hw.add(Sensor.TYPE_PROXIMITY);
        Proximity a = start(Proximity.class, "testmode", "vctools");
        Hw.send(s, 1, 5f);
        Hw.idle(200);
        assertEquals(1, code(a));

        Proximity b = start(Proximity.class, "testmode", "vctools");
        // A first reading of 5 gave 1 above; 0 must give -1.
        Hw.send(s, 1, 0f);
        Hw.idle(200);
        assertEquals(-1, code(b));
    }

    @Test
    public void proximityMmiCalibrationFailsWithoutTool() throws Exception {
        Util.mHash.clear();
        // No proximity sensor is added, yet the fail reply and the ps entry are still expected.
        Proximity a = start(Proximity.class, "mode", "calibration_ps");
        for (int i = 0; i < 100 && Hw.reply() == null; i++) {
            Thread.sleep(20);
            Hw.idle(0);
        }
        assertEquals("calibration_ps", Hw.reply().getStringExtra("type"));
        assertEquals("fail", Hw.reply().getStringExtra("value"));
        assertEquals("fail", Util.mHash.get("ps"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void proximityCalibrationRestoresAutoBrightness() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        String mode = Settings.System.SCREEN_BRIGHTNESS_MODE;
        // Automatic brightness is set before calibration so the test can check that it survives.
        Settings.System.putInt(cr, mode, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Proximity a = start(Proximity.class, "mode", "calibration_ps");
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            Hw.idle(0);
        }
        assertTrue(a.isFinishing());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(cr, mode));
    }

    @Test
    public void proximityMmiListensAgainAfterBlackCard() {
        Sensor s = Hw.add(Sensor.TYPE_PROXIMITY);
        Proximity_mmi a = start(Proximity_mmi.class, null, null);
        Hw.send(s, 1, 5f);
        Hw.send(s, 2, 0f);
        a.findViewById(R.id.getadc).performClick();
        // Pressing getadc must drop the listener at once.
        assertFalse(Hw.sm().hasListener(a));
        Hw.idle(5000); // the poll of the absent result file runs its 20 tries
        // The listener must be back, for the proximity sensor, once the poll has ended.
        assertTrue(Hw.sm().hasListener(a, s));
        a.findViewById(R.id.error_button).performClick();
        assertEquals(-1, code(a));
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("min", -1));
        // min 0 and max 5 are the two readings sent before getadc.
        assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("max", -1));
    }
}
