/*
 * These tests drive the touch-panel self-test screen under Robolectric on the host. The screen is
 * expected to write "i2c" to proc/tp_selftest under the working directory, and the test then
 * writes the driver's answer there and idles the main looper. Started with testmode "vctools", the
 * result lands in the activity's result code. Started with mode "test_tp", the result is sent back
 * as a com.mmi.helper.response broadcast. The device name "jasmine" is used to reach the timeout
 * path.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TpSelftestTest {

    /** Starts the screen on the default path; the driver's node proc/tp_selftest then answers `answer`. */
    private TpSelftest run(Intent intent, String answer) throws Exception {
        // The node is a relative path, so this folder must exist before setup or the screen's
        // "i2c" write fails and the check below cannot hold.
        new File("proc").mkdirs();
        TpSelftest activity = Robolectric.buildActivity(TpSelftest.class, intent).setup().get();
        // The screen must have written "i2c" during setup; only after that does the test write the
        // answer, so the screen reads the answer and not its own request.
        assertEquals("i2c", TpSelftest.read("proc/tp_selftest"));
        try (FileWriter w = new FileWriter("proc/tp_selftest")) {
            w.write(answer);
        }
        // Half a second of looper time is enough for the screen's polling to read the answer and
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    private Intent fromAutoTest() {
        return new Intent(RuntimeEnvironment.getApplication(), TpSelftest.class).putExtra("testmode", "vctools");
    }

    @Test
    public void defaultPathPasses() throws Exception {
        TpSelftest activity = run(fromAutoTest(), "2");
        // With answer "2", the expected outcome is result code 1 and the global flag
        // auto_test_mode_on set to 1.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(1, Settings.Global.getInt(activity.getContentResolver(), "auto_test_mode_on", 0));
    }

    @Test
    public void defaultPathFails() throws Exception {
        TpSelftest activity = run(fromAutoTest(), "FAIL");
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.tp_autotest_fail),
                ((TextView) activity.findViewById(R.id.tp_auto_msg)).getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mmiTestTpAnswersByBroadcast() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TpSelftest.class)
                .putExtra("mode", "test_tp").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TpSelftest activity = run(intent, "2");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The answer is taken as the last broadcast, since the screen may send others first.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.mmi.helper.response", answer.getAction());
        assertEquals("tp_test", answer.getStringExtra("type"));
        assertEquals("pass", answer.getStringExtra("value"));
        assertEquals("pass", Util.mHash.get("tp"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timesOutWhenNoPanelAnswers() {
        // On jasmine the panel name comes from /sys, which this host lacks: only the timeout ends the test.
        ShadowBuild.setDevice("jasmine");
        TpSelftest activity = Robolectric.buildActivity(TpSelftest.class, fromAutoTest()).setup().get();
        // Thirty seconds with no readable panel is expected to end in result -1 with the timeout
        // text shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.tp_autotest_fail_timeout),
                ((TextView) activity.findViewById(R.id.tp_auto_title)).getText().toString());
        // Right at the timeout the screen is still up; it closes within the next second.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsPollingWhileTheDriverTests() throws Exception {
        new File("proc").mkdirs();
        TpSelftest activity = Robolectric.buildActivity(TpSelftest.class, fromAutoTest()).setup().get();
        // "Testing" means the driver has not finished yet, so the screen must keep polling rather
        // than fail.
        Files.write(Paths.get("proc/tp_selftest"), "Testing".getBytes());
        Thread driver = new Thread(() -> { // the driver ends its test 3 s later
            try {
                // Thread.sleep uses real time, not looper time, so the answer "2" arrives only
                // after the main thread has idled.
                Thread.sleep(3000);
                Files.write(Paths.get("proc/tp_selftest"), "2".getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        driver.start();
        Hw.idle(500);
        assertFalse(activity.isFinishing());
        driver.join();
        Hw.idle(200);
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void mmiTimeoutAnswersFail() {
        ShadowBuild.setDevice("jasmine");
        Robolectric.buildActivity(TpSelftest.class, new Intent(RuntimeEnvironment.getApplication(), TpSelftest.class)
                .putExtra("mode", "test_tp").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        // 31000 ms runs past the 30 s timeout.
        Hw.idle(31000);
        assertEquals("fail", Hw.reply().getStringExtra("value"));
    }
}
