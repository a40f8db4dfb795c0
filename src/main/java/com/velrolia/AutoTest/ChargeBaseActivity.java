/*
 * Shared logic for the charger tests. While the activity is resumed, a battery broadcast receiver
 * tracks whether a charger is plugged and reads battery current and voltage from sysfs. It shows
 * the current once the battery reports charging or full, then passes the plug state to the
 * subclass's updateUI. initUI runs on every resume and updateUI after every battery broadcast;
 * subclasses read isCurrentOk and enable local_ok_button. The test ends through destroy, from the
 * OK (1) or error (-1) button or from a subclass. In the two MMI modes destroy broadcasts the last
 * measured value instead of setting a result.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Base activity for the charger tests.
 */
public abstract class ChargeBaseActivity extends Activity {

    /**
     * Test mode from the launching intent's "mode" extra. It is null when the extra is absent, and
     * destroy treats that like any non-MMI mode.
     */
    protected String mode;
    protected TextView mStatus;
    protected TextView Voltage;
    protected TextView Current;
    protected TextView mTextView;
    protected TextView myTitle;
    protected Button local_ok_button;
    private IntentFilter mIntentFilter;

    private final String TAG = "Midtest-charge";
    /**
     * Latest plug state from ACTION_BATTERY_CHANGED; it stays false until the first broadcast
     * arrives.
     */
    private boolean isPlugged = false;
    /**
     * Set once a broadcast reports charging or full. Subclasses check it, together with the plug
     * state, to pass the test or enable OK.
     */
    protected boolean isCurrentOk = false;
    private FileReader mChargerCurrent = null;
    /**
     * Magnitude of the raw current reading; destroy and the receiver divide it by 1000 for the mA
     * figure.
     */
    private int mChargerCurrentValue = 0;
    private final String mBatteryAverageCurrent = "/sys/class/power_supply/battery/current_now";
    private FileReader mChargerVoltage = null;
    private int mChargerVoltageValue = 0;
    private final String mChargerVoltageString = "/sys/class/power_supply/battery/voltage_now";
    private File file = null;

    /**
     * Finishes the test. In MMI mode the measured value is reported by broadcast,
     * otherwise the given result code is set.
     */
    public void destroy(int resultCode){
        // Only the two MMI modes broadcast a value, and they never call setResult. Any other mode,
        // including a null mode, returns resultCode to the caller.
        Intent intentReturn= new Intent();
        if("battery_current".equals(mode)){
            intentReturn.setAction("com.mmi.helper.response");
            intentReturn.putExtra("type","battery_current");
            // Integer division truncates: a stored reading of 1234567 reports "1234" and "1234mA".
            String value = String.valueOf(mChargerCurrentValue / 1000);
            intentReturn.putExtra("value",value + "mA");
            Util.mHash.put("current",value);
            sendBroadcast(intentReturn);
        } else if ("battery_voltage".equals(mode)) {
            intentReturn.setAction("com.mmi.helper.response");
            intentReturn.putExtra("type","battery_voltage");
            String value = String.valueOf(mChargerVoltageValue / 1000);
            intentReturn.putExtra("value",value + "mV");
            Util.mHash.put("voltage",value);
            sendBroadcast(intentReturn);
        } else {
            setResult(resultCode, intentReturn);
        }
        finish();
    }

    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // The "plugged" extra is 0 on battery and a positive charger type otherwise, so
                // any positive value counts as plugged.
                int plugType = intent.getIntExtra("plugged", 0);

                if (plugType > 0) // charger connected
                {
                    isPlugged = true;
                } else {
                    isPlugged = false;
                }
                try {
                    file = new File(mBatteryAverageCurrent);
                    mChargerCurrent = new FileReader(file);
                    // The buffer is sized from the length the file system reports, and the last
                    // character read is dropped before parsing. A file holding "1234567" plus a
                    // newline gives n = 8 and parses "1234567". Fewer than two characters leave
                    // the previous value in place.
                    char[] buffer = new char[(int) file.length()];
                    int n;
                    n = mChargerCurrent.read(buffer);
                    if (n > 1) {
                        mChargerCurrentValue = Integer.parseInt(new String(buffer, 0, n - 1));
                        if (mChargerCurrentValue < 0) {
                            // A negative reading is stored as its magnitude, e.g. -500000 becomes
                            // 500000.
                            mChargerCurrentValue *= -1;
                        }
                    }
                    Log.d("chargedebug", "n="+n+"       mChargerCurrentValue="+mChargerCurrentValue);
                    // Voltage is read only if the current read succeeded; an exception from either
                    // read keeps the earlier values.
                    file = new File(mChargerVoltageString);
                    mChargerVoltage  = new FileReader(file);
                    buffer = new char[(int)file.length()];
                    n = mChargerVoltage.read(buffer);
                    if (n > 1){
                        mChargerVoltageValue = Integer.parseInt(new String(buffer, 0, n - 1));
                    }
                } catch (IOException ex) {
                    Log.i(TAG, "ex: "+ ex);
                } catch (NumberFormatException ex) {
                    Log.i(TAG, "ex: "+ ex);
                } finally {
                    // Both readers are closed whether or not the reads succeeded, and a failure to
                    // close is ignored.
                    if (mChargerCurrent != null) {
                        try {
                            mChargerCurrent.close();
                        } catch (IOException ex) {
                            // ignore
                        }
                    }
                    if (mChargerVoltage != null) {
                        try {
                            mChargerVoltage.close();
                        } catch (IOException ex) {
                            // ignore
                        }
                    }
                }
                int chargerCurrent;
                // Unplugged always shows 0 mA even if a current was read. Plugged converts the raw
                // reading, e.g. 850000 gives 850.
                if (isPlugged)
                    chargerCurrent = mChargerCurrentValue / 1000;
                else
                    chargerCurrent = 0;
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                Log.i(TAG, "ACTION_BATTERY_CHANGED " + intent + " plugType:" + plugType
                        + " status:" + status + " charger_current:" + chargerCurrent);
                // The current line is updated only for these two statuses. While discharging it
                // keeps its previous text and isCurrentOk is not set.
                if ((status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                    (status == BatteryManager.BATTERY_STATUS_FULL)) {
                    isCurrentOk = true;
                    Current.setTextColor(Color.BLACK);
                    Current.setText(getString(R.string.charge_current) + chargerCurrent + "mA");
                }
                // Runs after the readings and isCurrentOk are updated, so subclasses see this
                // broadcast's values.
                updateUI(isPlugged);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_test);
        TextView tv;

        if (getIntent() != null) {
            mode = getIntent().getStringExtra("mode");
        }

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        local_ok_button = findViewById(R.id.ok_button);
        Button error_button = findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        error_button.setOnClickListener(listener2);

        tv = findViewById(R.id.testagain);
        tv.setText(getString(R.string.testagainaftertestover));

        mTextView = findViewById(R.id.status);
        Voltage = findViewById(R.id.Voltage);
        Current = findViewById(R.id.Current);
        myTitle = findViewById(R.id.title);
        // Both buttons start disabled. Only local_ok_button is kept in a field, and nothing in
        // these classes re-enables the error button.
        local_ok_button.setEnabled(false);
        error_button.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mStatus = findViewById(R.id.status);
        // Registration here pairs with unregisterReceiver in onPause. The battery broadcast is
        // sticky, so the current state arrives soon after registering, but on the main thread
        // after initUI. initUI therefore sees the plug state from before this resume (false on the
        // first).
        registerReceiver(mIntentReceiver, mIntentFilter);
        initUI(isPlugged);
    }

    /**
     * OK ends with result 1 and the error button with -1. In the MMI modes destroy broadcasts
     * instead, so these codes are not set.
     */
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

    public abstract void initUI(boolean plugged);
    public abstract void updateUI(boolean plugged);

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mIntentReceiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // The listed hardware keys are consumed, so the framework's default handling of them does
        // not run.
        switch(keyCode) {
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
                // Menu ends the test with result 2 on key release. It calls finish directly, so no
                // MMI broadcast is sent; the key press is consumed as well.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    setResult(2, new Intent());
                    finish();
                }
                return true;
            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }
}
