/*
 * Drives the helper request and response path: a request broadcast makes MmiAutoTest start the
 * screen mapped to its type, that screen's answer comes back as a reply and lands in Util.mHash,
 * and MmiResultActivity turns the stored values into one verdict. Util.mHash is static, so it
 * outlives each test and the verdict test clears it before every case.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MmiAutoTestTest {

    @Test
    public void requestStartsTheMappedScreenWhoseAnswerLandsInTheHashAndTheResponse() {
        // The serial number property is overridden before any screen starts, so the expected value
        // SN0042 is fixed.
        ShadowSystemProperties.override("ro.ril.oem.sno", "SN0042");
        Activity mmi = Robolectric.buildActivity(MmiAutoTest.class).setup().get();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.mmi.helper.request").putExtra("type", "serialno"));
        // The receiver runs on the main looper, so the started activity can only be read after
        // draining it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mmi).getNextStartedActivity();
        assertEquals(Softversion.class.getName(), started.getComponent().getClassName());
        assertEquals("serialno", started.getStringExtra("mode"));

        // The started intent is replayed into Softversion, so its mode is serialno, while the
        // reply and the Util.mHash key both use the shorter sn.
        Robolectric.buildActivity(Softversion.class, started).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("sn", Hw.reply().getStringExtra("type"));
        assertEquals("SN0042", Hw.reply().getStringExtra("value"));
        assertEquals("SN0042", Util.mHash.get("sn"));
    }

    @Test
    public void requestFromAnAppWithoutThePermissionStartsNothing() throws Exception {
        Activity mmi = Robolectric.buildActivity(MmiAutoTest.class).setup().get();
        // Sent through Hw.otherApp() rather than the application context, and no activity may
        // start from it.
        Hw.otherApp().sendBroadcast(new Intent("com.mmi.helper.request").putExtra("type", "write_mmi_flag"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mmi).getNextStartedActivity());
    }

    @Test
    public void resultPassesOnlyWithEveryValueAndNoFailedTest() {
        // Each row holds the expected verdict first and then key=value pairs; the second row marks
        // tp as fail and the third leaves out softversion, and both must give fail.
        String[][] cases = {
                {"pass", "tp=pass", "current=500", "voltage=4000", "sn=1", "sim1=1", "sim2=2", "softversion=v"},
                {"fail", "tp=fail", "current=500", "voltage=4000", "sn=1", "sim1=1", "sim2=2", "softversion=v"},
                {"fail", "tp=pass", "current=500", "voltage=4000", "sn=1", "sim1=1", "sim2=2"},
        };
        for (String[] c : cases) {
            Util.mHash.clear();
            for (int i = 1; i < c.length; i++) {
                // Splitting on '=' gives [key, value]; a pair without '=' would throw
                // ArrayIndexOutOfBoundsException.
                Util.mHash.put(c[i].split("=")[0], c[i].split("=")[1]);
            }
            Activity result = Robolectric.buildActivity(MmiResultActivity.class,
                    new Intent().putExtra("mode", "write_mmi_flag")).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("write_mmi_flag", Hw.reply().getStringExtra("type"));
            assertEquals(c[0], Hw.reply().getStringExtra("value"));
            assertEquals(true, result.isFinishing());
        }
    }
}
