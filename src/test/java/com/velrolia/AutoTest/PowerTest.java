/*
 * Checks the battery, charger, OTG and storage screens by feeding them battery broadcasts, private
 * fields and overridden hooks, then reading result codes, response broadcasts and Util.mHash.
 * auto() builds the testmode=vctools launch and mmi() a launch whose mode names a helper request
 * type; RadioTest reuses auto(). battery() must run before building a screen that reads the charge
 * state at start, because only the sticky form reaches a receiver registered after the send.
 * Util.mHash is cleared before each test since screens write to it and it is static.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {

    @Before
    public void clear() {
        Util.mHash.clear();
    }

    static Intent auto(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("testmode", "vctools");
    }

    static Intent mmi(Class<?> c, String type) {
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("mode", type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }


    static void battery(int plugged, int status, boolean sticky) {
        // Temperature 287 is in tenths of a degree, so the battery test expects 287 / 10 = 28
        // after truncation; level 45 on scale 50 gives 45 * 100 / 50 = 90 percent.
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_TEMPERATURE, 287)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50);
        // A sticky send is still handed to a receiver that registers later; the plain send reaches
        // only receivers already registered, as in the unplug step of the ChargerOut test.
        if (sticky) {
            RuntimeEnvironment.getApplication().sendStickyBroadcast(i);
        } else {
            RuntimeEnvironment.getApplication().sendBroadcast(i);
        }
        Hw.idle(0);
    }

    static List<Intent> responses() {
        // Keeps every response broadcast the application sent, in send order, so index 0 is the
        // first screen's reply.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.mmi.helper.response".equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void batteryReportsTemperatureAndLevelThenTimesOut() {
        battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING, true);
        Activity a = Robolectric.buildActivity(Battery.class, auto(Battery.class)).setup().get();
        Hw.idle(400);
        // The code is 0 rather than 1 or -1, yet the result intent must still carry both extras.
        assertEquals(0, shadowOf(a).getResultCode());
        assertEquals(28, shadowOf(a).getResultIntent().getIntExtra("temp", 0));
        assertEquals(90, shadowOf(a).getResultIntent().getIntExtra("level", 0));
    }

    @Test
    public void chargerInPassesWhenPluggedAndCharging() {
        battery(1, BatteryManager.BATTERY_STATUS_CHARGING, true);
        Activity a = Robolectric.buildActivity(ChargerIn.class, auto(ChargerIn.class)).setup().get();
        Hw.idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void chargerInFailsUnpluggedOrNotCharging() {
        // First case plugged but discharging, second unplugged but charging; the second sticky
        // send replaces the first before a fresh screen is built.
        battery(1, BatteryManager.BATTERY_STATUS_DISCHARGING, true);
        Activity a = Robolectric.buildActivity(ChargerIn.class, auto(ChargerIn.class)).setup().get();
        Hw.idle(200);
        assertEquals(-1, shadowOf(a).getResultCode());
        battery(0, BatteryManager.BATTERY_STATUS_CHARGING, true);
        a = Robolectric.buildActivity(ChargerIn.class, auto(ChargerIn.class)).setup().get();
        Hw.idle(200);
        assertEquals(-1, shadowOf(a).getResultCode());
    }

    @Test
    public void chargerInMmiReportsCurrentInMilliampsAndVoltageInMillivolts() {
        battery(1, BatteryManager.BATTERY_STATUS_CHARGING, true);
        Activity a = Robolectric.buildActivity(ChargerIn.class, mmi(ChargerIn.class, "battery_current")).setup().get();
        // stands in for /sys/class/power_supply/battery/current_now (µA), absent on the host
        ReflectionHelpers.setField(a, "mChargerCurrentValue", 512000);
        // The field is written after setup() and before this idle, so the expectation holds only
        // if the screen reads it after its start-up callbacks.
        Hw.idle(200);
        a = Robolectric.buildActivity(ChargerIn.class, mmi(ChargerIn.class, "battery_voltage")).setup().get();
        ReflectionHelpers.setField(a, "mChargerVoltageValue", 3850000);
        Hw.idle(200);
        List<Intent> r = responses();
        assertEquals("battery_current", r.get(0).getStringExtra("type"));
        // 512000 / 1000 = 512 and the reply adds mA, while Util.mHash keeps the bare 512; 3850000
        // gives 3850 and mV the same way.
        assertEquals("512mA", r.get(0).getStringExtra("value"));
        assertEquals("battery_voltage", r.get(1).getStringExtra("type"));
        assertEquals("3850mV", r.get(1).getStringExtra("value"));
        assertEquals("512", Util.mHash.get("current"));
        assertEquals("3850", Util.mHash.get("voltage"));
    }

    @Test
    public void chargerInMmiPassesOnOk() {
        // Status full with no launch extras; only the OK click is expected to give result 1.
        battery(1, BatteryManager.BATTERY_STATUS_FULL, true);
        Activity a = Robolectric.buildActivity(ChargerIn_mmi.class).setup().get();
        a.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void chargerOutPassesAfterUnplug() {
        battery(1, BatteryManager.BATTERY_STATUS_CHARGING, true);
        Activity a = Robolectric.buildActivity(ChargerOut.class).setup().get();
        View ok = a.findViewById(R.id.ok_button);
        // While the sticky state says plugged, OK is disabled; the plain unplug broadcast must
        // enable it.
        assertFalse(ok.isEnabled());
        battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING, false);
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void otgInMmiFailsWithoutOtgSupport() {
        Activity a = Robolectric.buildActivity(CitOtgIn.class, mmi(CitOtgIn.class, "test_otg")).setup().get();
        // No idle is needed: the code, the fail response and the otg entry are all expected as
        // soon as setup() returns.
        assertEquals(-1, shadowOf(a).getResultCode());
        assertEquals("fail", responses().get(0).getStringExtra("value"));
        assertEquals("test_otg", responses().get(0).getStringExtra("type"));
        assertEquals("fail", Util.mHash.get("otg"));
    }

    /** Stands in for a device whose debugfs and sysfs show an attached USB device. */
    public static class OtgDevice extends CitOtgIn {
        /**
         * The two protected hooks report OTG support and return a non-empty device listing.
         */
        @Override protected boolean isSupportOTGStatus() { return true; }
        @Override protected String getUsbDevices() { return " Vendor=18d1"; }
    }

    /** Stands in for a device whose debugfs is present and whose USB device was removed. */
    public static class OtgOutDevice extends CitOtgOut {
        /**
         * Here the listing is empty, so the out screen finds no attached device.
         */
        @Override protected boolean isSupportOTGStatus() { return true; }
        @Override protected String getUsbDevices() { return ""; }
    }

    @Test
    public void otgInMmiPassesOnceWithADevice() {
        Activity a = Robolectric.buildActivity(OtgDevice.class, mmi(OtgDevice.class, "test_otg")).setup().get();
        Hw.idle(3000);
        // Exactly one response after the whole idle, so a later device check may not send a second
        // reply; the result code stays 0.
        assertEquals(1, responses().size());
        assertEquals("pass", responses().get(0).getStringExtra("value"));
        assertEquals(0, shadowOf(a).getResultCode());
    }

    @Test
    public void otgOutPassesTwoSecondsAfterTheDeviceIsGone() {
        Activity a = Robolectric.buildActivity(OtgOutDevice.class, auto(OtgOutDevice.class)).setup().get();
        Hw.idle(2010);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void tCardPassesWhenASdVolumeMounts() {
        Activity a = Robolectric.buildActivity(CitTCard.class, auto(CitTCard.class)).setup().get();
        // A volume on the files folder whose state string is mounted.
        StorageVolume sd = new StorageVolumeBuilder("sd", RuntimeEnvironment.getApplication().getFilesDir(),
                "SD card", android.os.UserHandle.CURRENT, "mounted").build();
        ((StorageManager.StorageVolumeCallback) ReflectionHelpers.getField(a, "mStorageListener")).onStateChanged(sd);
        Hw.idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
    }
}
