/*
 * Shows whether a mounted SD card is present, with its total and free space, and returns a pass or
 * fail result code to the caller. Storage volume callbacks (registered in onCreate and onResume,
 * removed in onPause) and every onResume lead to refresh. refresh gathers SD sizes by reflection
 * and then calls display, which rebuilds the text, toggles the pass button and schedules
 * timeout_exit. mIsSd, mSdTotalBytes and mSdFreeBytes are written by refresh and the callback,
 * display derives mResult from them, and timeout_exit or the buttons turn mResult into a result
 * code through destroy.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

public class CitTCard extends Activity {

    private final String TAG = "TCard";

    private TextView TV;
    private TextView mMainView;
    StringBuilder sb = new StringBuilder();
    Button local_ok_button;

    private long mTotalSize = 0;
    private long mAvailSize = 0;
    private boolean mResult = false;
    private long mSdUsedBytes = 0;
    private long mSdTotalBytes = 0;
    private long mSdFreeBytes = 0;
    private long mUsbUsedBytes = 0;
    private long mUsbTotalBytes = 0;
    private long mUsbFreeBytes = 0;

    private boolean mIsSd = false;
    private boolean mIsUsb = false;

    private Handler timeout_handler = new Handler();

    /**
     * Runs 200 ms after a display call and finishes with 1 when the last display passed, else -1.
     * Nothing removes it once posted, so the activity finishes about 200 ms after the first
     * display unless something else finishes it earlier.
     */
    private Runnable timeout_exit = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run--20seconds exit,return fail");
            if(!mResult){
                destroy(-1);
            } else {
                destroy(1);
            }
        }
    };

    private DiskInfo disk;
    private StorageManager mStorageManager;
    /**
     * Delivered on the main executor for a state change on any volume. mIsSd is first set from
     * that one volume's state, then all volumes are re-read. refresh only ever sets mIsSd to true,
     * so the value chosen here stands unless an SD volume is found.
     */
    private final StorageManager.StorageVolumeCallback mStorageListener = new StorageManager.StorageVolumeCallback() {
        @Override
        public void onStateChanged(StorageVolume volume) {
            Log.d("otg", "StorageVolumeCallback onStateChanged");
            onPublicVolumeStateChangedInternal(volume);
            refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cit_tcard);
        mStorageManager = getSystemService(StorageManager.class);
        mStorageManager.registerStorageVolumeCallback(getMainExecutor(), mStorageListener);
        TV = findViewById(R.id.testinfo);
        mMainView = findViewById(R.id.testinfo);
        TV.setText(getString(R.string.SDCard));
        TV.setTextColor(Color.RED);
        local_ok_button = this.findViewById(R.id.ok_button);
        Button err_button = this.findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        // The pass button stays disabled until display finds an SD card. The error button is never
        // enabled in this class, so -1 comes only from timeout_exit.
        local_ok_button.setEnabled(false);
        err_button.setEnabled(false);
        err_button.setOnClickListener(listener2);
    }

    /**
     * Mounted and read-only mounted both count as present. Every other state clears the flag,
     * whichever disk the volume belongs to.
     */
    private void onPublicVolumeStateChangedInternal(StorageVolume sv) {
        Log.d(TAG, "Notifying about public volume: " + sv.toString());
        Log.d(TAG, "Notifying about public getState: " + sv.getState());
        switch (sv.getState()) {
            case Environment.MEDIA_MOUNTED:
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                mIsSd = true;
                break;
            default:
                mIsSd = false;
                break;
        }
    }

    private void refresh() {
        try {
            // getVolumes and getDisk are reached by reflection. Any failure lands in the catch,
            // leaving earlier sizes and mIsSd unchanged, and display still runs afterwards.
            Method getVolumes = mStorageManager.getClass().getDeclaredMethod("getVolumes");
            @SuppressWarnings("unchecked")
            List<VolumeInfo> volumes = (List<VolumeInfo>) getVolumes.invoke(mStorageManager);
            Collections.sort(volumes, VolumeInfo.getDescriptionComparator());
            long privateUsed = 0;
            long privateTotal = 0;
            long privateFree = 0;
            for (VolumeInfo vol : volumes) {
                if (vol.getType() == VolumeInfo.TYPE_PUBLIC) {
                    Log.d(TAG, "refresh vol=" + vol + ", isMountedReadable=" + vol.isMountedReadable());
                    // Only public volumes that are mounted and readable and whose disk reports
                    // isSd contribute; all other volumes are skipped.
                    if (vol.isMountedReadable()) {
                        Method getDisk = vol.getClass().getDeclaredMethod("getDisk");
                        disk = (DiskInfo) getDisk.invoke(vol);
                        if (disk != null) {
                            Log.d(TAG, "isSd=" + disk.isSd());

                            if (disk.isSd()) {
                                final File path = vol.getPath();
                                Log.d(TAG, "refresh path=" + path + " ,disk=" + disk + " ,path=" + vol.path);
                                // Sizes accumulate over every matching SD volume. With two mounted
                                // SD volumes of 8 GB and 4 GB, mSdTotalBytes ends at 12 GB. Free
                                // space is stored as total minus used.
                                privateUsed = privateUsed + (path.getTotalSpace() - path.getFreeSpace());
                                privateTotal += path.getTotalSpace();
                                privateFree += path.getFreeSpace();
                                Log.d(TAG, "refresh privateUsedBytes=" + privateUsed + " ,privateTotalBytes=" + privateTotal + " ,privateFreeBytes=" + privateFree);
                                mSdTotalBytes = privateTotal;
                                mSdFreeBytes = privateTotal - privateUsed;
                                Log.d(TAG, "refresh mSdTotalBytes=" + mSdTotalBytes + " ,mSdFreeBytes=" + mSdFreeBytes);
                                mIsSd = true;

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        display();
        Log.d(TAG, "refresh end");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Registered again here because onPause unregisters. The immediate refresh picks up
        // changes made while paused.
        mStorageManager.registerStorageVolumeCallback(getMainExecutor(), mStorageListener);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        mStorageManager.unregisterStorageVolumeCallback(mStorageListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Codes passed here: 1 from the pass button or a passing timeout, -1 from the error button or
     * a failing timeout, and 2 from Home key-up. The empty Intent carries no extras.
     */
    private void destroy(int pResult) {
        Intent intent = new Intent();
        this.setResult(pResult, intent);
        finish();
    }

    /**
     * Divides by 1024 up to three times and stops at GB. result keeps the fraction, while pSize
     * keeps the integer part that decides whether to scale again. Example: 1,610,612,736 bytes
     * gives 1,572,864 KB, then 1536 MB, then 1.5 GB, returned as {"1.5", "GB"}. 2 TiB stays in GB
     * as {"2,048", "GB"} in an English locale.
     */
    String[] filesize(long pSize) {
        double result = 0.0;
        String unit = "";
        String strResult[] = new String[2];

        if (pSize >= 1024) {
            result = pSize / 1024.0;
            unit = "KB";
            pSize = pSize / 1024;
            if (pSize >= 1024) {
                result = result / 1024.0;
                unit = "MB";
                pSize = pSize / 1024;
                if (pSize >= 1024) {
                    result = result / 1024.0;
                    unit = "GB";
                    pSize = pSize / 1024;
                }
            }
        }
        DecimalFormat dec = new DecimalFormat();
        dec.setGroupingSize(3);
        strResult[0] = dec.format(result);
        strResult[1] = unit;

        return strResult;
    }

    /**
     * Rebuilds the whole message on each call and sets mResult from mIsSd alone; the sizes shown
     * are whatever refresh stored last.
     */
    private void display() {
        sb.delete(0, sb.length());
        Log.d(TAG, "display mIsSd=" + mIsSd);
        if (!mIsSd) {
            sb.append(getString(R.string.SD_SDCard_unmounted) + "\n");
            mResult = false;
        } else {
            sb.append(getString(R.string.SD_SDCard_mounted) + "\n");
            String totalSize[] = filesize(mSdTotalBytes);
            String availSize[] = filesize(mSdFreeBytes);
            sb.append(getString(R.string.SD_SDCard_total_size) + ":\t" + totalSize[0] + totalSize[1] + "\n");
            sb.append(getString(R.string.SD_SDCard_available_szie) + ":\t" + availSize[0] + availSize[1] + "\n");
            mResult = true;
        }

        sb.append("\n");
        if(mResult) {
            sb.append("PASS\n");
            local_ok_button.setEnabled(true);
        } else {
            sb.append("FAIL\n");
            local_ok_button.setEnabled(false);
        }

        // Each call posts another timeout_exit without removing earlier ones. The first one to run
        // finishes the activity using the mResult current at that moment.
        timeout_handler.postDelayed(timeout_exit,200);

        mMainView.setText(sb);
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
     * The listed keys are consumed (true is returned without passing them on), so Back and the
     * others cannot leave the test. Home acts only on key-up, with result 2. Any other key goes to
     * the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();

        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                break;
            case KeyEvent.KEYCODE_SEARCH:
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
                break;
            case KeyEvent.KEYCODE_FOCUS:
                break;
            case KeyEvent.KEYCODE_CALL:
                break;
            case KeyEvent.KEYCODE_ENDCALL:
                break;
            case KeyEvent.KEYCODE_ENTER:
                break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_HOME:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "destroy 2");
                    destroy(2);
                }
                break;
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        return true;
    }
}
