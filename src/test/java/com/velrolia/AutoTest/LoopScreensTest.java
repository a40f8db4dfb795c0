/*
 * Tests the screens that loop a microphone to an output, either on a background thread or by
 * recording and then playing back. Each screen starts with the music volume at 5. The tests check
 * the routing parameters, audio mode and volume while the screen runs, and that mode and volume
 * are restored after PASS. Thread-based screens are awaited with runUntil, and record-then-play
 * screens are stepped by looper time alone. The BusyMic shadow makes recording fail to start so
 * the restore path after a failure is also checked.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Screens that loop the microphone to an output, on a thread or by record-then-play. */
@RunWith(RobolectricTestRunner.class)
public class LoopScreensTest {
    private static final Intent FROM_AUTOTEST = new Intent().putExtra("testmode", "vctools");

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        // The volume is set before setup, so the screen's onCreate sees 5 as the user's value.
        am(c.get()).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0); // the user's volume
        return c.setup().get();
    }

    private static AudioManager am(Activity a) {
        return (AudioManager) a.getSystemService(Activity.AUDIO_SERVICE);
    }

    private static String param(Activity a, String key) {
        return shadowOf(am(a)).getParameter(key);
    }


    /** Lets the loop thread and the main looper run until done. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 200 ms looper time plus 20 ms real sleep let the loop thread and the
        // main looper both progress, about 20 s of looper time in all. The final assert fails the
        // test if the condition never became true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Hw.idle(200);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the call loop to run, passes, and waits for the thread to put the mode back. */
    private static void passCallLoop(Activity a) throws InterruptedException {
        // MODE_IN_CALL shows the loop thread is running. After PASS the mode must return to
        // MODE_NORMAL once the thread stops.
        runUntil(() -> am(a).getMode() == AudioManager.MODE_IN_CALL);
        a.findViewById(R.id.ok_button).performClick();
        runUntil(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals(AudioManager.MODE_NORMAL, am(a).getMode());
    }

    @Test
    public void callLoopPassesOnTheHandsetMic() throws Exception {
        CallLoop a = start(CallLoop.class, FROM_AUTOTEST);
        assertEquals("handset-mic", param(a, "record_select_mic"));
        passCallLoop(a);
    }

    @Test
    public void mainMicToEarpiecePassesInMainMicMode() throws Exception {
        MainMicToEarpiece a = start(MainMicToEarpiece.class, FROM_AUTOTEST);
        assertEquals("main_ns", param(a, "mic_mode"));
        passCallLoop(a);
    }

    @Test
    public void topMicToEarpiecePassesInTopMicMode() throws Exception {
        TopMicToEarpiece a = start(TopMicToEarpiece.class, FROM_AUTOTEST);
        assertEquals("top_ns", param(a, "mic_mode"));
        passCallLoop(a);
    }

    /** Mic 1 and 2 record for 2 s, play the take back, and leave PASS to the tester. */
    private static void recordPlayPass(Mic1Loopback a, String mic) {
        assertEquals(mic, param(a, "record_select_mic"));
        // While running, the music volume is 11 and the recorder is in state 1. After 2 s it is in
        // state 2, and 800 ms later, the playback length set by the caller, it is in state 0. PASS
        // then restores volume 5 and sets the mic parameter to "null".
        assertEquals(11, am(a).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, a.mRecorder.state());
        Hw.idle(2000);
        assertEquals(2, a.mRecorder.state());
        Hw.idle(800);
        assertEquals(0, a.mRecorder.state());
        a.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals(5, am(a).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("null", param(a, "record_select_mic"));
    }

    @Test
    public void mic1LoopbackRecordsAndPlaysBack() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
        recordPlayPass(start(Mic1Loopback.class, FROM_AUTOTEST), "handset-mic");
    }

    @Test
    public void mic1LoopbackPassedLeavesTheNextTestsMicAlone() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
        Mic1Loopback a = start(Mic1Loopback.class, FROM_AUTOTEST);
        a.findViewById(R.id.ok_button).performClick();
        // The mic is set after PASS, and 30 s of looper time follow. The value must survive, so no
        // delayed reset from the finished screen may overwrite it.
        am(a).setParameters("record_select_mic=handset-mic;"); // the next test's mic
        Hw.idle(30000);
        assertEquals("handset-mic", param(a, "record_select_mic"));
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void mic2LoopbackRecordsAndPlaysBackOnTheSecondaryMic() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
        recordPlayPass(start(Mic2Loopback.class, FROM_AUTOTEST), "secondary-mic");
    }

    /** Plugged in after the start: the loopback type is set and the thread loops until PASS. */
    private static void headsetLoop(Class<? extends HeadSetBaseActivity> cls, Intent intent) throws Exception {
        HeadSetBaseActivity a = start(cls, intent);
        a.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Hw.idle(0);
        // A plug-in sets SET_LOOPBACK_TYPE to "2". The screen's volume stream becoming
        // STREAM_MUSIC marks the loop as running.
        assertEquals("2", param(a, "SET_LOOPBACK_TYPE"));
        runUntil(() -> a.getVolumeControlStream() == AudioManager.STREAM_MUSIC);
        a.findViewById(R.id.ok_button).performClick();
        runUntil(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals(5, am(a).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void headSetLoopPassesAfterAPlugIn() throws Exception {
        headsetLoop(HeadSetLoop.class, FROM_AUTOTEST);
    }

    @Test
    public void headSetLoopMmiPassesAfterAPlugIn() throws Exception {
        headsetLoop(HeadSetLoop_mmi.class, new Intent());
    }

    /** A microphone that another app holds: recording cannot start. */
    @Implements(AudioRecord.class)
    public static class BusyMic {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // A positive buffer size lets the AudioRecord be built, so the failure comes only from
            // the start call.
            return 4000;
        }

        @Implementation
        protected void startRecording() {
            // startRecording throws IllegalStateException, so the loop thread fails before any
            // audio flows.
            throw new IllegalStateException("startRecording() called on an uninitialized AudioRecord.");
        }
    }

    /** Passes while the loop thread gives up, and checks that it put the user's volume and mode back. */
    private static void passWithABusyMic(Activity a, int stream, int volume) throws InterruptedException {
        a.findViewById(R.id.ok_button).performClick();
        runUntil(a::isFinishing);
        assertEquals(volume, am(a).getStreamVolume(stream));
        assertEquals(AudioManager.MODE_NORMAL, am(a).getMode());
    }

    @Test
    @Config(shadows = BusyMic.class)
    public void callLoopPutsTheAudioBackWhenTheMicIsBusy() throws Exception {
        passWithABusyMic(start(CallLoop.class, FROM_AUTOTEST), AudioManager.STREAM_MUSIC, 5);
    }

    @Test
    @Config(shadows = BusyMic.class)
    public void mainMicToEarpiecePutsTheAudioBackWhenTheMicIsBusy() throws Exception {
        ActivityController<MainMicToEarpiece> c = Robolectric.buildActivity(MainMicToEarpiece.class, FROM_AUTOTEST);
        // MainMicToEarpiece changes the call stream, so its own starting value of 3 is set and
        // later checked for restore.
        am(c.get()).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0); // the user's call volume
        passWithABusyMic(c.setup().get(), AudioManager.STREAM_VOICE_CALL, 3);
    }

    @Test
    @Config(shadows = BusyMic.class)
    public void headSetLoopPutsTheVolumeBackWhenTheMicIsBusy() throws Exception {
        HeadSetLoop a = start(HeadSetLoop.class, FROM_AUTOTEST);
        // HeadSetLoop starts its loop thread only after a plug-in, so the busy mic is reached only
        // after this broadcast.
        a.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Hw.idle(0);
        passWithABusyMic(a, AudioManager.STREAM_MUSIC, 5);
    }
}
