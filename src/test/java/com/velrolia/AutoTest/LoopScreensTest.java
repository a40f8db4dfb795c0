package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Screens that loop the microphone to an output, on a thread or by record-then-play. */
@RunWith(RobolectricTestRunner.class)
public class LoopScreensTest {
    private static final Intent FROM_AUTOTEST = new Intent().putExtra("testmode", "vctools");

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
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
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Hw.idle(200);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the call loop to run, passes, and waits for the thread to put the mode back. */
    private static void passCallLoop(Activity a) throws InterruptedException {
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
    public void mic2LoopbackRecordsAndPlaysBackOnTheSecondaryMic() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
        recordPlayPass(start(Mic2Loopback.class, FROM_AUTOTEST), "secondary-mic");
    }

    /** Plugged in after the start: the loopback type is set and the thread loops until PASS. */
    private static void headsetLoop(Class<? extends HeadSetBaseActivity> cls, Intent intent) throws Exception {
        HeadSetBaseActivity a = start(cls, intent);
        a.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Hw.idle(0);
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
}
