/*
 * Tests for the display, touch, key, LED and motor screens, each launched by build() with at most
 * one intent extra. "testmode"="vctools" makes a screen report through its result: 1 for pass, -1
 * for fail and -3 after 30 s untouched. "mode" with a test name makes it send a reply read through
 * Hw.reply, with the value also stored in Util.mHash. key() sends a down and an up event, and
 * touch() dispatches one MotionEvent straight to a view.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DisplayKeyScreensTest {
    private static <T extends Activity> ActivityController<T> build(Class<T> cls, String key, String value) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        // A null key adds no extra; Lcd5Color is launched this way.
        if (key != null) i.putExtra(key, value);
        return Robolectric.buildActivity(cls, i).setup();
    }

    private static <T extends Activity> T start(Class<T> cls, String key, String value) {
        return build(cls, key, value).get();
    }

    private static int code(Activity a) {
        return shadowOf(a).getResultCode();
    }

    private static void key(Activity a, int code) {
        // Both halves are sent because Keyboard checks each one: a key never pressed shows up as
        // both "_down" and "_up" in the missing list.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both 0, and the last argument is the meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void lcdPassesWithNoDefectAndReportsNoData() {
        LCD a = start(LCD.class, "testmode", "vctools");
        // Five volume-up presses leave the screen open. Back then steps back one background, and
        // the following volume-up finishes with 1.
        for (int i = 0; i < 5; i++) key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, code(a));
        // With no touches recorded, the screen extra is Util.NODATA.
        assertEquals(Util.NODATA, shadowOf(a).getResultIntent().getStringExtra("screen"));
    }

    @Test
    public void lcdFailsWithTouchedDefectAndTimesOutUntouched() {
        LCD a = start(LCD.class, "testmode", "vctools");
        View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The point touched at (10, 20) is recorded as a defect and reported as "10,20;", with -1
        // after six volume-ups.
        touch(v, MotionEvent.ACTION_DOWN, 10, 20);
        touch(v, MotionEvent.ACTION_UP, 10, 20);
        for (int i = 0; i < 6; i++) key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(-1, code(a));
        assertEquals("10,20;", shadowOf(a).getResultIntent().getStringExtra("screen"));

        LCD b = start(LCD.class, "testmode", "vctools");
        // An untouched LCD screen times out with -3 after 30000 ms.
        Hw.idle(30000);
        assertEquals(-3, code(b));
    }

    @Test
    public void screenTestViewStepsBackAndForth() {
        ScreenTestView v = new ScreenTestView(RuntimeEnvironment.getApplication());
        assertFalse(v.changeBackAndFinish(true)); // stays on the first background
        // true steps back and false steps forward; true is returned on the forward step past the
        // last background. Trace: five forward steps reach index 5, one back gives 4, then forward
        // to 5 returns false and forward once more returns true.
        for (int i = 0; i < 5; i++) assertFalse(v.changeBackAndFinish(false));
        assertFalse(v.changeBackAndFinish(true));
        assertFalse(v.changeBackAndFinish(false));
        assertTrue(v.changeBackAndFinish(false));
        assertTrue(v.isEmpty());
        // Each ACTION_DOWN adds a point written as "x,y;" with whole numbers, so 1.0 and 2.0
        // become "1,2;".
        touch(v, MotionEvent.ACTION_DOWN, 1, 2);
        touch(v, MotionEvent.ACTION_DOWN, 30, 40);
        assertFalse(v.isEmpty());
        assertEquals("1,2;30,40;", v.getPointListToString());
    }

    @Test
    public void lcd5ColorGivesTheVerdictScreenAfterTheLastColour() {
        Activity a = start(Lcd5Color.class, null, null);
        View p = a.findViewById(R.id.lcd_preview);
        // Six preview clicks pass the last colour, after which a verdict screen stays open until
        // error_button gives -1.
        for (int i = 0; i < 6; i++) p.performClick();
        Hw.idle(0);
        assertFalse(a.isFinishing());
        a.findViewById(R.id.error_button).performClick();
        assertEquals(-1, code(a));
    }

    private static void stroke(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // Forty equal ACTION_MOVE steps, the last one landing exactly on (x1, y1).
        for (int i = 1; i <= 40; i++) touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 40, y0 + (y1 - y0) * i / 40);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void touchpanelMmiPassesAfterGridAndDiagonals() {
        Util.mHash.clear();
        Touchpanel_v2 a = start(Touchpanel_v2.class, "mode", "test_touch_line");
        View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Cells are a 9-column by 13-row grid. Only cells in rows 0, 6 and 12 or columns 0, 4 and
        // 8 are tapped at their centres; for example r=6, c=2 is tapped at (2.5w/9, 6.5h/13).
        float w = v.getResources().getDisplayMetrics().widthPixels, h = v.getResources().getDisplayMetrics().heightPixels;
        for (int r = 0; r < 13; r++) {
            for (int c = 0; c < 9; c++) {
                if (r % 6 == 0 || c % 4 == 0) {
                    touch(v, MotionEvent.ACTION_DOWN, (c + 0.5f) * w / 9, (r + 0.5f) * h / 13);
                    touch(v, MotionEvent.ACTION_UP, (c + 0.5f) * w / 9, (r + 0.5f) * h / 13);
                }
            }
        }
        // The first diagonal, from top left to bottom right, is inset 5 px from top and bottom and
        // 5*w/h px from the sides. After it alone there is still no reply.
        stroke(v, 5 * w / h, 5, w - 5 * w / h, h - 5);
        Hw.idle(400);
        assertNull(Hw.reply());
        stroke(v, w - 5 * w / h, 5, 5 * w / h, h - 5);
        Hw.idle(500);
        // Only after the second diagonal does the reply come, with type "test_touch_line" and
        // value "pass".
        assertEquals("test_touch_line", Hw.reply().getStringExtra("type"));
        assertEquals("pass", Hw.reply().getStringExtra("value"));
        assertEquals("pass", Util.mHash.get("touch"));
    }

    @Test
    public void touchpanelTimesOutByWhatWasTouched() {
        Touchpanel_v2 a = start(Touchpanel_v2.class, "testmode", "vctools");
        Hw.idle(30000);
        assertEquals(-3, code(a));

        Touchpanel_v2 b = start(Touchpanel_v2.class, "testmode", "vctools");
        View v = ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
        // A short vertical stroke at the left edge means something was touched, so the timeout
        // gives -1 instead of -3.
        stroke(v, 5, 5, 5, 300);
        Hw.idle(30000);
        assertEquals(-1, code(b));
    }

    @Test
    public void keyboardPassesWithAllKeys() {
        Keyboard a = start(Keyboard.class, "testmode", "vctools");
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(a, KeyEvent.KEYCODE_POWER);
        assertEquals(1, code(a));
        assertEquals("pass", shadowOf(a).getResultIntent().getStringExtra("keyboard"));
    }

    @Test
    public void keyboardListsMissingKeysOrNoTest() {
        Keyboard a = start(Keyboard.class, "testmode", "vctools");
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(a, KeyEvent.KEYCODE_POWER);
        assertEquals(-1, code(a));
        // Each missing key is listed as name_down then name_up, every name followed by a space.
        assertEquals("volumeUp_down volumeUp_up ", shadowOf(a).getResultIntent().getStringExtra("keyboard"));

        Keyboard b = start(Keyboard.class, "testmode", "vctools");
        Hw.idle(30000);
        assertEquals(-3, code(b));
        // A keyboard test with no presses at all ends with -3 and "NOTEST".
        assertEquals("NOTEST", shadowOf(b).getResultIntent().getStringExtra("keyboard"));
    }

    @Test
    public void keyboardMmiBroadcastsResult() {
        Util.mHash.clear();
        Keyboard a = start(Keyboard.class, "mode", "test_key");
        // Volume down is never pressed, so the reply is "fail" and the screen finishes.
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        key(a, KeyEvent.KEYCODE_POWER);
        assertEquals("test_key", Hw.reply().getStringExtra("type"));
        assertEquals("fail", Hw.reply().getStringExtra("value"));
        assertEquals("fail", Util.mHash.get("key"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void ledFailsWithoutLedNode() {
        LED a = start(LED.class, "testmode", "vctools");
        // Without an LED node the screen fails after 1000 ms and sets no ledflag extra.
        Hw.idle(1000);
        assertEquals(-1, code(a));
        assertNull(shadowOf(a).getResultIntent().getStringExtra("ledflag"));

        // In mode led_breath_shutdown the screen replies and is already finishing, with no idle in
        // between.
        LED b = start(LED.class, "mode", "led_breath_shutdown");
        assertEquals("led_breath_shutdown", Hw.reply().getStringExtra("type"));
        assertTrue(b.isFinishing());
    }

    @Test
    public void motorPassesOnOperatorsClick() {
        ActivityController<Motor> c = build(Motor.class, "testmode", "vctools");
        Motor a = c.get();
        View pass = a.findViewById(R.id.test_pass);
        // The pass button stays invisible until 7000 ms have passed.
        assertEquals(View.INVISIBLE, pass.getVisibility());
        Hw.idle(7000);
        assertEquals(View.VISIBLE, pass.getVisibility());
        pass.performClick();
        assertEquals(1, code(a));
        // Drives the controller through pause, stop and destroy once the result is set.
        c.pause().stop().destroy();
    }
}
