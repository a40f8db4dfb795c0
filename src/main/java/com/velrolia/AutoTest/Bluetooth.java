/*
 * Tests Bluetooth by switching the adapter on if needed, saving its address to shared preferences,
 * scanning, and passing as soon as one device is found. onCreate fails at once without an adapter
 * and disables both buttons, so the verdict comes from the broadcast receiver. onStart registers
 * the receiver and then either enables the adapter or starts discovery. From the receiver,
 * STATE_ON saves the address and starts discovery, STATE_OFF asks for enabling again, a found
 * device is listed and ends the test with 1, and a scan that finishes with an empty list ends it
 * with -1. onPause removes pending checks, unregisters, and cancels a running scan.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Bluetooth extends Activity {
    private TextView mStatus;

    /**
     * Size of the device list after the latest found device; read when the scan finishes.
     */
    private int mCount = 0;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private ListView newDevicesListView;
    private Button local_ok_button;

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Whether the adapter was already on when onStart ran; onPause turns Bluetooth off only if it
     * was not.
     */
    private boolean mBtStatus;
    private boolean mTestResult;
    private boolean mReceiverRegistered;

    /**
     * Result codes used here: 1 for pass, -1 for fail, 2 for Menu.
     */
    private void destroy(int status) {

        setResult(status, new Intent());
        finish();
    }

    private Handler timeout_handler = new Handler();
    private Runnable timeout_exit = new Runnable() {
        @Override
        public void run() {
            timeout_handler.removeCallbacks(checkbtstate);
            timeout_handler.removeCallbacks(timeout_exit);
            Log.d("Bluetooth", "run--now switch to judge page");
            if (mTestResult) {
                destroy(1);
            } else {
                destroy(-1);
            }
        }
    };
    /**
     * Posted after an enable request; if the adapter is still off when it runs, it only shows an
     * error text and does not end the test.
     */
    private Runnable checkbtstate = new Runnable() {
        @Override
        public void run() {
            timeout_handler.removeCallbacks(checkbtstate);
            if (!mBluetoothAdapter.isEnabled()) {
                mStatus.setText(R.string.bt_enable_error);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        timeout_handler.removeCallbacks(checkbtstate);
        timeout_handler.removeCallbacks(timeout_exit);

        // The flag keeps a second onPause from unregistering again; onStart registers anew.
        if (mReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }

        // The null check covers an adapter already dropped by an earlier onPause.
        if (mBluetoothAdapter != null) {
            // Only a scan still running is cancelled; Bluetooth goes back off only when it was off
            // at onStart.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
                if (!mBtStatus) {
                    mBluetoothAdapter.disable();
                }
                mBluetoothAdapter = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Bluetooth", "+++ ON CREATE +++");

        setContentView(R.layout.bluetooth);

        mTestResult = false;

        mStatus = findViewById(R.id.status_textview);

        // Without an adapter the activity reports -1 and returns before any view or listener is
        // set up.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.BT_not_avalible, Toast.LENGTH_LONG).show();
            setResult(-1, new Intent());
            finish();
            return;
        }

        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);
        newDevicesListView = findViewById(R.id.bt_device_listview);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);

        local_ok_button = findViewById(R.id.ok_button);
        Button local_error_button = findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        // Both buttons stay disabled, so a verdict comes only from mPassTask or the Menu key.
        local_ok_button.setEnabled(false);
        local_error_button.setEnabled(false);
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

    @Override
    public void onStart() {
        super.onStart();
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
        // onPause let go of the adapter; it is taken again here (onCreate finished if there is none).
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The state is read before any enable request, so mBtStatus records what the user had on
        // entry.
        mBtStatus = mBluetoothAdapter.isEnabled();

        if (!mBtStatus) {
            // If BT is not on, request that it be enabled.
            mBluetoothAdapter.enable();
            mStatus.setText(R.string.BT_Enableing);
            timeout_handler.removeCallbacks(checkbtstate);
            // Gives the adapter 8 seconds to report STATE_ON before the error text appears; any
            // earlier copy is removed first.
            timeout_handler.postDelayed(checkbtstate, 8 * 1000);
        } else {
            mStatus.setText(R.string.BT_Enabled);
            // The adapter is already on, so no STATE_ON broadcast is expected and the address is
            // saved and the scan started here.
            saveBtAddress();
            timeout_handler.removeCallbacks(checkbtstate);
            doDiscovery();
        }

    }

    /**
     * Writes the adapter address under the key "address" in the "Bt_addr" preferences, replacing
     * any earlier value; commit writes it synchronously and its return value is ignored.
     */
    public void saveBtAddress() {
        String addr = mBluetoothAdapter.getAddress();
        Log.v("Bluetooth", "tester::SaveBtAdrres==" + addr);

        SharedPreferences settings = getSharedPreferences("Bt_addr",
                Context.MODE_APPEND);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("address", addr);
        edit.commit();
    }

    private Handler mHandler = new Handler();
    /**
     * Reads mTestResult only when it runs, 200 ms after being posted, and ends with 1 or -1.
     */
    private Runnable mPassTask = new Runnable() {
        @Override
        public void run() {
            if (mTestResult) {
                destroy(1);
            } else {
                destroy(-1);
            }
        }
    };

    /**
     * If a scan is already running it is cancelled and no new scan is started on this call.
     */
    private void doDiscovery() {
        Log.d("Bluetooth", "doDiscovery()");

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
            return;
        }
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Menu ends the test with 2 on key-up; the listed keys are consumed, and others, Back among
     * them, get default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    destroy(2);
                }
                return true;
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // STATE_ON after an enable request takes the same steps as onStart's already-on
                // branch.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                    mStatus.setText(R.string.BT_Enabled);
                    saveBtAddress();
                    timeout_handler.removeCallbacks(checkbtstate);
                    doDiscovery();
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                    // The adapter went off, so it is asked to turn on again, with a shorter
                    // 3-second check.
                    mBluetoothAdapter.enable();
                    mStatus.setText(R.string.BT_Enableing);
                    timeout_handler.removeCallbacks(checkbtstate);// one
                                                                  // callback
                                                                  // become two
                                                                  // message.
                    timeout_handler.postDelayed(checkbtstate, 3 * 1000);

                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // A device without a name is shown as "null", because string concatenation turns a
                // null name into that text.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                saveBtAddress();
                mCount = mNewDevicesArrayAdapter.getCount();

                // The list has just grown, so the count is at least 1 and the first device found
                // ends the test with 1 about 200 ms later.
                if (mCount > 0) {
                    mTestResult = true;
                    local_ok_button.setEnabled(false);
                    timeout_handler.removeCallbacks(timeout_exit);
                    mHandler.postDelayed(mPassTask, 200);
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("Bluetooth", "Scan finished\n");

                // Only an empty list is handled; if devices were found, mPassTask is already
                // posted.
                int count = mNewDevicesArrayAdapter.getCount();
                if (count == 0) {
                    // With no devices the status turns to the fail color, shows the scan summary,
                    // and ends with -1 after 200 ms.
                    if (mCount <= 0) {
                        mTestResult = false;
                        mStatus.setTextColor(0xffff0033);
                        mStatus.setText(getString(R.string.BT_scan_over)
                                +getString(R.string.btdevicenum)
                                + mCount + "\n" + getString(R.string.testagain));
                        mHandler.postDelayed(mPassTask, 200);
                    } else {
                        mTestResult = true;
                        mStatus.setText(getString(R.string.BT_scan_over)
                                + getString(R.string.btdevicenum) + mCount);
                        timeout_handler.removeCallbacks(timeout_exit);
                        mHandler.postDelayed(mPassTask, 200);
                    }
                }

            }
        }
    };

}
