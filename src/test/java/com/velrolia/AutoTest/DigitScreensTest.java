/*
 * Tests for the screens that play two spoken digits and pass once the operator presses both and
 * then OK: AutoReceive on the earpiece, AutoSpeaker on the top speaker and AutoSpeakerTwo on the
 * bottom one. Every MediaPlayer the screens create is recorded by the create listener. played()
 * maps each recorded player to its clip's resource name, and heard() turns those names into
 * digits. start() launches a screen in vctools mode with the music volume preset to 5, then idles
 * until the keypad is live. The tests check audio routing and volume restore, and the behaviour
 * after a pause, a wrong digit or a plugged headset.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DigitScreensTest {
    /**
     * Shadows in creation order. pauseBetweenTheTwoDigits clears the list so that only clips
     * replayed after the resume are counted.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void clips() {
        // Every clip reports an 800 ms duration and no preparation delay, so each one completes
        // 800 ms after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private <T extends Activity> T start(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls, new Intent().putExtra("testmode", "vctools"));
        // Setting the volume before setup makes 5 the value the screen finds at start, and
        // autoSpeaker's test expects it back afterwards.
        am(c.get()).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0); // the user's volume
        T a = c.setup().get();
        Hw.idle(3000); // three ticks: both digits heard, keypad live
        return a;
    }


    /** Names of the clips played so far, e.g. "num0", "enum7". */
    private List<String> played(Activity a) {
        List<String> names = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            names.add(a.getResources().getResourceEntryName(p.getSourceResId()));
        }
        return names;
    }

    /** The digits heard so far, the cue num0 left out. */
    private TreeSet<Integer> heard(Activity a) {
        TreeSet<Integer> digits = new TreeSet<>();
        for (String name : played(a)) {
            // The last character gives the digit, so "enum7" yields 7 and "num3" yields 3. The
            // num0 cue is skipped so it is not taken for a digit.
            if (!name.equals("num0")) digits.add(name.charAt(name.length() - 1) - '0');
        }
        return digits;
    }

    private static void press(Activity a, int d) {
        int id = a.getResources().getIdentifier("num" + d, "id", a.getPackageName());
        // Asserting clickable first fails the test if the keypad is not yet live, since
        // performClick would run the listener anyway.
        assertTrue(a.findViewById(id).isClickable());
        a.findViewById(id).performClick();
    }

    /** Clicks the buttons of the digits heard, then OK. */
    private void pressHeardDigitsThenOk(Activity a) {
        TreeSet<Integer> digits = heard(a);
        // Exactly two distinct digits must have been heard. A digit played twice collapses in the
        // set and fails here.
        assertEquals(2, digits.size());
        // The TreeSet gives ascending order, so the smaller digit is pressed first.
        for (int d : digits) {
            press(a, d);
        }
        assertEquals(a.getString(R.string.auto_import_success),
                ((TextView) a.findViewById(R.id.auto_import)).getText().toString());
        a.findViewById(R.id.ok_button).performClick();
    }

    private static AudioManager am(Activity a) {
        return (AudioManager) a.getSystemService(Activity.AUDIO_SERVICE);
    }

    @Test
    public void autoReceivePassesOnTheEarpiece() {
        AutoReceive a = start(AutoReceive.class);
        // AutoReceive opens straight with an enum clip, with no num0 cue before it.
        assertTrue(played(a).get(0).startsWith("enum"));
        // The earpiece route: in-communication mode, speakerphone off and the voice-call stream at
        // its maximum.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am(a).getMode());
        assertFalse(am(a).isSpeakerphoneOn());
        assertEquals(am(a).getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                am(a).getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        pressHeardDigitsThenOk(a);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("PASS", shadowOf(a).getResultIntent().getStringExtra("AutoReceive"));
    }

    @Test
    public void autoSpeakerPassesOnTheTopSpeakerAndRestoresTheVolume() {
        AutoSpeaker a = start(AutoSpeaker.class);
        // AutoSpeaker plays the num0 cue first, before the digits.
        assertEquals("num0", played(a).get(0));
        // The speaker is chosen through the speaker_number audio parameter, and music is raised
        // from 5 to 15 for the test.
        assertEquals("top", shadowOf(am(a)).getParameter("speaker_number"));
        assertEquals(15, am(a).getStreamVolume(AudioManager.STREAM_MUSIC));
        pressHeardDigitsThenOk(a);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("PASS", shadowOf(a).getResultIntent().getStringExtra("Top speaker test"));
        // After OK, the user's volume of 5 is back and speaker_number is reset to "default".
        assertEquals(5, am(a).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("default", shadowOf(am(a)).getParameter("speaker_number"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void autoSpeakerTwoPassesOnTheBottomSpeakerWithTheCnClips() {
        AutoSpeakerTwo a = start(AutoSpeakerTwo.class);
        assertTrue(played(a).get(1).matches("num[1-9]"));
        assertEquals("bottom", shadowOf(am(a)).getParameter("speaker_number"));
        pressHeardDigitsThenOk(a);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    /** One digit pressed, the screen paused and resumed (screen off, on), then the other one. */
    private void pauseBetweenTheTwoDigits(Class<? extends Activity> cls) {
        // Built with an empty intent, without the vctools extra.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent()).setup();
        Hw.idle(3000);
        TreeSet<Integer> digits = heard(c.get());
        press(c.get(), digits.first());
        players.clear();
        // After one digit is pressed and the screen is paused and resumed, the replayed clips must
        // give the same two digits. Pressing the second one then enables OK.
        c.pause().resume();
        Hw.idle(3000);
        assertEquals(digits, heard(c.get()));
        press(c.get(), digits.last());
        assertTrue(c.get().findViewById(R.id.ok_button).isEnabled());
    }

    @Test
    public void autoReceiveKeepsItsDigitsAcrossAPause() {
        pauseBetweenTheTwoDigits(AutoReceive.class);
    }

    @Test
    public void autoSpeakerKeepsItsDigitsAcrossAPause() {
        pauseBetweenTheTwoDigits(AutoSpeaker.class);
    }

    @Test
    public void autoSpeakerTwoTurnsTheBottomSpeakerBackOnAfterAPause() {
        ActivityController<AutoSpeakerTwo> c = Robolectric.buildActivity(AutoSpeakerTwo.class, new Intent()).setup();
        // A pause and resume must leave speaker_number at "bottom" again.
        c.pause().resume();
        assertEquals("bottom", shadowOf(am(c.get())).getParameter("speaker_number"));
    }

    @Test
    public void autoSpeakerRunsSilentlyWhenNoClipLoads() {
        // With no media info for any source no clip loads, and the keypad must still become
        // clickable.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        AutoSpeaker a = start(AutoSpeaker.class);
        assertTrue(a.findViewById(R.id.num1).isClickable());
    }

    @Test
    public void aWrongDigitLocksTheKeypadAndFailReportsMinusOne() {
        AutoSpeaker a = start(AutoSpeaker.class);
        List<String> heard = played(a);
        int wrong = 1;
        while (heard.contains("enum" + wrong)) wrong++;
        int id = a.getResources().getIdentifier("num" + wrong, "id", a.getPackageName());
        a.findViewById(id).performClick();
        assertEquals(a.getString(R.string.auto_import_fail),
                ((TextView) a.findViewById(R.id.auto_import)).getText().toString());
        // After a wrong press all nine digit keys are disabled.
        for (int d = 1; d <= 9; d++) {
            assertFalse(a.findViewById(a.getResources().getIdentifier("num" + d, "id", a.getPackageName())).isEnabled());
        }
        // The fail button gives -1, with "FAIL" under the "Top speaker test" key.
        a.findViewById(R.id.music_fail).performClick();
        assertEquals(-1, shadowOf(a).getResultCode());
        assertEquals("FAIL", shadowOf(a).getResultIntent().getStringExtra("Top speaker test"));
    }

    @Test
    public void aHeadsetStopsTheDigitsAndThirtySecondsGiveNoTest() {
        AutoReceive a = start(AutoReceive.class);
        // A headset-plug broadcast with state 1 stops the digits.
        a.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Hw.idle(0);
        // No new player appears during the next 5000 ms, so no more clips are started.
        int count = players.size();
        Hw.idle(5000);
        assertEquals(count, players.size());
        assertEquals(a.getString(R.string.headset_info),
                ((TextView) a.findViewById(R.id.auto_import)).getText().toString());
        // After 30000 ms of idling since the plug, the screen ends with -3 and "NoTest".
        Hw.idle(25000);
        assertEquals(-3, shadowOf(a).getResultCode());
        assertEquals("NoTest", shadowOf(a).getResultIntent().getStringExtra("AutoReceive"));
    }
}
