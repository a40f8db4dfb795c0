// Host stand-in for the device's activity manager, for the starts (AutoTestStart, MmiAutoTestStart):
// it idles the main looper in step with real time, starts each activity that the app asks for with
// the app's own intent, and hands the result back to the caller's onActivityResult when that
// activity finishes (the result that it had when it first finished). A component that the app does
// not hold is an outside program: it answers RESULT_CANCELED at once. It also plays the device's
// battery (a sticky ACTION_BATTERY_CHANGED, unplugged) and Bluetooth radio, which reports each
// switch on or off and ends each scan after SCAN_MS having found nothing.
package com.velrolia.AutoTest.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

public class Host {
    private static final long STEP_MS = 10;
    private static final long SCAN_MS = 12000;

    private static class Launched {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    private final Deque<Launched> stack = new ArrayDeque<>();
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    private boolean bluetoothOn = bluetooth.isEnabled();
    private long scanEnds;

    public Host(Class<? extends Activity> root, Intent intent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250));
        launch(root, intent, -1);
    }

    public Activity root() {
        return stack.getLast().controller.get();
    }

    /** True while a screen that the root started is still up. */
    public boolean busy() {
        return stack.size() > 1;
    }

    /** Runs one step of the device; false once the root activity has finished. */
    public boolean step() {
        playBluetooth();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(root()).getNextStartedActivityForResult()) != null) {
            start(next.intent, next.requestCode);
        }
        while (stack.size() > 1 && stack.peek().controller.get().isFinishing()) {
            Launched done = stack.pop();
            Activity child = done.controller.get();
            int resultCode = shadowOf(child).getResultCode();
            Intent data = shadowOf(child).getResultIntent();
            System.out.println("host: " + child.getClass().getSimpleName() + " finished with " + resultCode);
            done.controller.pause().stop().destroy();
            answer(done.intent, done.requestCode, resultCode, data);
        }
        return !root().isFinishing();
    }

    private void playBluetooth() {
        if (bluetooth.isEnabled() != bluetoothOn) {
            bluetoothOn = !bluetoothOn;
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, bluetoothOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        }
        if (!bluetooth.isDiscovering()) {
            scanEnds = 0;
        } else if (scanEnds == 0) {
            scanEnds = System.currentTimeMillis() + SCAN_MS;
        } else if (System.currentTimeMillis() >= scanEnds) {
            bluetooth.cancelDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> cls = null;
        try {
            if (intent.getComponent() != null) {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            cls = null;
        }
        stack.peek().controller.pause();
        if (cls == null) {
            System.out.println("host: outside program " + intent + " answers RESULT_CANCELED");
            answer(intent, requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        launch(cls, intent, requestCode);
    }

    private void launch(Class<? extends Activity> cls, Intent intent, int requestCode) {
        Launched launched = new Launched();
        launched.intent = intent;
        launched.requestCode = requestCode;
        launched.controller = Robolectric.buildActivity(cls, intent);
        stack.push(launched);
        // A device skips onStart and onResume of an activity that finished in onCreate.
        launched.controller.create();
        if (!launched.controller.get().isFinishing()) {
            launched.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
    }

    private void answer(Intent intent, int requestCode, int resultCode, Intent data) {
        Launched caller = stack.peek();
        if (requestCode >= 0) {
            shadowOf(caller.controller.get()).receiveResult(intent, resultCode, data);
        }
        if (!caller.controller.get().isFinishing()) {
            caller.controller.resume();
        }
    }
}
