/*
 * Exercises the Bluetooth, Bluetooth address, Wi-Fi and Wi-Fi address screens in vctools mode
 * against Robolectric's Bluetooth adapter and WifiManager shadows. send() follows each broadcast
 * with Hw.idle(0), and btState() keeps the shadow adapter's state in step with the state broadcast
 * it sends. Several tests check that a screen leaves a radio off when it ends, and that a pause
 * and resume brings back the scan or receiver it needs.
 */
package com.velrolia.AutoTest;

import static com.velrolia.AutoTest.PowerTest.auto;
import static com.velrolia.AutoTest.Hw.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Application context used for every broadcast and for the WifiManager lookup.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter bt;
    private WifiManager wifi;

    @Before
    public void setUp() {
        // Both Bluetooth runtime permissions are granted before the adapter lookup and before any
        // screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        bt = BluetoothAdapter.getDefaultAdapter();
        wifi = app.getSystemService(WifiManager.class);
    }

    private void send(Intent i) {
        app.sendBroadcast(i);
        idle(0);
    }

    private void btState(int state) {
        // The shadow state is set first, so a screen that asks the adapter while handling the
        // broadcast reads the same value as EXTRA_STATE.
        shadowOf(bt).setState(state);
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void bluetoothTurnsOnScansAndPassesOnTheFirstDevice() {
        Activity a = Robolectric.buildActivity(Bluetooth.class, auto(Bluetooth.class)).setup().get();
        // Unlike the next tests there is no setEnabled(true); the on state reaches the screen only
        // through btState(), and one found device must then give result 1.
        btState(BluetoothAdapter.STATE_ON);
        send(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bt.getRemoteDevice("00:11:22:33:44:55")));
        idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void bluetoothFailsWhenTheScanFindsNothing() {
        shadowOf(bt).setEnabled(true);
        Activity a = Robolectric.buildActivity(Bluetooth.class, auto(Bluetooth.class)).setup().get();
        // Discovery finishing without any ACTION_FOUND before it must give -1.
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle(200);
        assertEquals(-1, shadowOf(a).getResultCode());
    }

    @Test
    public void bluetoothPausedDuringTheScanScansAgainWhenStartedAgain() {
        shadowOf(bt).setEnabled(true);
        ActivityController<Bluetooth> c = Robolectric.buildActivity(Bluetooth.class, auto(Bluetooth.class)).setup();
        // Discovery must be running right after setup() and again after a full pause, stop, start
        // and resume.
        assertTrue(bt.isDiscovering());
        c.pause().stop().start().resume();
        assertTrue(bt.isDiscovering());
    }

    @Test
    public void bluetoothStartedAgainPassesOnTheFirstDevice() {
        ActivityController<Bluetooth> c = Robolectric.buildActivity(Bluetooth.class, auto(Bluetooth.class)).setup();
        c.pause().stop().start().resume();
        // The found-device broadcast is sent only after the restart, so the receiver must be
        // registered again by then for result 1.
        send(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bt.getRemoteDevice("00:11:22:33:44:55")));
        idle(200);
        assertEquals(1, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void btAddressWithoutAdapterFails() {
        // With Bluetooth reported unsupported the verdict is expected within setup(): -1 and the
        // btmac fallback unknow.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity a = Robolectric.buildActivity(BtAddress.class, auto(BtAddress.class)).setup().get();
        assertEquals(-1, shadowOf(a).getResultCode());
        assertEquals("unknow", shadowOf(a).getResultIntent().getStringExtra("btmac"));
    }

    @Test
    public void btAddressMenuBeforeTheVerdictFinishesOnce() {
        shadowOf(bt).setEnabled(true);
        Activity a = Robolectric.buildActivity(BtAddress.class, auto(BtAddress.class)).setup().get();
        // Menu key up before any verdict; the code is expected to be 2 and still 2 after the idle,
        // so nothing later may overwrite it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle(200);
        assertEquals(2, shadowOf(a).getResultCode());
    }

    @Test
    public void btAddressReturnsTheAdapterAddress() {
        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setAddress("00:11:22:33:44:55");
        Activity a = Robolectric.buildActivity(BtAddress.class, auto(BtAddress.class)).setup().get();
        idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("00:11:22:33:44:55", shadowOf(a).getResultIntent().getStringExtra("btmac"));
    }

    @Test
    public void btAddressWaitsForBluetoothToTurnOn() {
        Activity a = Robolectric.buildActivity(BtAddress.class, auto(BtAddress.class)).setup().get();
        // Bluetooth is off, so the screen must still be waiting here rather than finishing.
        idle(1000);
        assertFalse(a.isFinishing());
        btState(BluetoothAdapter.STATE_ON);
        idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
        // No address was set on the shadow adapter in this test, so btmac is the unknow fallback
        // even with result 1.
        assertEquals("unknow", shadowOf(a).getResultIntent().getStringExtra("btmac"));
    }

    @Test
    public void wifiPassesWhenTheScanFindsAnAccessPoint() {
        // The ScanResult carries no fields, so only its presence in the list can decide the
        // result.
        shadowOf(wifi).setScanResults(List.of(new ScanResult()));
        Activity a = Robolectric.buildActivity(Wifi.class, auto(Wifi.class)).setup().get();
        idle(1000);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void wifiStartedWhileEnablingPassesOnceOnWithTwoAccessPoints() {
        shadowOf(wifi).setScanResults(List.of(new ScanResult(), new ScanResult()));
        // While the shadow state is enabling, the screen must not finish.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
        Activity a = Robolectric.buildActivity(Wifi.class, auto(Wifi.class)).setup().get();
        idle(3000);
        assertFalse(a.isFinishing());
        // Only the shadow state changes here and no broadcast is sent, yet result 1 is expected
        // after the next idle.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        idle(2000);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void wifiEmptyScanFailsAtTheScanTimeout() {
        // Wi-Fi starts off, and the shadow scan list is left empty.
        wifi.setWifiEnabled(false);
        Activity a = Robolectric.buildActivity(Wifi.class, auto(Wifi.class)).setup().get();
        idle(1500);
        // The scan-results broadcast arrives with nothing in the list, so the expected outcome
        // after the long idle is -1.
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(31000);
        assertEquals(-1, shadowOf(a).getResultCode());
        // The screen must leave Wi-Fi off, as it was at the start.
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void wifiAddressReturnsTheMacProperty() {
        // The mac extra is expected to equal this system property unchanged.
        ShadowSystemProperties.override("ro.ril.oem.wifimac", "AA:BB:CC:DD:EE:FF");
        Activity a = Robolectric.buildActivity(WifiAddress.class, auto(WifiAddress.class)).setup().get();
        idle(2000);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("AA:BB:CC:DD:EE:FF", shadowOf(a).getResultIntent().getStringExtra("mac"));
    }

    @Test
    public void radioScreensBackTurnsOffTheRadioTheyTurnedOn() {
        wifi.setWifiEnabled(false);
        // Wi-Fi is turned off only once before the loop; each pass ends by asserting both radios
        // are off, which is the starting state for the next class.
        for (Class<? extends Activity> cls : List.of(WifiAddress.class, Wifi.class, BtAddress.class)) {
            Activity a = Robolectric.buildActivity(cls, auto(cls)).setup().get();
            idle(200);
            // At least one radio must be on shortly after start, though both were off before it.
            assertTrue(wifi.isWifiEnabled() || bt.isEnabled());
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // A full back press, down then up; afterwards the code must be 0 and both radios off.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle(5000);
            assertEquals(0, shadowOf(a).getResultCode());
            assertFalse(wifi.isWifiEnabled() || bt.isEnabled());
        }
    }

    @Test
    public void wifiAddressResumedAgainTurnsOffTheWifiItTurnedOn() {
        wifi.setWifiEnabled(false);
        ActivityController<WifiAddress> c = Robolectric.buildActivity(WifiAddress.class, auto(WifiAddress.class)).setup();
        // A pause and resume on the same instance must still leave Wi-Fi off once the screen
        // finishes.
        c.pause().resume();
        idle(5000);
        assertTrue(c.get().isFinishing());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void wifiAddressMacChecks() {
        // Wi-Fi off and no state broadcast: the details are never read
        wifi.setWifiEnabled(false);
        Activity a = Robolectric.buildActivity(WifiAddress.class, auto(WifiAddress.class)).setup().get();
        idle(5000);
        assertEquals(-1, shadowOf(a).getResultCode());
        assertEquals("unknow", shadowOf(a).getResultIntent().getStringExtra("mac"));
        // enabled by broadcast, no MAC property: the all-zero default is returned
        wifi.setWifiEnabled(false);
        a = Robolectric.buildActivity(WifiAddress.class, auto(WifiAddress.class)).setup().get();
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle(5000);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("00:00:00:00:00:00", shadowOf(a).getResultIntent().getStringExtra("mac"));
    }
}
