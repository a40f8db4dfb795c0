/*
 * Runs a speaker calibration check screen that executes "spkcal -c" through Util.outPutCommond
 * each time it resumes. When the output reports success, mCheckFileTask polls on the main thread
 * until the calibration file at pathPA exists, and mTask then parses a value from it and finishes
 * with 1 if it lies between 6.3 and 7.7, otherwise -1. A Timer started in onCreate finishes the
 * activity after 30 s using isCalPass, unless mTask or destroy cancels it first. Devices whose
 * Build.DEVICE is not "biloba" finish at once with 0, and the listed hardware keys are swallowed
 * while the screen is up.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class SmartPANew extends Activity {

    private TextView hint;
    private volatile boolean mFlag = true;
    /**
     * Holds the value parsed from the last line of the calibration file; null until
     * getPAValueFromFile parses one.
     */
    private volatile String mCalResult = null;
    private volatile String F0 = null;
    private volatile String Q = null;
    private volatile String temperature = null;
    private double CalResultDou = 0;
    private double F0Dou = 0;
    private double QDou = 0;
    private double TempDou = 0;
    private boolean isCalPass = false;
    private boolean isF0Pass = false;
    private boolean isQPass = false;
    private boolean isTempPass = false;
    private File mPaFile;
    /**
     * The appearance of this file after spkcal succeeds is what moves the test from polling to
     * parsing.
     */
    private String pathPA = "/data/vendor/cirrus/cs35l41_cal.txt";
    private Handler mHandler = new Handler();
    /**
     * Set to null once cancelled, so every cancel site checks for null first.
     */
    Timer timer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smartpa);
        hint = findViewById(R.id.testinfo);
        hint.setText(R.string.smartpa_testing);
        Log.d("SmartPA", "SmartPA oncreate");
        mPaFile = new File(pathPA);
        // The TimerTask runs on the Timer's own thread, not the main thread; after 30000 ms it
        // finishes using isCalPass, on the main thread, whose file polling uses mHandler.
        timer.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isCalPass) {
                            destroy(1);
                        } else {
                            destroy(-1);
                        }
                    }
                });
            }
        }, 30000);
        // Other devices finish at once with result 0, distinct from pass (1) and fail (-1).
        if (!Build.DEVICE.equals("biloba")) {
            destroy(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("SmartPA", "SmartPA onresume");
        // Runs on every resume, so the calibration command is started again if the activity
        // returns to the foreground.
        smartPATest();
    }

    private void smartPATest() {
        Log.d("SmartPA", "Cal start");
        String res = Util.outPutCommond("spkcal -c");
        // Only output containing "spkcal -c success" counts; anything else, or no output because
        // spkcal could not run, fails immediately.
        if (res != null && res.contains("spkcal -c success")) {
            Log.d("SmartPA", "Smart Test success");
            mHandler.postDelayed(mCheckFileTask, 0);
        } else {
            Log.d("SmartPA", "Smart Test  fail");
            destroy(-1);
        }
    }

    /**
     * Re-posts itself with no delay until the file exists, so it checks on each turn of the main
     * thread's message queue and only the 30 s timer bounds the wait; once the file is found it
     * removes any queued copy of itself before posting mTask.
     */
    private Runnable mCheckFileTask = new Runnable() {

        @Override
        public void run() {
            if (mPaFile.exists()) {
                Log.d("SmartPA", "Cal file exists");
                mHandler.removeCallbacks(mCheckFileTask);
                mHandler.postDelayed(mTask, 0);
            } else {
                Log.d("SmartPA", "Cal file is not exists");
                mHandler.postDelayed(mCheckFileTask, 0);
            }

        }
    };

    private Runnable mTask = new Runnable() {

        @Override
        public void run() {
            // The timer is cancelled before parsing so the 30 s fallback cannot finish the
            // activity after this verdict.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            Log.d("SmartPA", "SmartPA check start");
            getPAValueFromFile();
            if (mCalResult != null) {
                // The pass window is 6.3 to 7.7 inclusive: "7.0" passes, "7.8" fails. The F0, Q
                // and temperature checks below set their own flags, but the finish depends only on
                // isCalPass.
                CalResultDou = Double.parseDouble(mCalResult);
                if (CalResultDou >= 6.3 && CalResultDou <= 7.7) {
                    isCalPass = true;
                } else {
                    isCalPass = false;
                }
            } else {
                Log.d("SmartPA", "Cal result is null");
            }

            if (F0 != null) {
                F0Dou = Double.parseDouble(F0);
                if (F0Dou >= 700 && F0Dou <= 1000) {
                    isF0Pass = true;
                } else {
                    isF0Pass = false;
                }
            } else {
                Log.d("SmartPA", "F0 is null");
            }
            if (Q != null) {
                QDou = Double.parseDouble(Q);
                if (QDou >= 0.6 && QDou <= 3.0) {
                    isQPass = true;
                } else {
                    isQPass = false;
                }
            }
            if (temperature != null) {
                TempDou = Double.parseDouble(temperature);
                if (TempDou >= 10.0 && TempDou <= 50.0) {
                    isTempPass = true;
                } else {
                    isTempPass = false;
                }
            }
            if (isCalPass) {
                destroy(1);
            } else {
                Log.d("SmartPA", "Cal fail");
                destroy(-1);
            }
        }

    };


    /**
     * Each line is split on commas and its second field on "=", so a line such as "x=1,r=6.95"
     * yields "6.95"; a later line overwrites an earlier one, so the last line wins. A line with no
     * comma, or no "=" in its second field, throws, which is caught and logged, leaving mCalResult
     * as earlier lines set it or null.
     */
    public void getPAValueFromFile() {
        Log.d("SmartPA", "getPAValueFromFile");
        String line;
        try {
            InputStream instream = new FileInputStream(mPaFile);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            while ((line = buffreader.readLine()) != null) {
                String[] values = line.split(",");
                mCalResult = values[1].split("=")[1].trim();
            }
            instream.close();
            inputreader.close();
            buffreader.close();
            Log.d("SmartPA", "calResult = " + mCalResult);

        } catch (Exception e) {
            Log.d("SmartPA", "fail = " + e.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * dispatchKeyEvent already returns true for HOME and BACK without calling super, so those keys
     * do not reach this method through it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reached from the device check, the timer and mTask; the null guards let a repeat call skip
     * the work already done. 1 means pass, -1 fail, 0 unsupported device.
     */
    private void destroy(int result) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(0);
            mHandler = null;
        }
        setResult(result);
        finish();
    }

    /**
     * Returning true consumes the listed keys; any other key goes through the default dispatch,
     * including onKeyDown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_BACK:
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
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
                return true;
        }

        return super.dispatchKeyEvent(event);
    }

}
