/*
 * Runs a timed Wi-Fi check as an activity that returns a result code. It turns Wi-Fi on if needed,
 * waits for it to come up and starts a scan, and it passes if a scan broadcast brings back any
 * access point. A single Runnable, task, is reposted on one Handler and acts as a state machine
 * keyed by mFlag: 1 reads the state, 2 polls once a second, 3 starts the scan, 4 reports the scan
 * timeout and 0 ends with failure. WifiReceiver can end the run early with a pass. Every exit goes
 * through destroy(), which cancels the task, unregisters the receiver and turns Wi-Fi back off if
 * it was off at the start.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class Wifi extends Activity {
    private final String TAG = "Midtest-Wifi";
    private WifiManager mWifiManager = null;
    private final int RETRY = 3;
    private TextView mTV ;
    private TextView mMainView;
    private boolean mWifiEnabled = false;
    WifiReceiver mReceiverWifi = null;
    /**
     * Counts step-2 polls. It is static, so it outlives the activity, and onCreate resets it
     * before the first post.
     */
    static int mCount ;
    /**
     * True when Wi-Fi was already on in onCreate; destroy() turns Wi-Fi off only when this is
     * false.
     */
    private boolean mOriginalOpened;
    /**
     * Accumulates the progress log shown in mMainView. Steps append to it, while the error paths
     * that set the view text directly bypass it.
     */
    StringBuilder mSb = new StringBuilder();
    /**
     * Upper bound on step-2 polls, which run one per second.
     */
    private final int WAIT_TIMEOUT_S = 30;
    /**
     * Selects the step that the next run of task performs; -1 matches no case, so a run before
     * onCreate sets it does nothing.
     */
    private int mFlag = -1;
    private String strEnableWifi = "";
    private String strScanningWifi = "";
    private String strSuccess = "";
    private String strFaild = "";
    private String cannotgetwifiservice = "";
    private String cannotgetwifistate = "";
    private String wifistateunknown = "";
    private boolean mTestResult = false;
    private Handler mHandler = new Handler();
    private Button local_ok_button;
    List<ScanResult> mWifiList;
    /**
     * Each step sets mFlag before reposting itself, so that assignment decides which step runs
     * next; delays are in milliseconds.
     */
    private Runnable task = new Runnable() {
        public void run() {
            Log.e(TAG, "run");
            switch (mFlag) {
                case 0: // finish
                    // Step 0 always reports -1, so every path that lands here counts as a failure.
                    destroy(-1);
                    break;

                case 1: { // start
                    Log.e(TAG, "enable wifi");
                    int wifiState;
                    // If reading the state throws, the run goes to step 0 after 2 s, and the error
                    // text stays on screen during that wait.
                    try {
                        wifiState = mWifiManager.getWifiState();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        mMainView.setText(strFaild+":"+cannotgetwifistate);
                        mFlag = 0;
                        mHandler.postDelayed(task, 2000);
                        break;
                    }
                    Log.w(TAG, "getWifiState wifiState=" + wifiState);
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_DISABLED:
                        case WifiManager.WIFI_STATE_ENABLING:{
                            Log.d(TAG, "Turning wifi on...");
                            // ENABLING shares this case; only DISABLED issues the enable call,
                            // and both move on to step 2.
                            if(wifiState==WifiManager.WIFI_STATE_DISABLED){
                                try{
                                    mWifiManager.setWifiEnabled(true);
                                }catch(Exception e){
                                    Log.e(TAG, e.toString());
                                    mMainView.setText(strEnableWifi + " ... " + strFaild + "\n");
                                    mFlag = 0;
                                    mHandler.postDelayed(task, 2000);
                                    // This break leaves only the inner switch and skips the mFlag
                                    // = 2 below, so a failed enable call goes to step 0 instead of
                                    // polling.
                                    break;
                                 }
                             }
                            mFlag = 2;
                            mHandler.postDelayed(task, 1000);
                        }
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            // Saves the MAC again, as onCreate did, but only on this already-on
                            // path.
                            saveMacAddress();
                            Log.d(TAG, "WIFI is already enabled");
                            mWifiEnabled = true;
                            mFlag = 3;
                            mHandler.postDelayed(task, 200);
                            break;
                        // Other states, such as disabling or unknown, go to polling in step 2
                        // without issuing an enable call.
                        default:
                            Log.d(TAG, "WIFI Service is unreachable");
                            mFlag = 2;
                            mHandler.postDelayed(task, 1000);
                            break;
                    }
                }
                    break;
                case 2: // enable wifi
                    // mCount is incremented before the check, so the first poll shows 29 left and
                    // the thirtieth call fails, giving about 29 one-second polls.
                    mCount++;
                    if (mCount < WAIT_TIMEOUT_S) {// 30s timeout
                        int wifiState;
                        try{
                            wifiState = mWifiManager.getWifiState();
                        }catch(Exception e){
                            Log.e(TAG, e.toString());
                            mMainView.setText(strFaild+":"+cannotgetwifistate);
                            mFlag = 0;
                            mHandler.postDelayed(task, 2000);
                            break;
                        }
                        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            Log.w(TAG, "Turning wifi on Success.");
                            mWifiEnabled = true;
                            mFlag = 3;
                            mHandler.postDelayed(task, 200);
                        } else {
                            Log.w(TAG, "Turning wifi on failed.");
                            mMainView.setText(strEnableWifi + " ... " + (WAIT_TIMEOUT_S - mCount));
                            mFlag = 2;
                            mHandler.postDelayed(task, 1000);
                        }
                    } else {
                        mSb.append(strFaild + "\n");
                        mMainView.setText(mSb);
                        mFlag = 0;
                        mHandler.postDelayed(task, 2000);
                    }
                    break;

                case 3: // scan wifi

                    if (mWifiEnabled) {
                        mSb.append(strSuccess + "\n\n");
                        mSb.append(strScanningWifi + " ... " + "\n");
                        mMainView.setText(mSb);
                        // Scan results come back through WifiReceiver, not through this call.
                        mWifiManager.startScan();

                        mFlag = 4;
                        // No scan broadcast arrives when no AP can be found,
                        // so time the scan out instead of waiting forever.
                        mHandler.postDelayed(task, 30000);
                    } else {
                        mSb.append(strFaild + "\n");
                        mMainView.setText(mSb);
                        mFlag = 0;
                        mHandler.postDelayed(task, 1000);
                    }
                    break;
                case 4: // time out
                    // Reached only if no receiver pass cancelled the 30 s post from step 3.
                    mSb.append(getString(R.string.WIFI_scan_timeout) + "\n\n");
                    mMainView.setText(mSb);
                    mFlag = 0;
                    mHandler.postDelayed(task, 1000);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Sets up the views and result strings and registers the scan receiver before the task is
     * first posted. It then starts the state machine at step 1 after 200 ms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");

        setContentView(R.layout.wifi_test);

        mTV = findViewById(R.id.test);
        mMainView = findViewById(R.id.testinfo);
        mMainView.setMovementMethod(ScrollingMovementMethod.getInstance());
        mFlag = -1;
        mCount = 0;

        local_ok_button = findViewById(R.id.ok_button);
        local_ok_button.setEnabled(false);
        Button local_error_button = findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);

        local_error_button.setEnabled(false);
        // Both buttons start disabled, so the run is ended by the state machine, the receiver or a
        // key.
        local_ok_button.setEnabled(false);


        strEnableWifi = getString(R.string.WIFI_enable_wifi);
        strScanningWifi = getString(R.string.WIFI_scanning_wifi);
        strSuccess = getString(R.string.Success);
        strFaild = getString(R.string.Fail);
        cannotgetwifiservice = getString(R.string.cannotgetwifiservice);
        cannotgetwifistate = getString(R.string.cannotgetwifistate);
        wifistateunknown = getString(R.string.wifistateunknown);

        mReceiverWifi = new WifiReceiver();
        // Because registration happens here, a scan-results broadcast can reach WifiReceiver
        // before step 3 starts a scan.
        registerReceiver(mReceiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        try {
            mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Records whether Wi-Fi was on before this test touched it, for destroy().
            if (mWifiManager.isWifiEnabled()) {
                mOriginalOpened = true;
            }
            saveMacAddress();
            mSb.append(strEnableWifi + " ... ");
            mMainView.setText(mSb);
            mFlag = 1;
            mHandler.postDelayed(task, 200);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            mMainView.setText(strFaild+":"+cannotgetwifiservice);
            mFlag = 0;
            mHandler.postDelayed(task, 2000);
        }
    }
    /**
     * Stores the current connection's MAC string under the key "address" in the "MAC_addr"
     * preferences. commit() writes synchronously, and its boolean result is ignored.
     */
    public void saveMacAddress(){
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String macAdress = wifiInfo.getMacAddress();
        Log.v(TAG,"jdoe::SaveMacAdrres=="+macAdress);
        SharedPreferences sp;
        SharedPreferences.Editor editor;
        sp = getSharedPreferences("MAC_addr",MODE_APPEND);
        editor = sp.edit();
        editor.putString("address", macAdress);
        editor.commit();
    }

    View.OnClickListener listener = new View.OnClickListener() {      //ok_button
        public void onClick(View v) {
            destroy(1);
        }
    };

    View.OnClickListener listener2 = new View.OnClickListener() {     //error_button
        public void onClick(View v) {
            destroy(-1);
        }
    };
    /**
     * Shared exit that removes pending runs of task so no step fires after finish. It unregisters
     * the receiver at most once, because the null check skips it on a second call, and turns Wi-Fi
     * off if it was off at start. Codes used: 1 for pass, -1 for fail, 2 for menu and
     * RESULT_CANCELED for back.
     */
    private void destroy(int code) {

        mHandler.removeCallbacks(task);
        if (mReceiverWifi != null) {
            unregisterReceiver(mReceiverWifi);
            mReceiverWifi = null;
        }

        if (!mOriginalOpened) {
            mWifiManager.setWifiEnabled(false);
        }

        Intent mIntent = new Intent();
        setResult(code, mIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back ends through destroy() too, with the RESULT_CANCELED that finish() alone gives.
        destroy(RESULT_CANCELED);
    }

    /**
     * Consumes the listed hardware keys so they have no effect during the test. Menu ends the test
     * with result 2 on release, and its press is consumed too, so destroy() runs once per press.
     * Other keys, back included, get default handling.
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
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    destroy(2);
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on any scan-results broadcast, and takes the manager's latest results whatever
            // started the scan.
            mWifiList = mWifiManager.getScanResults();
            // At least one scan result counts as a pass. The short delay lets the status text show
            // before finishing. Only then is the step-4 scan timeout cancelled, so an empty scan
            // still fails when it runs out.
            if (mWifiList != null && mWifiList.size() >= 1) {
                mHandler.removeCallbacks(task);
                mMainView.setText(mSb);
                mHandler.postDelayed(mPassTask, 200);
            } else {
                mMainView.setText(getString(R.string.WIFI_scan_no_hotspot));
            }

        }
    }
    private Runnable mPassTask = new Runnable() {
        public void run() {
            destroy(1);
        }
    };

    private Handler timeout_handler = new Handler();
    private Runnable timeout_exit = new Runnable() {
        public void run() {
            timeout_handler.removeCallbacks(timeout_exit);
            Log.d(TAG, "run--now switch to judge page");
            if (mTestResult) {
                destroy(1);
            }
        }
    };
}
