/*
 * OTG insertion test. A Handler polls every second, reading the vendor, product and version of a
 * fixed USB sysfs device; any text read counts as a device attached and enables OK. Polling needs
 * the debugfs USB list to exist, otherwise the test ends at once with -1. The test ends through
 * destroy, which stops polling. When launched with mode "test_otg", destroy broadcasts pass or
 * fail from the OK button's state, and the first completed poll ends the test with result 0.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * This is an activity used to test OTG.
 */
public class CitOtgIn extends Activity {

    protected TextView mMainView;
    protected TextView myTitle;
    boolean isMMiTest = false;
    protected Button local_ok_button;
    public static CitOtgIn instance = null;

    /**
     * Set by destroy and onDestroy; once it is true the poll loop stops posting itself again.
     */
    protected boolean mStopUpdate;
    View.OnClickListener	 listener = new View.OnClickListener () {
        public void onClick(View v) {
            destroy(1);
        }
    };

    View.OnClickListener	 listener2 = new View.OnClickListener () {
        public void onClick(View v) {
            destroy(-1);
        }
    };
    @Override
    protected void onDestroy() {
        mStopUpdate = true;
        super.onDestroy();
        finish();
    }

    /**
     * Finishes the test. In MMI mode the pass/fail state is reported by broadcast.
     */
    public void destroy(int resultCode){
        // Removes any queued poll and sets the stop flag. When destroy is called from within
        // updateOTGState, the run that called it therefore posts no further poll.
        mHandler.removeCallbacks(mOTGStateUpdater);
        mStopUpdate = true;
        Intent intent = new Intent();
        if (isMMiTest){
            intent.setAction("com.mmi.helper.response");
            intent.putExtra("type","test_otg");
            // Pass or fail is the OK button's enabled state, which is whether the last poll saw a
            // device. An unsupported device or a destroy before the first poll reports fail.
            if(local_ok_button.isEnabled()){
                intent.putExtra("value","pass");
                Util.mHash.put("otg","pass");
            } else {
                intent.putExtra("value","fail");
                Util.mHash.put("otg","fail");
            }
            sendBroadcast(intent);
        }
        // Unlike the charger base class, the result code is set in MMI mode as well.
        setResult(resultCode,intent);
        finish();
    }
    /**
     * Always ends with 1; of these classes, only CitOtgOut posts it.
     */
    protected Runnable timeout_exit = new Runnable() {
        public void run() {
            destroy(1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otg);
        instance = this;
        // A missing mode extra gives null, which does not match, so the test runs in normal mode.
        isMMiTest = "test_otg".equals(getIntent().getStringExtra("mode"));

        TextView otg_view = findViewById(R.id.test);
        mMainView = findViewById(R.id.testinfo);
        myTitle = findViewById(R.id.title);
        myTitle.setText(R.string.otg_in_test);

        mStopUpdate = false;
        // The first poll runs 10 ms later on the main thread, after onCreate has returned.
        // local_ok_button is therefore assigned by then even though it is set below.
        mHandler.postDelayed(mOTGStateUpdater, 10);

        local_ok_button = findViewById(R.id.ok_button);
        Button error_button = findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        error_button.setOnClickListener(listener2);

        local_ok_button.setEnabled(false);
        // Without the debugfs list the test ends at once. destroy also removes the poll posted
        // above, and in MMI mode reports fail because OK is still disabled.
        if(!isSupportOTGStatus()) {
            Toast.makeText(this, R.string.otg_not_supported, Toast.LENGTH_SHORT).show();
            destroy(-1);
        }
    }

    protected boolean isSupportOTGStatus() {
        // Only the file's existence is checked; its contents are not read.
        File mFileusb = new File ("/sys/kernel/debug/usb/devices");
        if (!mFileusb.exists())
            return false;
        else
            return true;
    }
    /**
     * Each reader returns "" when its file cannot be opened, so an empty result means no attribute
     * was read. Vendor "abcd", product "1234" and version "2.00" give " Vendor=abcd ProdID=1234
     * Rev=2.00".
     */
    protected String getUsbDevices() {
        String idVendor = readidVendor();
        String idProduct = readidProduct();
        String version = readversion();
        return idVendor + idProduct + version;
    }

    protected final Handler mHandler = new Handler();

    protected Runnable mOTGStateUpdater = new Runnable() {
        public void run() {
            updateOTGState();
        }
    };

    protected String readidVendor() {
        String idVendor = "";
        BufferedReader is = null;
        try {
            is = new BufferedReader(new FileReader("/sys/bus/usb/devices/1-1/idVendor"), 256);
            try {
                idVendor = is.readLine();
                // An empty line is returned as is, with no label.
                if (idVendor.length() > 0)
                    idVendor = " Vendor=" + idVendor;
            } finally {
                // The inner finally closes the reader even if reading throws, and the outer catch
                // turns open or read errors into the empty result.
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return idVendor;
    }
    protected String readidProduct() {
        BufferedReader is = null;
        String idProduct = "";
        try {
            is = new BufferedReader(new FileReader("/sys/bus/usb/devices/1-1/idProduct"), 256);
            try {
                idProduct = is.readLine();
                if (idProduct.length() > 0)
                    idProduct = " ProdID=" + idProduct;
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return idProduct;
    }
    protected String readversion() {
        BufferedReader is = null;
        String version = "";
        try {
            is = new BufferedReader(new FileReader("/sys/bus/usb/devices/1-1/version"), 256);
            try {
                version = is.readLine();
                if (version.length() > 0)
                    version = " Rev=" + version;
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return version;
    }

    protected void updateOTGState() {
        // When the debugfs list is missing, the poll returns without rescheduling, so polling
        // stops.
        if(!isSupportOTGStatus()) {
            return;
        }
        String usb = getUsbDevices();
        StringBuffer buffer = new StringBuffer();
        // Any text from the three attributes counts as a device attached. OK follows each poll, so
        // it is disabled again once the device is gone.
        if (usb.length() > 0) {
            buffer.append(getString(R.string.plug_otg_in));
            buffer.append("\n");
            buffer.append("P:" + usb);
            buffer.append("\n");
            local_ok_button.setEnabled(true);
            mMainView.setText(getString(R.string.plug_otg_in));

        }
        else {
            mMainView.setText(getString(R.string.plug_otg_out));
            buffer.append(getString(R.string.plug_otg));
            buffer.append("\n");
            local_ok_button.setEnabled(false);
        }

        // In MMI mode the first poll that gets this far ends the test with 0, broadcasting pass if
        // a device was seen. destroy has set mStopUpdate, so no further poll is posted.
        if(isMMiTest) destroy(0);
        if (!mStopUpdate) {
            mHandler.postDelayed(mOTGStateUpdater, 1000);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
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
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Menu ends the test with 2 through destroy, so MMI mode still broadcasts its
                    // result.
                    destroy(2);
                }
                return true;
            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }
}
