/*
 * Runs a two-step fingerprint sensor test by launching a vendor test activity chosen from a system
 * property, then reports pass or fail. onCreate reads the vendor type, builds the Goodix or FPC
 * components, arms a 30-second timeout and starts the self-test after 3 seconds. onActivityResult
 * records the self-test outcome in mSelfTestResult and schedules the checkboard step 1.5 seconds
 * later. The checkboard result then posts either MSG_TEST_OVER or a delayed MSG_DESTROY_ERROR to
 * mHandler. destroy reports the outcome as a broadcast in "test_fp" mode or as an activity result
 * otherwise, and onDestroy clears all three handlers.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

public class FingerprintEnroll extends Activity {
    private Handler mTimeHandler;
    private Handler mTaskHandler;
    private String type;
    private String mode;
    private ComponentName mFpc_Component;
    private ComponentName mGoodix_CheckBoard;
    private ComponentName mGoodix_SelfTest;
    private int userId = -1;
    private String tag = "fptest";
    private boolean mSelfTestResult;
    private String mProductName;
    private TextView mWarningTV;
    private int fingerId = -1;
    private int mColorDefault;
    private int mColorAccepted;
    private int mColorRejected;

    /**
     * Fires 30 seconds after onCreate unless the handlers are cleared first; reports CODE_TIMEOUT
     * (-3), which test_fp mode turns into "fail".
     */
    private Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            destroy(CODE_TIMEOUT);
        }
    };

    private Runnable mSelfTestTask = new Runnable() {

        @Override
        public void run() {
            startSelfTest();
        }
    };

    private Runnable mCheckboardTask = new Runnable() {

        @Override
        public void run() {
            startCheckboardTest();
        }
    };

    private static final int CODE_TIMEOUT = -3;
    private static final int MSG_DESTROY_RIGHT = 0x3e9;
    private static final int MSG_DESTROY_ERROR = 0x3ea;
    private static final int MSG_HELP = 0x3eb;
    private static final int MSG_TEST_OVER = 0x3ed;
    /**
     * Every message here except MSG_TEST_OVER ends the test with -1; MSG_TEST_OVER shows the
     * finished text and then passes with 1.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DESTROY_ERROR:
                    destroy(-1);
                    break;
                case MSG_DESTROY_RIGHT:
                    destroy(1);
                    break;
                case MSG_HELP:
                    destroy(-1);
                    break;
                case MSG_TEST_OVER:
                    mWarningTV.setText(getString(R.string.fingertestover));
                    destroy(1);

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mode = getIntent().getStringExtra("mode");
        mProductName = Build.DEVICE;

        Log.d("FingerprintEnroll", "onCreate: ");
        getFingertype();
        // The vendor type must be read before init, which builds the components from it, and init
        // must create the handlers before the two postDelayed calls use them.
        init();
        mTimeHandler.postDelayed(timeOutRunnable, 30000);
        mTaskHandler.postDelayed(mSelfTestTask, 3000);
    }

    private void getFingertype() {
        try {
            // A value other than "goodix" or "fpc", including the "error" default or null after an
            // exception, leaves every component null, so the self-test shows a warning and fails
            // after 5 seconds.
            type = SystemProperties.get("persist.vendor.sys.fp.vendor", "error");
            Log.d("FingerprintEnroll", "getFingertype: type>>" + type);
        } catch (Exception e) {
            Log.d("FingerprintEnroll", "error get type" + e.toString());
            type = null;
        }
    }

    private void initComponentByFpType() {
        if ("goodix".equals(type)) {
            // Goodix uses the same activity for both steps; request codes 100 and 101 tell the two
            // results apart.
            mGoodix_SelfTest = new ComponentName("com.goodix.gftest",
                    "com.goodix.gftest.HomeActivity");
            mGoodix_CheckBoard = new ComponentName("com.goodix.gftest",
                    "com.goodix.gftest.HomeActivity");
        } else if ("fpc".equals(type)) {
            mFpc_Component = new ComponentName("com.fingerprints.sensortesttool",
                    "com.fingerprints.sensortesttool.activities.STTActivity");
        }

    }

    private void startSelfTest() {
        Log.d("FingerprintEnroll", "startSelfTest:");
        Intent intent = new Intent();
        if (mGoodix_SelfTest != null) {
            Log.d("FingerprintEnroll", "startSelfTest: mGoodix_SelfTest:" + mGoodix_SelfTest.toString());
            intent.setComponent(mGoodix_SelfTest);
            this.startActivityForResult(intent, 100);
        } else if (mFpc_Component != null) {
            Log.d("FingerprintEnroll", "startSelfTest: mFpc_Component:" + mFpc_Component.toString());
            intent.setComponent(mFpc_Component);
            // The FPC tool learns which step to run from the "TestCase" extra: 0 here for the
            // self-test, 1 in startCheckboardTest.
            intent.putExtra("TestCase", 0);
            this.startActivityForResult(intent, 102);
        } else {
            Log.d("FingerprintEnroll", "startSelfTest:null");
            mWarningTV.setTextColor(Color.RED);
            mWarningTV.setText(getString(R.string.fingertype));
            mHandler.sendEmptyMessageDelayed(MSG_DESTROY_ERROR,
                    5000);
        }
    }

    private void startCheckboardTest() {
        Log.d("FingerprintEnroll", "startCheckboardTest: ");
        Intent intent = new Intent();

        if (mGoodix_CheckBoard != null) {
            intent.setComponent(mGoodix_CheckBoard);
            startActivityForResult(intent, 101);
        } else if (mFpc_Component != null) {
            intent.setComponent(mFpc_Component);
            intent.putExtra("TestCase", 1);
            startActivityForResult(intent, 103);
        } else if (mGoodix_SelfTest == null && mFpc_Component == null) {
            mWarningTV.setTextColor(Color.RED);
            mWarningTV.setText(getString(R.string.fingertype));
            mHandler.sendEmptyMessageDelayed(MSG_DESTROY_ERROR,
                    5000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean result = false;
        if (data != null) {
            // A missing Intent counts as false; a returned Intent is expected to carry extras with
            // a boolean "result".
            result = data.getExtras().getBoolean("result", false);
        }
        Log.d("FingerprintEnroll", "onActivityResult: result>>" + result);
        switch (requestCode) {
            case 100:
                // A failed self-test is not reported yet; the checkboard step still runs and the
                // verdict is made on its result.
                if (result) {
                    mSelfTestResult = true;
                }
                mTaskHandler.postDelayed(mCheckboardTask, 1500);
                break;
            case 102:
                if (result) {
                    mSelfTestResult = true;
                }
                mTaskHandler.postDelayed(mCheckboardTask, 1500);
                break;
            case 101:
                // A pass needs both steps: mSelfTestResult from request 100 and this result. If
                // either is false, the fail text is shown and -1 is reported after 5 seconds.
                if (mSelfTestResult) {
                    if (result) {
                        mHandler.obtainMessage(MSG_TEST_OVER).sendToTarget();
                    } else {
                        // Drops any queued MSG_TEST_OVER so a pass cannot be handled after this
                        // failure.
                        mHandler.removeMessages(MSG_TEST_OVER);
                        mWarningTV.setText(getString(R.string.fingerselftestfail));
                        mHandler.sendEmptyMessageDelayed(MSG_DESTROY_ERROR,
                                5000);
                    }

                } else {
                    mWarningTV.setText(getString(R.string.fingerselftestfail));
                    mHandler.sendEmptyMessageDelayed(MSG_DESTROY_ERROR,
                            5000);
                }


                break;
            case 103:
                // With no returned Intent the step fails. Otherwise the FPC tool must return extras
                // carrying an int "result".
                Result res = data != null ? Result.getResult(data.getExtras().getInt("result"))
                        : Result.FPC_FAIL;
                if (mSelfTestResult) {
                    if (res == Result.FPC_OK) {
                        mHandler.obtainMessage(MSG_TEST_OVER).sendToTarget();
                    } else {
                        mHandler.removeMessages(MSG_TEST_OVER);
                        mWarningTV.setText(getString(R.string.fingerselftestfail));
                        // FPC failures end after 2 seconds rather than the 5 used for Goodix.
                        mHandler.sendEmptyMessageDelayed(MSG_DESTROY_ERROR, 2000);
                    }

                } else {
                    mWarningTV.setText(getString(R.string.fingerselftestfail));
                    mHandler.sendEmptyMessageDelayed(MSG_DESTROY_ERROR, 2000);
                }


                break;
        }
    }


    private void init() {
        initComponentByFpType();
        mTimeHandler = new Handler();
        mTaskHandler = new Handler();

        // mWarningTV is assigned only here, so startSelfTest and the result handling rely on init
        // having run first.
        mWarningTV = this.findViewById(R.id.infoTv);
        mWarningTV.setText(getString(R.string.fingertest));
        mColorDefault = this.getResources().getColor(R.color.fpc_default);
        mColorAccepted = this.getResources().getColor(R.color.fpc_accepted);
        mColorRejected = this.getResources().getColor(R.color.fpc_rejected);
    }

    private void delays(int time) {
        try {
            // Blocks the calling thread; an interrupt only ends the wait early, with no error.
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        Log.d("FingerprintEnroll", "onStop: ");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("FingerprintEnroll", "onDestroy: ");
        // This drops the pending timeout, step tasks and delayed messages so they cannot fire
        // after finishing.
        mTimeHandler.removeCallbacksAndMessages(null);
        mTaskHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    private void destroy(int res) {
        Log.d("FingerprintEnroll", "destroy res:" + res + ",type:" + type + ",mode:" + mode);
        // Waits 300 ms on the calling thread, which is the main thread, because the handlers were
        // created there.
        delays(300);
        Intent aIntent = new Intent();
        // In "test_fp" mode only result 1 counts as pass; the outcome goes out as a broadcast and
        // into Util.mHash under "fp" instead of an activity result.
        if ("test_fp".equals(mode)) {
            aIntent.setAction("com.mmi.helper.response");
            aIntent.putExtra("type", "test_fp");
            aIntent.putExtra("value", res == 1 ? "pass" : "fail");

            Util.mHash.put("fp", res == 1 ? "pass" : "fail");
            sendBroadcast(aIntent);
        } else {
            // Otherwise the caller receives the raw code (1, -1 or -3) plus the vendor type
            // string, which is null if reading the property threw.
            aIntent.putExtra("fp", type);
            setResult(res, aIntent);
        }
        finish();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean shouldFilter = false;
        // HOME and BACK are included alongside the other keys, so the listed keys are reported
        // handled without default dispatch and back cannot close the test early.
        switch (key) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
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

        return shouldFilter ? true : super.dispatchKeyEvent(event);
    }

}
