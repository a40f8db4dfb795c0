/*
 * Exercises the headset, smart-amplifier and FM screens under Robolectric. Tests send headset-plug
 * broadcasts and key events, and they set MediaPlayer shadow behaviour, the device name and
 * activity resolution. They then read result codes, view state and system properties. HeadSetOut,
 * SmartPA and Fm are started with an empty Intent, and the other screens with the "testmode"
 * extra. Hw.idle advances the main looper so delayed finishes, timeouts and receiver deliveries
 * run.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class HeadsetPaFmScreensTest {
    /**
     * One static Intent with testmode "vctools" is shared by every test that starts a screen as
     * AutoTest does.
     */
    private static final Intent FROM_AUTOTEST = new Intent().putExtra("testmode", "vctools");


    private static void plug(Activity a, int state) {
        // In ACTION_HEADSET_PLUG, a "state" of 1 means plugged in and 0 means pulled out. idle(0)
        // runs the receiver call already queued on the main looper without moving the clock.
        a.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
        Hw.idle(0);
    }

    @Test
    public void headSetInPassesWhenAHeadsetIsIn() {
        HeadSetIn a = Robolectric.buildActivity(HeadSetIn.class, FROM_AUTOTEST).setup().get();
        plug(a, 1);
        // OK is enabled as soon as the plug arrives, but result 1 appears only after 500 ms of
        // looper time, so the screen finishes on a delay.
        assertTrue(a.findViewById(R.id.ok_button).isEnabled());
        Hw.idle(500);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void headSetKeyPassesOnceTheThreeKeysAreReleased() {
        HeadSetKey a = Robolectric.buildActivity(HeadSetKey.class, FROM_AUTOTEST).setup().get();
        // Each of the three keys is pressed and released in turn. After the last release the
        // hotkey view must be green, and the screen must finish with 1 within 200 ms.
        for (int key : new int[]{KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(Color.GREEN, ((ColorDrawable) a.findViewById(R.id.hotkey).getBackground()).getColor());
        Hw.idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void headSetOutPassesWithAHeadsetAndOnceItIsPulledAndFailsWithout() {
        HeadSetOut a = Robolectric.buildActivity(HeadSetOut.class, new Intent()).setup().get();
        // HeadSetOut passes when a headset is plugged in, and again when it is plugged in and then
        // pulled. With no plug event at all it ends with -1 after 300 ms.
        plug(a, 1);
        Hw.idle(300);
        assertEquals(1, shadowOf(a).getResultCode());

        HeadSetOut b = Robolectric.buildActivity(HeadSetOut.class, new Intent()).setup().get();
        plug(b, 1);
        plug(b, 0);
        Hw.idle(300);
        assertEquals(1, shadowOf(b).getResultCode());

        HeadSetOut none = Robolectric.buildActivity(HeadSetOut.class, new Intent()).setup().get();
        Hw.idle(300);
        assertEquals(-1, shadowOf(none).getResultCode());
    }

    @Test
    public void aHeadSetScreenThatTheSystemDestroysLeavesNoReceiverOrTimeout() {
        ActivityController<HeadSetLoop> c = Robolectric.buildActivity(HeadSetLoop.class, FROM_AUTOTEST).setup();
        // After teardown no receiver may stay registered, and 30 s of looper time must not produce
        // a result. Teardown must therefore unregister the plug receiver and cancel the pending
        // timeout.
        c.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        Hw.idle(30000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void smartPaLoopsSilenceAndFailsWithoutCalibrationValues() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every player reports a 1000 ms duration with no preparation delay. The create listener
        // keeps each player so the first one can be checked as a looping R.raw.silence.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SmartPA a = Robolectric.buildActivity(SmartPA.class, new Intent()).setup().get();
        assertEquals(R.raw.silence, shadowOf(players.get(0)).getSourceResId());
        assertTrue(players.get(0).isLooping());
        // the calibration thread waits 5 s, reads the amplifier, and reports 500 ms later
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(100);
            Hw.idle(100);
        }
        assertEquals(-1, shadowOf(a).getResultCode());
        // The screen leaves sys.pa-cal set to "1" after the failed calibration.
        assertEquals("1", android.os.SystemProperties.get("sys.pa-cal"));
    }

    @Test
    public void smartPaNewFailsOnBilobaWhenSpkcalCannotRun() {
        // On the "biloba" device the screen tries spkcal and ends with -1. On the default device,
        // create() alone already finishes it with 0.
        ShadowBuild.setDevice("biloba");
        SmartPANew a = Robolectric.buildActivity(SmartPANew.class, FROM_AUTOTEST).setup().get();
        assertEquals(-1, shadowOf(a).getResultCode());
    }

    @Test
    public void smartPaNewGivesZeroOffBiloba() {
        SmartPANew a = Robolectric.buildActivity(SmartPANew.class, FROM_AUTOTEST).create().get();
        assertTrue(a.isFinishing());
        assertEquals(0, shadowOf(a).getResultCode());
    }

    @Test
    public void fmStartsTheFmAppAndGivesZeroWhenItReturns() {
        Fm a = Robolectric.buildActivity(Fm.class, new Intent()).setup().get();
        // Fm sets persist.sys.fm to "qn8035" and starts FmMidTest. When that returns, it finishes
        // with 0 and clears the property to "".
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.longcheer.fmradio.FmMidTest", started.intent.getComponent().getClassName());
        assertEquals("qn8035", android.os.SystemProperties.get("persist.sys.fm"));
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(0, shadowOf(a).getResultCode());
        assertEquals("", android.os.SystemProperties.get("persist.sys.fm"));
    }

    @Test
    public void fmPutsTheChipBackWhenTheAppIsMissingAndOkIsPressed() {
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for unresolvable
        // starts. The screen then keeps the chip setting until OK, which finishes with 1 and
        // clears the property.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Fm a = Robolectric.buildActivity(Fm.class, new Intent()).setup().get();
        assertEquals("qn8035", android.os.SystemProperties.get("persist.sys.fm"));
        a.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("", android.os.SystemProperties.get("persist.sys.fm"));
    }
}
