/*
 * Shows the Wi-Fi connection details (SSID, IP, BSSID, MAC, RSSI and speed) and returns pass or
 * fail with the MAC as an extra. onResume turns Wi-Fi on if needed and posts mPassTask, and the
 * details are drawn either at once or when a state or connection broadcast arrives.
 * showWifiAddress builds the text with getWifiInfo, which sets testOk, then colors its segments in
 * getColored. mPassTask turns testOk into the result. destroy() unregisters the receiver, turns
 * Wi-Fi off if it was off at start and returns the MAC, or "unknow" when none was read.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class WifiAddress extends Activity{
    private final String TAG = "WifiAddress";
    private boolean mResult = false;
    private TextView mMainView;
    private boolean mOriginalOpened = false;
    /**
     * Set once this test has issued an enable, so a later resume does not treat that Wi-Fi as
     * already on.
     */
    private boolean mEnabledByTest = false;
    private String WIFI_INTENT = WifiManager.WIFI_STATE_CHANGED_ACTION;
    private String WIFI_CONNECTED_INTENT = WifiManager.NETWORK_STATE_CHANGED_ACTION;
    /**
     * Last MAC read by getWifiInfo, returned in the result intent.
     */
    private String mac = null;
    /**
     * Pass flag read by mPassTask. getWifiInfo and a green MAC set it true, and it is set false
     * only when there is no WifiManager.
     */
    private boolean testOk = false;
    /**
     * Default for the MAC property read; a MAC equal to it is colored red.
     */
    private final String marshmallowMacAddress = "00:00:00:00:00:00";
    private Handler mHandler = new Handler();
    private WifiManager mWifiManager;
    /**
     * Only wires the views and registers for state and connection broadcasts; the test itself
     * starts in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_addr);
        TextView mTV = findViewById(R.id.test);
        mMainView = findViewById(R.id.testinfo);
        local_ok_button = findViewById(R.id.ok_button);
        Button error_button = findViewById(R.id.error_button);

        local_ok_button.setOnClickListener(listener);
        error_button.setOnClickListener(listener2);
        local_ok_button.setEnabled(false);
        error_button.setEnabled(false);

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WIFI_INTENT);
        filter.addAction(WIFI_CONNECTED_INTENT);
        registerReceiver(mReceiver, filter);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            destroy(1);
        }
    };

    View.OnClickListener listener2 = new View.OnClickListener() {
        public void onClick(View v) {
            destroy(-1);
        }
    };

    /**
     * Cancels the pending verdict so it cannot call destroy() again after finish. The receiver is
     * unregistered here, on every exit.
     */
    private void destroy(int result){
        mHandler.removeCallbacks(mPassTask);
        unregisterReceiver(mReceiver);
        if (!mOriginalOpened) {
            EnableWifi(false);
        }
        if(mac == null){
            mac="unknow";
        }
        Intent mIntent = new Intent();
        mIntent.putExtra("mac", mac);
        setResult(result, mIntent);
        finish();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "WifiAddress onreceived "+ intent);
            if (WIFI_INTENT.equals(intent.getAction()) || WIFI_CONNECTED_INTENT.equals(intent.getAction())) {
                if(WIFI_INTENT.equals(intent.getAction())){
                    // A missing state extra defaults to disabling, which falls through to no
                    // action.
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_DISABLING);
                    switch (state) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            showWifiAddress();
                            break;
                        case WifiManager.WIFI_STATE_UNKNOWN:
                        case WifiManager.WIFI_STATE_DISABLING:
                        case WifiManager.WIFI_STATE_DISABLED:
                        case WifiManager.WIFI_STATE_ENABLING:
                        default:
                            break;
                    }
                }
                if(WIFI_CONNECTED_INTENT.equals(intent.getAction())){
                    // Only a CONNECTED network info redraws the details; other states and a
                    // missing extra do nothing.
                    Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    NetworkInfo networkInfo = null;
                    if (parcelable != null) {
                        networkInfo = (NetworkInfo) parcelable;
                        NetworkInfo.State state = networkInfo.getState();
                        if(state == NetworkInfo.State.CONNECTED){
                            showWifiAddress();
                        }
                    }
                }
            }
        }
    };

    /**
     * With no manager, marks the test failed instead of toggling Wi-Fi.
     */
    private void EnableWifi(boolean enable) {
        if (mWifiManager == null){
            testOk = false;
            return;
        }
        if(enable){
            mWifiManager.setWifiEnabled(true);
        }else{
            mWifiManager.setWifiEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, re-reading the start state and posting another verdict; Wi-Fi
        // that this test turned on does not count as on at the start. If Wi-Fi is already on,
        // details are shown now and judged after 2 s. Otherwise they arrive by broadcast and the
        // verdict waits 5 s for the enable to complete.
        if (mWifiManager.isWifiEnabled()) {
            mOriginalOpened = !mEnabledByTest;
            showWifiAddress();
            mHandler.postDelayed(mPassTask, 2000);
        } else {
            mOriginalOpened = false;
            mEnabledByTest = true;
            mMainView.setText(R.string.WIFI_enable_wifi);
            EnableWifi(true);
            mHandler.postDelayed(mPassTask, 5000);
        }
    }

    /**
     * Verdict after the delay set in onResume: 1 if details were drawn at least once, -1
     * otherwise.
     */
    private Runnable mPassTask = new Runnable() {
        public void run() {
            if(testOk){
                destroy(1);
            }else{
                destroy(-1);
            }
        }
    };

    Button local_ok_button;

    @Override
    public void onBackPressed() {
        // Back ends through destroy() too, with the RESULT_CANCELED that finish() alone gives.
        destroy(RESULT_CANCELED);
    }

    /**
     * Swallows the listed keys. Menu on release logs and ends with result 2, and other keys, back
     * included, get default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            case KeyEvent.KEYCODE_MENU:
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "destroy 2");
                    destroy(2);
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    private void showWifiAddress() {
        String result = getWifiInfo();
        mMainView.setText(getColored(result));
    }

    /**
     * Returns red when the MAC equals the fallback value and green otherwise, and green also sets
     * testOk. The randomization query feeds only the log.
     */
    private int getMacAddressTextColor() {
        String mac = getWifiMac();
        boolean isConnectedMacRandomizationSupported = mWifiManager.isConnectedMacRandomizationSupported();
        Log.d(TAG,"getMacAddressTextColor mac="+mac + "RANDOMIZATION_NONE >> 0 isConnectedMacRandomizationSupported:" +isConnectedMacRandomizationSupported);
        if (marshmallowMacAddress.equals(mac)) {
            return Color.RED;
        } else {
            testOk = true;
            return Color.GREEN;
        }
    }

    private SpannableStringBuilder getColored(String message) {
        SpannableStringBuilder colorMessage = null;
        if (message != null && message.length() != 0) {
            colorMessage = new SpannableStringBuilder(message);
            // The SSID line comes first in getWifiInfo's text, so this finds it rather than the
            // "SSID:" inside "BSSID:".
            int ssidSeg = message.indexOf("SSID:") + 5;
            int ipSeg = message.indexOf("IP:") + 3;
            int macSeg = message.indexOf("MAC:") + 4;
            int linkSegEnd = message.indexOf("\n");
            int bssidSeg = message.indexOf("BSSID:") - 1;
            int rssiSeg = message.indexOf("RSSI:") - 1;
            if ((ssidSeg >= 0) && (linkSegEnd >= 0) && (ssidSeg < linkSegEnd)) {
                colorMessage.setSpan(new BackgroundColorSpan(Color.GREEN), ssidSeg, linkSegEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                if ((ipSeg >= 0) && (bssidSeg >= 0) && (ipSeg < bssidSeg)) {
                    colorMessage.setSpan(new BackgroundColorSpan(Color.GREEN), ipSeg, bssidSeg, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    if ((macSeg >= 0) && (rssiSeg >= 0) && (macSeg < rssiSeg)) {
                        colorMessage.setSpan(new BackgroundColorSpan(getMacAddressTextColor()), macSeg, rssiSeg, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
        } else {
            colorMessage = new SpannableStringBuilder("");
        }
        return colorMessage;
    }

    /**
     * Reads the lowest byte first: 0x0100A8C0 gives 192.168.0.1. Since >> binds tighter than &,
     * the last term is (i >> 24) & 0xFF, and the mask strips the sign bits that >> copies in.
     */
    public String intToIp(int i) {

        return (i & 0xFF)+ "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                ( i >> 24 & 0xFF);
    }

    /**
     * Takes the MAC from a system property rather than from WifiInfo, passing
     * marshmallowMacAddress as the default.
     */
    private String getWifiMac() {
        return SystemProperties.get("ro.ril.oem.wifimac",
                marshmallowMacAddress);
    }

    /**
     * Builds one labelled line per field, each ending in a newline, which getColored needs to find
     * where its spans end. The property is read twice, once into mac, and testOk is set whenever
     * this runs.
     */
    public String getWifiInfo() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        mac = getWifiMac();
        Log.d(TAG,"getWifiInfo Mac:" + mac);
        String result = "SSID: " + wifiInfo.getSSID() + "\n" +
                "IP: " + intToIp(wifiInfo.getIpAddress()) + "\n" +
                "BSSID: " + wifiInfo.getBSSID() + "\n" +
                "MAC: " + getWifiMac() + "\n" +
                "RSSI: " + wifiInfo.getRssi() + "\n" +
                "Speed: " + wifiInfo.getLinkSpeed() + "\n";
        testOk = true;
        return result;
    }
}
