/*
 * Checks persist storage for abnormal-reboot record files each time the activity resumes, copies
 * the relevant ones to SD storage, and finishes with a result code. checkFileCount picks a path by
 * how many listed names contain "abnormal_reboot": one file is copied alone, two are copied as a
 * pair in list order, and more go through getTimeByName, which picks the two newest by the
 * timestamp in their names. Each readAndWriteFile call ends in destroy with 1 on success or -1 on
 * an exception. An empty, null or reboot-free listing gives 0.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class DiagStability extends Activity {
    private final String TAG = "DiagStability";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diag_stability);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the check here rather than in onCreate means it runs again on every resume.
        checkFileCount();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean shouldFilter = false;

        switch (key) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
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
                shouldFilter = true;
                break;
        }

        // Listed keys are reported as handled and never reach the default dispatch; all other keys
        // pass through unchanged.
        return shouldFilter ? true : super.dispatchKeyEvent(event);
    }


    private void checkFileCount() {
        // Stays null if the listing throws, which leads to the null branch below and result 0.
        ArrayList<String> fileNameList = null;
        try {
            fileNameList = MiSysUtils.getFileListFromPersist();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> rebootFileNameList = new ArrayList<>();
        if (fileNameList != null) {
            Log.d(TAG, "checkFileCount:  fileNameList  " + fileNameList.toString());
            if (fileNameList.size() == 0) {
                Log.d(TAG, "checkFileCount: no reboot recorder");
                destroy(0);
            } else {
                for (int i = 0; i < fileNameList.size(); i++) {
                    // Matching is by substring, so a name containing "abnormal_reboot" anywhere
                    // counts.
                    if (fileNameList.get(i).contains("abnormal_reboot")) {
                        rebootFileNameList.add(fileNameList.get(i));
                    }
                }

                if (rebootFileNameList.size() > 0) {
                    if (rebootFileNameList.size() == 1) {

                        readAndWriteFile(rebootFileNameList.get(0), "abnormal_reboot" + ".dump", "DIAG_STABILITY");
                    } else if (rebootFileNameList.size() == 2) {
                        // With exactly two records, list order alone decides which goes to
                        // abnormal_reboot.dump and which to abnormal_reboot.dump1.
                        readAndWriteFile(rebootFileNameList.get(0), rebootFileNameList.get(1), "reboot", "DIAG_STABILITY");
                    } else {
                        getTimeByName(rebootFileNameList, "reboot");
                    }
                } else {
                    destroy(0);
                }
            }
        } else {
            destroy(0);
            Log.d(TAG, "checkFileCount: fileNameList is null");
        }
    }


    /**
     * Sets the result code for the caller with an empty Intent and finishes: 0 means nothing to
     * copy, 1 copied, -1 a read or write threw.
     */
    public void destroy(int res) {
        Intent aIntent = new Intent();
        setResult(res, aIntent);
        finish();
    }

    private void readAndWriteFile(String fileName1, String fileName2, String name, String tag) {
        try {
            Log.d(TAG, "readFile: file1 file2");
            String sdFileName1 = "";
            String sdFileName2 = "";
            // The SD target names are set only for "reboot"; the first file goes to .dump and the
            // second to .dump1.
            if ("reboot".equals(name)) {
                sdFileName1 = "abnormal_reboot.dump";
                sdFileName2 = "abnormal_reboot.dump1";
            }
            String ret = MiSysUtils.readFileFromPersist(fileName1);
            String ret1 = MiSysUtils.readFileFromPersist(fileName2);
            FileWriteUtils.writeFileToSD(ret, sdFileName1);
            FileWriteUtils.writeFileToSD(ret1, sdFileName2);
            // Reached only after both writes return, so an exception on either file gives -1
            // instead.
            destroy(1);
        } catch (Exception e) {
            Log.e(TAG, "readFile: FileNotFoundException", e);
            destroy(-1);
        }
    }


    private void readAndWriteFile(String fileName, String sdFileName, String tag) {
        try {
            Log.d(TAG, "readAndWriteFile: file");
            String ret = MiSysUtils.readFileFromPersist(fileName);
            ret += "\n";
            FileWriteUtils.writeFileToSD(ret, sdFileName);
            destroy(1);
        } catch (Exception e) {
            Log.e(TAG, "readFile: FileNotFoundException", e);
            destroy(-1);
        }
    }

    /**
     * 获取文件名有时间的最近两个文件及名称
     *
     * @param rebootFileNameList
     */
    private void getTimeByName(ArrayList<String> rebootFileNameList, String name) {
        ArrayList<String> fileTime = new ArrayList<>();
        ArrayList<Long> longTime = new ArrayList<>();
        for (int i = 0; i < rebootFileNameList.size(); i++) {
            String fileName = rebootFileNameList.get(i);
            // Strips the 16-character "abnormal_reboot_" prefix and the 4-character ".txt" suffix;
            // a 39-character name gives substring(16, 35), the 19-character timestamp matching the
            // pattern below.
            String time = fileName.substring(16, fileName.length() - 4);
            fileTime.add(time);
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        for (int i = 0; i < fileTime.size(); i++) {

            try {
                Date date = formatter.parse(fileTime.get(i));
                long d = date.getTime();
                longTime.add(d);
            } catch (ParseException e) {
                destroy(-1);
                Log.e(TAG, "getTimeByName: ParseException", e);
            }
        }
        // An ascending sort puts the newest time last, so the last two entries are the newest and
        // second newest.
        Collections.sort(longTime);
        fileTime.clear();
        String newestTime = formatter.format(new Date(longTime.get(longTime.size() - 1)));
        String secondNewestTime = formatter.format(new Date(longTime.get(longTime.size() - 2)));
        String fileName1 = "";
        String fileName2 = "";
        if ("reboot".equals(name)) {
            // Names are rebuilt by formatting the parsed times with the same pattern, which
            // matches the stored name when its timestamp used exactly that layout.
            fileName1 = "abnormal_reboot_" + newestTime + ".txt";
            fileName2 = "abnormal_reboot_" + secondNewestTime + ".txt";
        } else {
            fileName1 = "abnormal_poweroff_" + newestTime + ".txt";
            fileName2 = "abnormal_poweroff_" + secondNewestTime + ".txt";
        }
        readAndWriteFile(fileName1, fileName2, name, "DIAG_STABILITY");
        Log.d(TAG, "getTimeByName: fileName1-->" + fileName1 + " fileName2-->" + fileName2);
    }

}
