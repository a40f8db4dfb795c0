/*
 * Drives the AutoTest activity under Robolectric through three inputs: command lines from a PC
 * station over the ShellExe loopback socket, broadcasts from this app or another app, and results
 * returned by the screens it starts. Each test checks what lands in the result file
 * sdcard/autotestfile, which screens start with which request code, and when the activity
 * finishes. tearDown restores the static unSupportTest list and deletes the result file and the
 * relative mnt tree, so no test sees another test's files.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoTestTest {
    /**
     * A relative path, resolved against the test working directory, that every test reads back as
     * the item's result.
     */
    private static final File RESULT = new File("sdcard/autotestfile");
    private static final File PERSIST = new File("mnt/vendor/persist/stability");

    @After
    public void tearDown() {
        // unSupportTest is static, so a value set by one test would otherwise carry into the next.
        AutoTest.unSupportTest = "unSupportItems";
        FileUtil.deleteDir(new File("mnt"));
        RESULT.delete();
    }

    private static AutoTest vctools() {
        return Robolectric.buildActivity(AutoTest.class, new Intent().putExtra("testmode", "vctools")).setup().get();
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcast receivers run on the main looper, which Robolectric advances only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void stationCommandsRunItemsAndASecondAutoTestServesTheStationAfterTheFirstQuits() throws Exception {
        // Runs twice, ending the first session from the station and the second by broadcast; the
        // second AutoTest can bind the port only if the first one released it.
        for (String quit : new String[] {"station", "broadcast"}) {
            ActivityController<AutoTest> controller = Robolectric.buildActivity(AutoTest.class, new Intent(Intent.ACTION_MAIN)).setup();
            AutoTest autoTest = controller.get();
            Socket station = null;
            // Retries for up to about 10 s (100 tries x 100 ms) while AutoTest opens its server
            // socket.
            for (int i = 0; station == null && i < 100; i++) {
                try {
                    station = new Socket(InetAddress.getLoopbackAddress(), ShellExe.PORT);
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            station.setSoTimeout(5000);
            BufferedReader replies = new BufferedReader(new InputStreamReader(station.getInputStream(), StandardCharsets.UTF_8));
            OutputStream commands = station.getOutputStream();
            for (String name : new String[] {"TEST_VIBRATION", "TEST_KEY"}) {
                commands.write((name + "\n").getBytes(StandardCharsets.UTF_8));
                commands.flush();
                IntentForResult started = null;
                // The station's command arrives asynchronously, so this polls for up to about 5 s,
                // idling the main looper every 50 ms until the item's screen has started.
                for (int i = 0; started == null && i < 100; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                    started = shadowOf(autoTest).getNextStartedActivityForResult();
                }
                assertNotNull(name + " started no screen", started);
                assertEquals("vctools", started.intent.getStringExtra("testmode"));
                // The request code identifies the item, mapped back to its name through
                // Config.get_item_name.
                assertEquals(name, Config.get_item_name(started.requestCode));
                // Result code 1 with keyboard=pass is recorded as PASS, echoed to the station and
                // written to the result file after the item name.
                shadowOf(autoTest).receiveResult(started.intent, 1, new Intent().putExtra("keyboard", "pass"));
                assertEquals(name + ":PASS", replies.readLine());
                // The file holds only the current item, so the second item replaces the first
                // item's lines.
                assertEquals(name + "\n" + name + ":PASS\n", read(RESULT));
            }
            if (quit.equals("station")) {
                commands.write("TEST_QUIT\n".getBytes(StandardCharsets.UTF_8));
                commands.flush();
                for (int i = 0; !autoTest.isFinishing() && i < 100; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } else {
                broadcast(new Intent(Util.ACTION_EXIT));
            }
            assertTrue(autoTest.isFinishing());
            controller.pause().stop().destroy();
            // readLine returning null shows that the socket closed once the activity was
            // destroyed, which the second loop pass needs in order to bind the port again.
            assertEquals("the link stays open after " + quit, null, replies.readLine());
            station.close();
        }
    }

    @Test
    public void broadcastRunsItemAndWritesItsExtras() throws Exception {
        // With TEST_HEADSETMIC listed as unsupported, the headset broadcast must start
        // TEST_HEADSET.
        AutoTest.unSupportTest = "TEST_HEADSETMIC";
        AutoTest autoTest = vctools();
        broadcast(new Intent(Util.ACTION_HEADSET));
        assertEquals("TEST_HEADSET", Config.get_item_name(shadowOf(autoTest).getNextStartedActivityForResult().requestCode));
        broadcast(new Intent(Util.ACTION_SIMCARD));
        IntentForResult started = shadowOf(autoTest).getNextStartedActivityForResult();
        assertEquals("com.velrolia.AutoTest.MultipleSimStatusCheck", started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        // The SIM extras are written as SIM1:1;SIM2:0; between the item name and its verdict.
        shadowOf(autoTest).receiveResult(started.intent, 1, new Intent().putExtra("sim1", true).putExtra("sim2", false));
        assertEquals("TEST_SIMCARD\nSIM1:1;SIM2:0;\nTEST_SIMCARD:PASS\n", read(RESULT));
    }

    @Test
    public void broadcastsThatAutoTestAnswersItselfGiveTheirResultFile() throws Exception {
        AutoTest.unSupportTest = "TEST_WIFI";
        AutoTest autoTest = vctools();
        // Each pair is an action and the exact file content it must leave; none of these actions
        // starts a screen, as checked after the loop. The spacing before verdicts and the trailing
        // newlines differ by item and are matched exactly.
        String[][] answers = {
                {Util.ACTION_WIFI, "TEST_WIFI\nTEST_WIFI:NOTAVAILABLE"},
                {Util.ACTION_SPEAKERCALIBRATION, "TEST_LOUDSPEAKERPACALIBRATION\nTEST_LOUDSPEAKERPACALIBRATION:NOTAVAILABLE"},
                {Util.ACTION_TFCARDSUPPORT, "TEST_TFCARDSUPPORT\nTEST_TFCARDSUPPORT:PASS"},
                {Util.ACTION_LED, "TEST_LED\nTEST_LED:NOTAVAILABLE"},
                {Util.ACTION_CHARGING, "DIAG_CHARGING\nDIAG_CHARGING: FAIL"},
                {Util.ACTION_CAMERACALFLAG, "TEST_CAMERACALFLAG\nTEST_CAMERACALFLAG: FAIL"},
                {Util.ACTION_CAMERASTAB, "DIAG_CAMERASTAB\nDIAG_CAMERASTAB: NONE"},
                {Util.ACTION_DIAGSIGNAL, "DIAG_SIGNAL\nDIAG_SIGNAL: NONE"},
                {Util.ACTION_JANK, "DIAG_JANK\nDIAG_JANK: NONE"},
                {Util.ACTION_BUGREPORT_START, "DIAG_TRIGGERLOG\nDIAG_TRIGGERLOG: PASS"},
                {Util.ACTION_NFC, "TEST_NFC\nTEST_NFC:NOTAVAILABLE"},
                {Util.ACTION_BATAUTH, "TEST_BATAUTH\nTEST_BATAUTH:NOTAVAILABLE\n"},
                {Util.ACTION_CAMFUSEID, "DIAG_CAMFUSEID\nrearMain: ;\nrearUltra: ;\nrearMacro: ;\nfrontMain: ;\nDIAG_CAMFUSEID:FAIL"},
                {Util.ACTION_DACA_CAMOTP, "DACA_CAMOTP\nDACA_CAMOTP:NONE\n"},
        };
        for (String[] answer : answers) {
            broadcast(new Intent(answer[0]));
            assertEquals(answer[0], answer[1], read(RESULT));
        }
        assertEquals(null, shadowOf(autoTest).getNextStartedActivityForResult());

        // A dual-camera calibration state of 0 turns the calibration-flag answer from FAIL to
        // PASS.
        ShadowSystemProperties.override("persist.vendor.camera.mi.dualcal.state", "0");
        broadcast(new Intent(Util.ACTION_CAMERACALFLAG));
        assertEquals("TEST_CAMERACALFLAG\nTEST_CAMERACALFLAG: PASS", read(RESULT));

        broadcast(new Intent(Util.ACTION_FLASHLIFE));
        assertTrue(read(RESULT).matches("(?s)DIAG_FLASHLIFE\nFlash Life:.*DIAG_FLASHLIFE:(PASS|FAIL)"));

        // With state false, the adb command leaves a FAIL trigger-log answer; a trigger_log_code
        // extra then brings PASS.
        broadcast(new Intent(Util.ACTION_ADB_CMD).putExtra("state", false).putExtra("command", "9434"));
        assertEquals("DIAG_TRIGGERLOG\nDIAG_TRIGGERLOG: FAIL", read(RESULT));
        broadcast(new Intent(Util.ACTION_TRIGGERLOG).putExtra("trigger_log_code", 284));
        assertEquals("DIAG_TRIGGERLOG\nDIAG_TRIGGERLOG: PASS", read(RESULT));
        // Without state, command 9434 is sent on; idleFor advances the main looper 5 s so delayed
        // work runs, and two SECRET_CODE broadcasts must have gone out in total.
        broadcast(new Intent(Util.ACTION_ADB_CMD).putExtra("command", "9434"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int secretCodes = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.provider.Telephony.SECRET_CODE".equals(sent.getAction())) {
                secretCodes++;
            }
        }
        assertEquals(2, secretCodes);

        broadcast(new Intent(Util.ACTION_DELETE_AUTOTESTFILE));
        assertFalse(RESULT.exists());
        // TFCARDSUPPORT writes the file again, and exit must then remove it and finish the
        // activity.
        broadcast(new Intent(Util.ACTION_TFCARDSUPPORT));
        broadcast(new Intent(Util.ACTION_EXIT));
        assertFalse(RESULT.exists());
        assertTrue(autoTest.isFinishing());
    }

    @Test
    public void anAppWithoutThePermissionDrivesNothingButTheLogToolsAnswer() throws Exception {
        AutoTest autoTest = vctools();
        // A context of another app without the permission: its SIM and exit broadcasts are
        // ignored, while the log-tool action still gets a PASS trigger-log answer.
        Context other = Hw.otherApp();
        other.sendBroadcast(new Intent(Util.ACTION_SIMCARD));
        other.sendBroadcast(new Intent(Util.ACTION_EXIT));
        other.sendBroadcast(new Intent("com.longcheer.code.back"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(autoTest).getNextStartedActivityForResult());
        assertFalse(autoTest.isFinishing());
        assertEquals("DIAG_TRIGGERLOG\nDIAG_TRIGGERLOG: PASS", read(RESULT));
    }

    @Test
    public void diagStabilityAnswersNoneWithoutRebootRecordsAndCopiesOne() throws Exception {
        // A power-off record alone must not count as a reboot record.
        PERSIST.mkdirs();
        Files.write(new File(PERSIST, "abnormal_poweroff_2026-01-01-10:00:00.txt").toPath(), "other".getBytes());
        AutoTest autoTest = vctools();
        for (String answer : new String[] {"NONE", "PASS\n"}) {
            broadcast(new Intent(Util.ACTION_ABNORMALREBOOT));
            IntentForResult started = shadowOf(autoTest).getNextStartedActivityForResult();
            // 32 is the request code for DIAG_STABILITY.
            assertEquals(32, started.requestCode);
            Activity diag = Robolectric.buildActivity(DiagStability.class, started.intent).setup().get();
            assertTrue(diag.isFinishing());
            // DiagStability finishes during setup, and its result is passed back to AutoTest by
            // hand through the shadow.
            shadowOf(autoTest).receiveResult(started.intent, shadowOf(diag).getResultCode(), shadowOf(diag).getResultIntent());
            assertEquals("DIAG_STABILITY\nDIAG_STABILITY:" + answer, read(RESULT));
            // Added after the first pass, so the second pass finds one reboot record and copies it
            // to abnormal_reboot.dump with a trailing newline.
            Files.write(new File(PERSIST, "abnormal_reboot_2026-01-02-10:00:00.txt").toPath(), "record".getBytes());
        }
        assertEquals("record\n", read(new File(Environment.getExternalStorageDirectory(), "abnormal_reboot.dump")));
    }

    @Test
    public void diagStabilityKeepsTheTwoNewestOfThreeRecordsAndNoneWithoutRecords() throws Exception {
        Activity none = Robolectric.buildActivity(DiagStability.class).setup().get();
        // Runs before the folder exists, so there are no records and the result code is 0.
        assertEquals(0, shadowOf(none).getResultCode());

        PERSIST.mkdirs();
        // The records are written out of time order; the newest goes to abnormal_reboot.dump, the
        // next newest to .dump1, and the oldest is dropped.
        for (String time : new String[] {"2026-03-01-09:00:00", "2025-12-31-23:59:59", "2026-02-01-09:00:00"}) {
            Files.write(new File(PERSIST, "abnormal_reboot_" + time + ".txt").toPath(), time.getBytes());
        }
        Activity diag = Robolectric.buildActivity(DiagStability.class).setup().get();
        assertEquals(1, shadowOf(diag).getResultCode());
        File sd = Environment.getExternalStorageDirectory();
        assertEquals("2026-03-01-09:00:00", read(new File(sd, "abnormal_reboot.dump")));
        assertEquals("2026-02-01-09:00:00", read(new File(sd, "abnormal_reboot.dump1")));
    }
}
