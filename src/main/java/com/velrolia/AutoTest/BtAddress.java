/*
 * Reads the Bluetooth adapter's name and address, turning the adapter on first if needed, shows
 * them, and returns the address in the "btmac" extra. The state-change receiver is registered in
 * onCreate. onResume either reads the address at once or enables the adapter and waits for
 * STATE_ON in the receiver. showBluetoothAddress marks success and posts mPassTask, which ends
 * with 1 after 200 ms. Each exit in the class goes through destroy, which drops that task,
 * unregisters, and switches Bluetooth off.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BtAddress extends Activity {
    private final String TAG = "BtAddress";
    private TextView mMainView;
    private boolean mResult = false;
    private BluetoothAdapter mAdapter;
    private boolean mOriginalOpened = false;
    Button local_ok_button;
    /**
     * Null until the address is read; destroy reports "unknow" in that case.
     */
    private String btMac=null;
    /**
     * Set only when the address has been shown; mPassTask turns it into result 1 or -1.
     */
    private boolean testOk=false;
    
    /**
     * Unregisters the receiver added in onCreate, so this must run only once; a second unregister
     * throws IllegalArgumentException. Pending verdicts are dropped first, so none runs it again.
     * Bluetooth is switched off on every exit, whatever its state on entry.
     */
    private void destroy(int status) {
        mHandler.removeCallbacks(mPassTask);
        unregisterReceiver(mReceiver);
        EnableBluetooth(false);
        // The address was never read, for example without an adapter or on leaving before
        // STATE_ON.
        if(btMac == null){
        	btMac = "unknow";
        }
        Intent intent = new Intent();
        intent.putExtra("btmac", btMac);
        setResult(status,intent);
        finish();
    }
    private Handler mHandler = new Handler();
    /**
     * Posted by showBluetoothAddress; gives the verdict from testOk when it runs.
     */
    private Runnable mPassTask = new Runnable() {
        @Override
        public void run() {
            if (testOk) {
                destroy(1);
            } else {
                destroy(-1);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_addr);

        TextView warn = findViewById(R.id.test);
        mMainView = findViewById(R.id.testinfo);
        TextView title = findViewById(R.id.title);

        local_ok_button = findViewById(R.id.ok_button);
        Button local_error_button = findViewById(R.id.error_button);

        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        // The buttons stay disabled in this class, so the result comes from mPassTask, Back, Menu,
        // or a missing adapter.
        local_error_button.setEnabled(false);
        local_ok_button.setEnabled(false);
        title.setText(R.string.bt_addr_test);

        IntentFilter filters = new IntentFilter();
        filters.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Registered once here, matching the single unregister in destroy.
        registerReceiver(mReceiver, filters);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. If the adapter is already on, the address is read at once.
        // Otherwise it is enabled and read when STATE_ON arrives. Without an adapter it fails.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            // With no adapter, destroy still works because EnableBluetooth returns early on a null
            // adapter.
            destroy(-1);
        } else if (mAdapter.isEnabled()) {
            mOriginalOpened = true;
            showBluetoothAddress();
        } else {
            mOriginalOpened = false;
            mMainView.setText(R.string.BT_Enableing);
            EnableBluetooth(true);
        }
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
    public void onBackPressed() {
        // Back ends through destroy() too, with the RESULT_CANCELED that finish() alone gives.
        destroy(RESULT_CANCELED);
    }

    /**
     * Disable some Key
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // Menu ends with 2 on key-up only; the down event is consumed as well.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "destroy 2");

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

    /**
     * Only STATE_ON is acted on; the adapter is fetched again and the address shown, and all other
     * states are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BtAddress onreceived " + intent);

            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                    mAdapter = BluetoothAdapter.getDefaultAdapter();
                    showBluetoothAddress();
                }
            }
        }
    };

    private void showBluetoothAddress() {
        // The address is kept for the result extra and also shown with the adapter name.
        btMac = mAdapter.getAddress();
        String name = mAdapter.getName();
        String address = mAdapter.getAddress();
        mMainView.setText("Name: " + name + "\nAddress: " + address);
        testOk = true;
        // The 200 ms delay lets the name and address appear before the activity finishes.
        mHandler.postDelayed(mPassTask, 200);
    }

    /**
     * Does nothing when no adapter was found; otherwise it requests the adapter on or off.
     */
    private void EnableBluetooth(boolean enabled) {
        if (mAdapter == null) {
            return;
        } else if (enabled) {
            mAdapter.enable();
        } else {
            mAdapter.disable();
        }
    }

}
