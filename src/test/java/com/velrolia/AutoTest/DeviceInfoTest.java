/*
 * Tests for the device-info screens (Softversion, Softversion_mmi) and the SIM-check screens
 * (MultipleSimStatusCheck and its _mmi form). Auto-mode launches from PowerTest.auto are checked
 * through the result code and the extras of the result intent. mmi launches from PowerTest.mmi are
 * checked through the reply intents gathered by PowerTest.responses and through the values left in
 * the static Util.mHash. Card presence is faked by putting a dynamic-proxy ITelephony in place of
 * the "phone" binder service. TelephonyManager's cached service is dropped before each swap and
 * after each test.
 */
package com.velrolia.AutoTest;

import static com.velrolia.AutoTest.PowerTest.auto;
import static com.velrolia.AutoTest.Hw.idle;
import static com.velrolia.AutoTest.PowerTest.mmi;
import static com.velrolia.AutoTest.PowerTest.responses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Before
    public void setUp() {
        // Util.mHash is static; clearing it keeps values from earlier tests from satisfying the
        // checks on sn and softversion.
        Util.mHash.clear();
        // Reading device ids needs READ_PHONE_STATE, which is granted before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** TelephonyManager caches the phone service; dropped so each test sees its own. */
    @After
    public void dropCachedPhoneService() {
        // sITelephony is a static cache; left set, a later test would keep talking to the previous
        // proxy.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
    }

    /** The phone service as a device with cards in the given slots answers hasIccCard. */
    private void cards(boolean slot0, boolean slot1) {
        // Dropping the cache first lets a second call within one test, as in simCheckRules, take
        // effect.
        dropCachedPhoneService();
        // Answers hasIccCardUsingSlotIndex by slot, with 0 giving slot0 and any other index giving
        // slot1. Every other method gets a new Binder, which serves asBinder.
        ShadowServiceManager.addBinderService("phone", ITelephony.class, (ITelephony) Proxy.newProxyInstance(
                ITelephony.class.getClassLoader(), new Class<?>[] {ITelephony.class}, (p, m, args) ->
                        m.getName().equals("hasIccCardUsingSlotIndex") ? ((int) args[0] == 0 ? slot0 : slot1)
                        : new Binder()));
    }

    private static Intent result(Activity a) {
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void softversionReturnsTheIdsAndCameraModules() {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Slot 0 gets a 14-character id starting with a letter and slot 1 a 15-digit id. The
        // screen reports slot 1's as "imei" and slot 0's as "meid".
        shadowOf(tm).setDeviceId(0, "A0000012345678");
        shadowOf(tm).setDeviceId(1, "861234567890123");
        // Only wide and front are set. The "back" extra lists them with ';' turned into a newline,
        // then adds ultra, macro and depth as "none".
        ShadowSystemProperties.override("persist.vendor.camera.mi.module.info", "wide=s5kjn1;front=ov16a1;");
        Activity a = Robolectric.buildActivity(Softversion.class, auto(Softversion.class)).setup().get();
        idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("861234567890123", result(a).getStringExtra("imei"));
        assertEquals("A0000012345678", result(a).getStringExtra("meid"));
        assertEquals("wide=s5kjn1\nfront=ov16a1\nultra=none\nmacro=none\ndepth=none\n",
                result(a).getStringExtra("back"));
        // "unknow" is the exact text the screen returns for lcd and tp.
        assertEquals("unknow", result(a).getStringExtra("lcd"));
        assertEquals("unknow", result(a).getStringExtra("tp"));
    }

    @Test
    public void softversionListsACameraEntryWithNoValue() {
        // An entry with an empty value is kept as "front=" rather than dropped or turned into
        // "none".
        ShadowSystemProperties.override("persist.vendor.camera.mi.module.info", "wide=s5kjn1;front=;");
        Activity a = Robolectric.buildActivity(Softversion.class, auto(Softversion.class)).setup().get();
        idle(200);
        assertEquals("wide=s5kjn1\nfront=\nultra=none\nmacro=none\ndepth=none\n",
                result(a).getStringExtra("back"));
    }

    @Test
    public void softversionMmiRepliesWithSerialAndSoftwareVersion() {
        ShadowSystemProperties.override("ro.ril.oem.sno", "SN0042");
        ShadowSystemProperties.override("ro.build.version.incremental", "V14.0.3");
        // Each mmi launch is its own activity, and replies gather in launch order: index 0 answers
        // serialno with type "sn", and index 1 answers software_version.
        Robolectric.buildActivity(Softversion.class, mmi(Softversion.class, "serialno")).setup();
        idle(200);
        Robolectric.buildActivity(Softversion.class, mmi(Softversion.class, "software_version")).setup();
        idle(200);
        assertEquals("sn", responses().get(0).getStringExtra("type"));
        assertEquals("SN0042", responses().get(0).getStringExtra("value"));
        assertEquals("software_version", responses().get(1).getStringExtra("type"));
        assertEquals("V14.0.3", responses().get(1).getStringExtra("value"));
        // Both values are also stored in Util.mHash, under "sn" and "softversion".
        assertEquals("SN0042", Util.mHash.get("sn"));
        assertEquals("V14.0.3", Util.mHash.get("softversion"));
    }

    @Test
    public void softversionMmiScreenFillsPlaceholders() {
        // Built with no intent at all, the mmi screen still sets result 1 and fills "00000" and
        // "unknow" placeholders, under keys such as "Sn" with a capital S.
        Activity a = Robolectric.buildActivity(Softversion_mmi.class).setup().get();
        idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("00000", result(a).getStringExtra("imei"));
        assertEquals("00000", result(a).getStringExtra("Sn"));
        assertEquals("unknow", result(a).getStringExtra("tp"));
    }

    @Test
    public void simCheckPassesWithBothCards() {
        cards(true, true);
        Activity a = Robolectric.buildActivity(MultipleSimStatusCheck.class, auto(MultipleSimStatusCheck.class))
                .setup().get();
        idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(result(a).getBooleanExtra("sim1", false));
        assertTrue(result(a).getBooleanExtra("sim2", false));
    }

    @Test
    public void simCheckRules() {
        // one card is enough to pass
        cards(false, true);
        Activity a = Robolectric.buildActivity(MultipleSimStatusCheck.class, auto(MultipleSimStatusCheck.class))
                .setup().get();
        idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
        // The default is true, so reading false proves the screen wrote sim1 as false.
        assertFalse(result(a).getBooleanExtra("sim1", true));
        // no card fails; gsm.sim.state changes only the returned flags
        cards(false, false);
        // "LOADED,ABSENT" is read field by field into sim1 true and sim2 false. The result is
        // still -1 because the phone service reports no card in either slot.
        ShadowSystemProperties.override("gsm.sim.state", "LOADED,ABSENT");
        a = Robolectric.buildActivity(MultipleSimStatusCheck.class, auto(MultipleSimStatusCheck.class))
                .setup().get();
        idle(200);
        assertEquals(-1, shadowOf(a).getResultCode());
        assertTrue(result(a).getBooleanExtra("sim1", false));
        assertFalse(result(a).getBooleanExtra("sim2", true));
    }

    @Test
    public void simCheckMmiScreenFailsWithoutCards() {
        cards(false, false);
        // The mmi form reports both flags as false and fails when neither slot has a card.
        Activity a = Robolectric.buildActivity(MultipleSimStatusCheck_mmi.class).setup().get();
        idle(200);
        assertEquals(-1, shadowOf(a).getResultCode());
        assertFalse(result(a).getBooleanExtra("sim1", true));
        assertFalse(result(a).getBooleanExtra("sim2", true));
    }

    @Test
    public void simCheckMmiScreenFailsWithOneCard() {
        // Unlike the auto screen, which passes with one card, the mmi form fails with only slot 0
        // filled.
        cards(true, false);
        Activity a = Robolectric.buildActivity(MultipleSimStatusCheck_mmi.class).setup().get();
        idle(200);
        assertEquals(-1, shadowOf(a).getResultCode());
        assertTrue(result(a).getBooleanExtra("sim1", false));
    }
}
