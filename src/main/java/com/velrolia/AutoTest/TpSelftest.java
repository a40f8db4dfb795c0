/*
 * Runs a touch panel self test and ends the activity with a pass or fail verdict. For three listed
 * Build.DEVICE values, startTestByProduct reads a panel info node and uses substrings to pick one
 * of four paths: the in-process FT_Test run (mWriteTask then mTPTask), an external raw-data
 * activity answered in onActivityResult, a trigger write followed by a read of the same node
 * (mTriggerThread, notifyHandler, mTPTianmaTask), or a background read of a proc node (testHandler
 * or mTPTianmaTask1). Any other device writes "i2c" to a proc node and polls it with m6100TpTask.
 * Most paths store the verdict in fttest and end through mFinishTask2 and destroy(), which either
 * broadcasts the verdict when mode is "test_tp" or sets the activity result. A timeout task posted
 * in onCreate bounds every path at 30 s.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirorex.tp.test.FT_Test;
import com.prirorex.tp.test.FT_Test_FT8716U;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TpSelftest extends Activity implements View.OnClickListener {
    /**
     * Delay in ms before mTimeoutTask fires, counted from onCreate.
     */
    private final long mTimeout = 30000L;
    /**
     * mStartTime delays the start of mWriteTask and mCheckTask2, mCheckTime is the polling
     * interval of the check tasks, and mFinishTime is the pause between showing a verdict and
     * finishing.
     */
    private final long mStartTime = 10L;
    private final long mCheckTime = 100L;
    private final long mFinishTime = 1000L;
    private static final String TAG = "[Midtest][TPselftest]";
    /**
     * Holds startTestTP's return value for mTPTask. It stays -1 until a test has run, which
     * mTPTask shows as "nodata!!".
     */
    private int result = -1;
    /**
     * Last line returned by read(). It is shared by m6100TpTask, mTPTianmaTask and mTPTianmaTask1.
     */
    String readResult;
    /**
     * Path last passed to prepareFileAccess, set even when the open fails. mTPTianmaTask compares
     * against it.
     */
    private String FilenameCu;
    private TextView mTitle;
    private TextView mMsg;
    private int mTMtestResult = -1;
    /**
     * Opened by prepareFileAccess and closed by setValues, so each setValues call needs a fresh
     * prepareFileAccess before it.
     */
    private FileWriter mTPWriter;
    /**
     * Verdict read by mFinishTask2. It is false by default, so the timeout and any path that never
     * sets it end as fail.
     */
    private boolean fttest = false;
    private Handler mHandler = new Handler();
    /**
     * Volatile because mTriggerThread writes it and notifyHandler reads it on the main thread.
     */
    private volatile boolean isComplete = false;
    /**
     * The "mode" extra of the starting intent. The value "test_tp" makes destroy() broadcast
     * instead of calling setResult.
     */
    String mode;
    private String testresult;

    /**
     * Posted in onCreate and removed in onDestroy. If the activity is still open after 30 s, it
     * shows the timeout message and one second later ends through mFinishTask2 as a fail (no
     * verdict has set fttest), so test_tp mode gets its answer too.
     */
    private Runnable mTimeoutTask = new Runnable() {
        public void run() {
            mTitle.setText(R.string.tp_autotest_fail_timeout);
            setResult(-1);
            mHandler.postDelayed(mFinishTask2, mFinishTime);
        }
    };

    /**
     * Polls /proc/ctp_selftest every mCheckTime until the first line is exactly "PASS" or "FAIL",
     * then shows it and finishes after mFinishTime. An empty file or any other text reschedules
     * the poll. If the open fails or a read throws, the exception is logged and polling stops
     * without a verdict.
     */
    private Runnable mCheckTask = new Runnable() {
        public void run() {
            try {
                BufferedReader br = new BufferedReader(
                        new FileReader("/proc/ctp_selftest"), 256);
                try {
                    String line = br.readLine();
                    if (line != null) {
                        mMsg.setText(line);
                        if (line.equals("PASS")) {
                            mTitle.setText(R.string.tp_autotest_pass);
                            setResult(1);
                            // mFinishTask calls finish() directly, so the result set here is
                            // returned without any broadcast.
                            mHandler.postDelayed(mFinishTask, mFinishTime);
                        } else if (line.equals("FAIL")) {
                            mTitle.setText(R.string.tp_autotest_fail);
                            setResult(-1);
                            mHandler.postDelayed(mFinishTask, mFinishTime);
                        } else {
                            mHandler.postDelayed(mCheckTask, mCheckTime);
                        }
                    } else {
                        mHandler.postDelayed(mCheckTask, mCheckTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same polling loop as mCheckTask, but it reads the i2c device node. mWriteTask2 starts it.
     */
    private Runnable mCheckTask2 = new Runnable() {
        public void run() {
            try {
                BufferedReader br = new BufferedReader(
                        new FileReader("/sys/bus/i2c/devices/4-004a/t25"), 256);
                try {
                    String line = br.readLine();
                    if (line != null) {
                        mMsg.setText(line);
                        if (line.equals("PASS")) {
                            mTitle.setText(R.string.tp_autotest_pass);
                            setResult(1);
                            mHandler.postDelayed(mFinishTask, mFinishTime);
                        } else if (line.equals("FAIL")) {
                            mTitle.setText(R.string.tp_autotest_fail);
                            setResult(-1);
                            mHandler.postDelayed(mFinishTask, mFinishTime);
                        } else {
                            mHandler.postDelayed(mCheckTask2, mCheckTime);
                        }
                    } else {
                        mHandler.postDelayed(mCheckTask2, mCheckTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Runs on notifyHandler's thread, the main thread, and reads the node once; while read()
     * yields null or "Testing" it checks again 200 ms later, so the screen and the timeout keep
     * running. A missing file ends the test as FAIL, because read() returns "FAIL" on IOException.
     * Any line containing "2" counts as a pass.
     */
    private Runnable m6100TpTask = new Runnable() {
        @Override
        public void run() {
            readResult = read("proc/tp_selftest");
            if (readResult == null || readResult.equals("Testing")) {
                notifyHandler.postDelayed(this, 200);
            } else if (readResult.contains("2")) {
                mMsg.setText(R.string.tp_autotest_pass);
                fttest = true;
                destroy(1);
            } else {
                mMsg.setText(R.string.tp_autotest_fail);
                fttest = false;
                destroy(-1);
            }
        }
    };

    private Runnable mWriteTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on the main thread through mHandler. startTestTP() blocks until the
                // PriroRex test ends. Its return value is kept in result: 0 means pass, -1 means
                // no data, anything else means fail.
                FT_Test ftTest = new FT_Test_FT8716U();
                // A failed init leaves no verdict, so only the 30 s timeout ends the activity, as
                // fail.
                if (ftTest.initDevice("/system/etc/Conf_MultipleTest.ini") == false) {
                    Log.d("jdoe", "FTinit fail");
                    mMsg.setText("The test Init fail");
                } else {
                    ftTest.loadConfig("/system/etc/Conf_MultipleTest.ini");
                    // The report goes under the external storage root, with the name argument
                    // passed as given.
                    ftTest.createReport(Environment.getExternalStorageDirectory().getPath(), "XXX");
                    Log.d("jdoe", "FTinit success");
                    result = ftTest.startTestTP();
                    Log.d("jdoe", "FT result=" + result);
                    // mTPTask runs 3 s later on this same thread, after closeReport and
                    // releaseDevice below have already run. It only reads the result field.
                    mHandler.postDelayed(mTPTask, 3000);
                    ftTest.closeReport();
                    ftTest.releaseDevice();
                }
            } catch (Exception e) {
                Log.e("rroe", e.toString());
            }
        }
    };
    /**
     * Same steps as mWriteTask but with the second ini file. Its result is judged by mTPTask in
     * the same way.
     */
    private Runnable mWriteTask3 = new Runnable() {
        public void run() {
            try {
                FT_Test ftTest = new FT_Test_FT8716U();
                if (ftTest.initDevice("/system/etc/Conf_MultipleTest2.ini") == false) {
                    Log.d("jdoe", "FTinit fail");
                    mMsg.setText("The test Init fail");
                } else {
                    ftTest.loadConfig("/system/etc/Conf_MultipleTest2.ini");
                    ftTest.createReport(Environment.getExternalStorageDirectory().getPath(), "XXX");
                    Log.d("jdoe", "FTinit success");
                    result = ftTest.startTestTP();
                    Log.d("jdoe", "FT result=" + result);
                    mHandler.postDelayed(mTPTask, 3000);
                    ftTest.closeReport();
                    ftTest.releaseDevice();
                }
            } catch (Exception e) {
                Log.e("rroe", e.toString());
            }
        }
    };


    /**
     * Only schedules mCheckTask2 after mStartTime (10 ms).
     */
    private Runnable mWriteTask2 = new Runnable() {
        public void run() {
            try {
                mHandler.postDelayed(mCheckTask2, mStartTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Finishes without destroy(), so the activity returns whatever setResult stored last.
     */
    private Runnable mFinishTask = new Runnable() {
        public void run() {
            TpSelftest.this.finish();
        }
    };

    /**
     * Common endpoint that turns fttest into destroy(1) or destroy(-1).
     */
    private Runnable mFinishTask2 = new Runnable() {
        public void run() {
            if (fttest == false) {
                destroy(-1);
            } else {
                destroy(1);
            }
        }
    };

    /**
     * Maps result: 0 is a pass, -1 shows "nodata!!", and any other value, for example 3, is a
     * fail. Only 0 sets fttest to true.
     */
    private Runnable mTPTask = new Runnable() {
        public void run() {
            Log.d("jdoe", "mTPTest result=" + result);
            if (result == 0) {
                fttest = true;
                mMsg.setText(R.string.tp_autotest_pass);
            } else if (result == -1) {
                fttest = false;
                mMsg.setText("nodata!!");
            } else {
                fttest = false;
                mMsg.setText(R.string.tp_autotest_fail);
            }
            mHandler.postDelayed(mFinishTask2, 10);

        }
    };

    /**
     * Posted by notifyHandler after the trigger write. A line containing "PASS" anywhere counts as
     * a pass.
     */
    private Runnable mTPTianmaTask = new Runnable() {
        @Override
        public void run() {
            String line;
            // readResult is refreshed only for the Synaptics node. For any other path the
            // previous value is used.
            if (FilenameCu.equals("/sys/tp_selftest/syn_selftest_result")) {
                readResult = read("/sys/tp_selftest/syn_selftest_result");
            }
            line = readResult;
            // When the read yields null (empty file), fttest keeps its value, false unless set
            // earlier, so the run still ends through mFinishTask2 as a fail.
            if (line != null)
                if (line.contains("PASS")) {
                    mMsg.setText("PASS");
                    fttest = true;
                } else {
                    mMsg.setText("FALL");
                    fttest = false;
                }
            mHandler.postDelayed(mFinishTask2, 10);

        }
    };

    /**
     * Reads proc/nvt_test_result once after notifyHandler message 2 and applies the same "PASS"
     * substring rule. An unreadable file gives "FAIL" from read(), so the run ends as fail.
     */
    private Runnable mTPTianmaTask1 = new Runnable() {
        @Override
        public void run() {
            String line;
            readResult = read("proc/nvt_test_result");
            line = readResult;
            if (line != null)
                if (line.contains("PASS")) {
                    mMsg.setText("PASS");
                    fttest = true;
                } else {
                    mMsg.setText("FALL");
                    fttest = false;
                }
            mHandler.postDelayed(mFinishTask2, 10);

        }
    };

    /**
     * Chooses the test procedure. The three listed Build.DEVICE names go through the info node
     * match, and every other device uses the proc/tp_selftest write-and-poll path.
     */
    private void startTestByProduct() {
        String mproduct = Build.DEVICE;
        if (mproduct.equals("jasmine") || mproduct.equals("wayne") || mproduct.equals("jasmine_sprout")) {
            try {
                // A single read of at most 1024 bytes. Unfilled buffer bytes stay zero and end up
                // in txt, which does not affect the contains() checks.
                byte[] buf = new byte[1024];
                File file = new File("/sys/bus/i2c/devices/1-0040/fts_fw_version");
                // When the first node is missing, both branches fall back to the same info node.
                if (!file.exists()) {
                    if ("whyred".equals(mproduct)) {
                        file = new File("/sys/android_tp/tp_info");
                    } else {
                        Log.d(TAG, "go to no2 file");
                        file = new File("/sys/android_tp/tp_info");
                    }
                }
                FileInputStream iStream = new FileInputStream(file);
                iStream.read(buf, 0, 1024);
                iStream.close();
                String txt = new String(buf);
                Log.d("jdoe", "------------br.readLine : " + txt);
                if (txt == null)
                    Log.d("jdoe", "error,no tp match");
                else {
                    // Order matters: PriroRex is tried first, then Goodix, then Synaptics-style
                    // td4310, then nvt36672. The first substring found wins.
                    if (txt.contains("FT3D47") || txt.contains("sharp")) {
                        mHandler.postDelayed(mWriteTask, TpSelftest.this.mStartTime);
                        Log.d("jdoe", "goto PriroRex");
                    } else if (txt.contains("gt1151")) {
                        try {
                            // Starts the external test by explicit component with request code 2,
                            // passing ini and result directories as extras. onActivityResult
                            // handles the answer and does not check the request code.
                            Intent intentTpTest = new Intent();
                            ComponentName componentName = new ComponentName("com.goodix.rawdata", "com.goodix.rawdata.RawDataTest");
                            intentTpTest.setComponent(componentName);
                            intentTpTest.setAction("android.intent.action.MAIN");
                            intentTpTest.putExtra("command", 1);
                            intentTpTest.putExtra("frequences", 1);
                            intentTpTest.putExtra("inidir", "system/etc");
                            intentTpTest.putExtra("resultdir", "sdcard/");
                            startActivityForResult(intentTpTest, 2);
                        } catch (Exception e) {
                            Log.e("jdoe", e.toString());
                        }
                    } else {
                        // Requires "td4310" together with one of the two other substrings. Any
                        // other td4310 text falls through to the checks below.
                        if (txt.contains("td4310") && (txt.contains("tianma") || (txt.contains("shenchao")))) {
                            try {
                                Log.d("mstone", "onCreate:AAA ");
                                // Opens the node for writing. mTriggerThread then writes "1", and
                                // mTPTianmaTask reads the same node. If the open fails, nothing
                                // starts and only the timeout ends the run.
                                tpSelftestByFile("/sys/tp_selftest/syn_selftest_result");
                            } catch (Exception e) {
                                Log.i("mstone", "Exception---" + e.toString());
                            }

                        } else if ((txt.contains("nvt36672") && txt.contains("tianma"))
                                || (txt.contains("nvt36672") && txt.contains("jdi"))
                                || (txt.contains("nvt36672") && txt.contains("huaxing"))
                                || (txt.contains("nvt36672_a") && txt.contains("tianma"))
                                || (txt.contains("nvt36672_a") && txt.contains("shenchao"))) {
                            // The read runs off the main thread. For two device names the line is
                            // kept in testresult and judged by testHandler after 2000 ms.
                            // Otherwise the read's value is dropped and message 2 makes
                            // mTPTianmaTask1 read a different node.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    String mproduct = Build.DEVICE;
                                    if ("tulip".equals(mproduct) || mproduct.equals("lilium")) {
                                        testresult = read("proc/nvt_selftest");
                                        testHandler.sendEmptyMessageDelayed(1, 2000);
                                    } else {
                                        read("proc/nvt_selftest");
                                        notifyHandler.sendEmptyMessageDelayed(2, 0);
                                    }
                                }
                            }.start();
                        } else {
                            Log.d("jdoe", "error,no tp match");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // prepareFileAccess's result is ignored here. If the open fails, mTPWriter stays null,
            // setValues writes nothing, and polling still starts after 500 ms.
            prepareFileAccess("proc/tp_selftest");
            setValues("i2c");
            notifyHandler.postDelayed(m6100TpTask, 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touchpanel_autotest);
        if (this.getIntent() != null) {
            mode = this.getIntent().getStringExtra("mode");
        }
        // The button is hidden, but its listener is set. onClick would end the run as fail.
        Button button = this.findViewById(R.id.tp_auto_fail);
        button.setVisibility(View.GONE);
        button.setOnClickListener(this);
        mTitle = findViewById(R.id.tp_auto_title);
        mMsg = findViewById(R.id.tp_auto_msg);
        // Static reference to the latest created activity, for other code to reach.
        instance = this;
        mHandler.postDelayed(mTimeoutTask, mTimeout);

        startTestByProduct();
    }

    /**
     * Removing mTimeoutTask prevents a late fail verdict after the activity has ended. Removing
     * m6100TpTask stops its 200 ms polling loop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mTimeoutTask);
        notifyHandler.removeCallbacks(m6100TpTask);
    }

    public static TpSelftest instance;

    /**
     * mTriggerThread is a single Thread object, so it can start only once per activity. A second
     * call would throw IllegalThreadStateException.
     */
    private void tpSelftestByFile(String path) {
        if (!prepareFileAccess(path))
            return;

        mTriggerThread.start();
    }

    /**
     * Opens the path for writing and not for appending. It returns false, after logging, when the
     * open throws.
     */
    private boolean prepareFileAccess(String path) {
        FilenameCu = path;
        File fTpFile = new File(path);
        Log.d("mstone", "prepareFileAccess:Filename= " + path);

        try {
            mTPWriter = new FileWriter(fTpFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("mstone", "prepareFileAccess: ");
            return false;
        }
        return true;
    }

    /**
     * Writes the text once, then flushes and closes the writer. It does nothing when no writer was
     * opened, and an IOException is only logged.
     */
    private void setValues(String values) {
        if (mTPWriter != null) {
            try {
                Log.d("mstone", "setValues: values=" + values);
                mTPWriter.write(values);
                mTPWriter.flush();
                mTPWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first line of the file, null when the file is empty, or "FAIL" when opening or
     * reading throws IOException. Callers therefore meet three cases: a line, null, or "FAIL".
     */
    public static String read(String path) {
        String myvalue = "FAIL";
        BufferedReader rbuffreader = null;
        try {
            rbuffreader = new BufferedReader(new FileReader(path));
            myvalue = rbuffreader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            Log.w("mstone", " ***ERROR*** Here is what I know: " + e.getMessage());
        } finally {
            if (rbuffreader != null) {
                try {
                    rbuffreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.w("mstone", "readFile cmd from" + path + "data -> prop = " + myvalue);
        return myvalue;
    }

    /**
     * resultCode 0 counts as a pass, and -1 or any other code as a fail. The 200 ms sleep blocks
     * the main thread before destroy().
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          mMsg.setText(resultCode == 0 ? "PASS" : "FAIL");
        try {
            Thread.sleep(200);
        } catch (Exception e) {
                  e.printStackTrace();
        }
        if (resultCode == 0) {
            destroy(1);
        } else if (resultCode == -1) {
            destroy(-1);
        } else {
            destroy(-1);
        }
    }
    /**
     * Handles only message 1 and requires an exact, case-sensitive "Pass" for a pass.
     */
    private Handler testHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (testresult.equals("Pass")) {
                        mMsg.setText("Pass");
                        fttest = true;
                    } else {
                        mMsg.setText("Fail");
                        fttest = false;
                    }
                    testHandler.postDelayed(mFinishTask2, 10);
                    break;
            }
        }
    };
    // Triggers the self test by writing to the prepared file, then reports completion
    private Thread mTriggerThread = new Thread() {
        @Override
        public void run() {
            super.run();
            setValues("1");
            // isComplete is set only after the write, and the message moves control to the main
            // thread, so mTPTianmaTask never reads before the trigger is written.
            isComplete = true;
            notifyHandler.sendEmptyMessageDelayed(1, 0);
        }
    };
    /**
     * Created as a field on the main thread, so its tasks run there. Message 1 posts mTPTianmaTask
     * only once isComplete is set, message 2 posts mTPTianmaTask1, and m6100TpTask polls through
     * it.
     */
    private Handler notifyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (isComplete) {
                        mHandler.postDelayed(mTPTianmaTask, 0);
                    }
                    break;
                case 2:
                    mHandler.postDelayed(mTPTianmaTask1, 0);
                    break;
            }
        }
    };

    /**
     * Ends as fail by calling setResult directly, so no broadcast is sent in "test_tp" mode.
     */
    @Override
    public void onClick(View v) {
        setResult(-1);
        finish();
    }
    /**
     * In "test_tp" mode, broadcasts the helper response with type "tp_test" and records the
     * verdict under "tp" in Util.mHash. A result other than 1 or -1 sends the broadcast without a
     * value. Otherwise the result goes to setResult. The activity finishes in both cases.
     */
    public void destroy(int result) {
        Intent intent = new Intent();
        if ("test_tp".equals(mode)) {
            intent.setAction("com.mmi.helper.response");
            intent.putExtra("type", "tp_test");
            if (result == 1) {
                intent.putExtra("value", "pass");
                Util.mHash.put("tp", "pass");
            } else if (result == -1) {
                intent.putExtra("value", "fail");
                Util.mHash.put("tp", "fail");
            }
            sendBroadcast(intent);
        } else {
            setResult(result, intent);
        }
        finish();
    }
    /**
     * Sets the Util test-mode flag to 1 while the activity is in the foreground, and onPause sets
     * it back to 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        Util.setMiuiTestMode(this, 1);
    }
    @Override
    public void onPause() {
        super.onPause();
        Util.setMiuiTestMode(this, 0);
    }
    /**
     * Returns true for the listed keys, so they never reach the activity's default handling; for
     * example, BACK cannot close the test. All other keys go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_APP_SWITCH:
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
        }
        return super.dispatchKeyEvent(event);
    }
}
