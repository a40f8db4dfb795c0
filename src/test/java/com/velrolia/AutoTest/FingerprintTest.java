/*
 * Drives the fingerprint screens under Robolectric. Each test sets the vendor system property,
 * lets the screen start a vendor test tool for result, and answers that request through the shadow
 * activity with a chosen result code and extras. Hw.idle advances the main looper so the screens'
 * delayed starts, failure delays and timeouts run. Outcomes are read from the activity's result
 * code and "fp" extra, from Util.mHash, or from responses(). The @Before step empties Util.mHash
 * before each test.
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

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    @Before
    public void clear() {
        // Util.mHash is a static map, so without this a "pass" or "fail" stored by one test could
        // satisfy another test's assertion.
        Util.mHash.clear();
    }

    /** The outside tool that the screen started answers with the given code and extras. */
    private static IntentForResult answer(Activity a, String cls, int code, Intent data) {
        // Takes the oldest pending startActivityForResult, checks that it targets the expected
        // class, and delivers the reply to the screen. It returns the request so callers can read
        // its extras, such as TestCase. If nothing was started, next is null and the test fails at
        // the dereference.
        IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(cls, next.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(next.intent, code, data);
        return next;
    }

    /**
     * A Boolean becomes a boolean "result" extra, and any other value is cast to Integer. Passing
     * a String would throw ClassCastException.
     */
    private static Intent result(Object value) {
        Intent i = new Intent();
        if (value instanceof Boolean) {
            i.putExtra("result", (Boolean) value);
        } else {
            i.putExtra("result", (Integer) value);
        }
        return i;
    }

    @Test
    public void enrollMmiPassesWhenTheFpcToolPassesBothSteps() {
        ShadowSystemProperties.override("persist.vendor.sys.fp.vendor", "fpc");
        Activity a = Robolectric.buildActivity(FingerprintEnroll.class, mmi(FingerprintEnroll.class, "test_fp"))
                .setup().get();
        // FingerprintEnroll starts its tool only after a delay, so the looper is advanced 3 s
        // before the first answer. A further 1.5 s passes before the second request is answered.
        idle(3000);
        String stt = "com.fingerprints.sensortesttool.activities.STTActivity";
        // The first step (TestCase 0) is answered with a boolean true, and the second (TestCase 1)
        // with an integer 0. The two steps therefore read the "result" extra as different types.
        assertEquals(0, answer(a, stt, Activity.RESULT_OK, result(true)).intent.getIntExtra("TestCase", -1));
        idle(1500);
        assertEquals(1, answer(a, stt, Activity.RESULT_OK, result(0)).intent.getIntExtra("TestCase", -1));
        idle(0);
        assertEquals("test_fp", responses().get(0).getStringExtra("type"));
        assertEquals("pass", responses().get(0).getStringExtra("value"));
        assertEquals("pass", Util.mHash.get("fp"));
    }

    @Test
    public void enrollFailsOnAFailedStepOrAnUnknownSensor() {
        ShadowSystemProperties.override("persist.vendor.sys.fp.vendor", "goodix");
        Activity a = Robolectric.buildActivity(FingerprintEnroll.class, auto(FingerprintEnroll.class)).setup().get();
        idle(3000);
        // The first step fails and the second passes, yet the screen still ends with -1, so one
        // failed step fails the run. The "fp" extra carries the vendor value.
        answer(a, "com.goodix.gftest.HomeActivity", Activity.RESULT_OK, result(false));
        idle(1500);
        answer(a, "com.goodix.gftest.HomeActivity", Activity.RESULT_OK, result(true));
        idle(5000);
        assertEquals(-1, shadowOf(a).getResultCode());
        assertEquals("goodix", shadowOf(a).getResultIntent().getStringExtra("fp"));
        // no vendor property: nothing to start, fails after 5 s
        ShadowSystemProperties.override("persist.vendor.sys.fp.vendor", null);
        Robolectric.buildActivity(FingerprintEnroll.class, mmi(FingerprintEnroll.class, "test_fp")).setup();
        idle(8000);
        assertEquals("fail", Util.mHash.get("fp"));
    }

    @Test
    public void enrollFailsWhenTheFpcToolReturnsNoData() {
        ShadowSystemProperties.override("persist.vendor.sys.fp.vendor", "fpc");
        Activity a = Robolectric.buildActivity(FingerprintEnroll.class, auto(FingerprintEnroll.class)).setup().get();
        idle(3000);
        String stt = "com.fingerprints.sensortesttool.activities.STTActivity";
        answer(a, stt, Activity.RESULT_OK, result(true));
        idle(1500);
        // A cancelled second step with null data fails the run just as a false result does.
        answer(a, stt, Activity.RESULT_CANCELED, null);
        idle(2000);
        assertEquals(-1, shadowOf(a).getResultCode());
    }

    @Test
    public void enrollMmiRepliesOnceWhenAFailedStepMeetsTheTimeout() {
        ShadowSystemProperties.override("persist.vendor.sys.fp.vendor", "goodix");
        ActivityController<FingerprintEnroll> c =
                Robolectric.buildActivity(FingerprintEnroll.class, mmi(FingerprintEnroll.class, "test_fp")).setup();
        idle(3000);
        answer(c.get(), "com.goodix.gftest.HomeActivity", Activity.RESULT_OK, result(true));
        idle(25500);
        // the checkboard fails at 28.5 s; the 30 s timeout comes before its end 5 s later
        answer(c.get(), "com.goodix.gftest.HomeActivity", Activity.RESULT_OK, result(false));
        idle(1500);
        // The screen is torn down while its failure path is still pending, and the looper then
        // runs 5 s past that path's end. A single response means neither the timeout, the failed
        // step nor the teardown sends a second reply.
        c.pause().stop().destroy();
        idle(5000);
        assertEquals(1, responses().size());
    }

    @Test
    public void enrollNewPassesWhenTheFpcToolPassesBothRuns() {
        ShadowSystemProperties.override("persist.vendor.sys.fp.vendor", "fpc");
        Activity a = Robolectric.buildActivity(FingerprintEnrollNew.class, auto(FingerprintEnrollNew.class))
                .setup().get();
        String main = "com.fingerprints.sensortesttool.activities.MainActivity";
        // FingerprintEnrollNew starts the tool at setup with no delay. The first request carries
        // TestCase 2 and the second TestCase 0, and an integer 1 on both gives result 1 with "fp"
        // set to "Fpc".
        assertEquals(2, answer(a, main, Activity.RESULT_OK, result(1)).intent.getIntExtra("TestCase", -1));
        assertEquals(0, answer(a, main, Activity.RESULT_OK, result(1)).intent.getIntExtra("TestCase", -1));
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("Fpc", shadowOf(a).getResultIntent().getStringExtra("fp"));
    }

    @Test
    public void enrollNewPicksTheVendorTool() {
        // "Fingerprint: Goodix" runs the Goodix tool
        ShadowSystemProperties.override("persist.vendor.sys.fp.vendor", "Fingerprint: Goodix");
        Activity a = Robolectric.buildActivity(FingerprintEnrollNew.class, auto(FingerprintEnrollNew.class))
                .setup().get();
        // A property value containing "Goodix" starts the Goodix HomeActivity, and the reported
        // vendor is "Goodix".
        answer(a, "com.goodix.gftest.HomeActivity", Activity.RESULT_OK, result(true));
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("Goodix", shadowOf(a).getResultIntent().getStringExtra("fp"));
        // goodix_fod passes on result code 21000 only
        ShadowSystemProperties.override("persist.vendor.sys.fp.vendor", "goodix_fod");
        a = Robolectric.buildActivity(FingerprintEnrollNew.class, auto(FingerprintEnrollNew.class)).setup().get();
        // The reply has no result code of 21000, only RESULT_OK with null data, so the run ends
        // with -1.
        answer(a, "com.goodix.fingerprint.setting.CITTestActivity", Activity.RESULT_OK, null);
        assertEquals(-1, shadowOf(a).getResultCode());
        // no sensor
        ShadowSystemProperties.override("persist.vendor.sys.fp.vendor", "none");
        // With "none" no tool is started. The screen finishes during setup with -1 and reports
        // "none".
        a = Robolectric.buildActivity(FingerprintEnrollNew.class, auto(FingerprintEnrollNew.class)).setup().get();
        assertEquals(-1, shadowOf(a).getResultCode());
        assertEquals("none", shadowOf(a).getResultIntent().getStringExtra("fp"));
    }

    @Test
    public void fingerEndsWithZeroWhenTheToolReturns() {
        Activity a = Robolectric.buildActivity(finger.class).setup().get();
        // Even with a tool result code of 1, finger finishes with 0.
        answer(a, "com.lct.fpctest.MainActivity", 1, null);
        assertEquals(0, shadowOf(a).getResultCode());
    }

    @Test
    public void fingerFpTestPassesOnOkAfterTheToolPasses() {
        Activity a = Robolectric.buildActivity(fingerFPtest.class).setup().get();
        // A tool code of -1 leaves OK disabled. A fresh screen answered with 1 enables OK, and
        // clicking it finishes with result 1.
        answer(a, "com.lct.fpctest.MainActivity", -1, null);
        assertFalse(a.findViewById(R.id.ok_button).isEnabled());
        a = Robolectric.buildActivity(fingerFPtest.class).setup().get();
        answer(a, "com.lct.fpctest.MainActivity", 1, null);
        assertTrue(a.findViewById(R.id.ok_button).isEnabled());
        a.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
    }
}
