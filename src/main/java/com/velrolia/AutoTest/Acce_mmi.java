/*
 * Runs an accelerometer check with a calibration step and reports the outcome to the caller.
 * onResume locks rotation and registers for accelerometer readings. onSensorChanged shows each
 * reading and lights an arrow for every direction the device is tilted in, and it enables OK once
 * all four directions have been seen and a calibration has passed. The Adjust button runs
 * startCalibration, which stops the readings, writes a system property and polls /data/sensors
 * through mStartTask, and that task registers the listener again. destroy restores the saved
 * rotation lock and returns the result code with the calibration verdict in the "adjust" extra.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Acce_mmi extends Activity implements SensorEventListener
{
    /**
     * Points at the most recently created instance; it is set in onCreate.
     */
    public static Acce_mmi instance = null;
    private ImageView up_png;
    private ImageView down_png;
    private ImageView left_png;
    private ImageView right_png;
    private ImageView center_png;
    private final String TAG = "Acce";
    private TextView acc_view = null;
    private TextView acc_x = null;
    private TextView acc_y = null;
    private TextView acc_z = null;
    private TextView mCaliData = null;
    /**
     * Last raw reading per axis, written on every sensor event.
     */
    private float xvalue, yvalue, zvalue;
    private final double sensor_sensity = 7;
    private final double sensor_sensity_negavite = -7;
    Button local_ok_button;
    Button mCaliButton;
    /**
     * Becomes true once all four directions have been reached.
     */
    private boolean mTestDataOk = false;
    /**
     * Together with adjust_pass, gates the OK button in onSensorChanged.
     */
    private boolean mCalibrated = true;
    SensorManager sm = null;
    Sensor mSensor;
    /**
     * Stays false until testStart reads a pass line, so OK can only be enabled after a calibration
     * passes in this session; it is also returned in the "adjust" extra.
     */
    private boolean adjust_pass = false;
    private Handler mHandler = new Handler();
    /**
     * Each of these is set once its arrow is shown and is never cleared, so each direction only
     * has to be reached once.
     */
    private boolean mUp = false;
    private boolean mDown = false;
    private boolean mLeft = false;
    private boolean mRight = false;
    /**
     * Set by testStart once the file gives a verdict. It ends polling in mStartTask, which then
     * resets it, and while it is true startCalibration posts nothing.
     */
    private boolean testover = false;
    /**
     * Rotation-lock state found in onResume, restored by destroy.
     */
    private boolean mIsRotation = false;
    private boolean mTestResult = false;
    private int count = -1;
    /**
     * Polls the calibration result file up to 20 times, 200 ms apart, by posting itself again on
     * mHandler, so the thread that owns mHandler is free in between. It stops early once
     * testStart sets testover. The worst case is 20 × 200 ms + 200 ms = 4.2 s before the button
     * comes back.
     */
    private Runnable mStartTask = new Runnable() {
        private int tries = 0;
        @Override
        public void run() {
            if (tries < 20 && !testover) {
                Log.d("zhoumingliang", "mstartTask");
                testStart();
                tries++;
                mHandler.postDelayed(this, 200);
                return;
            }
            tries = 0;
            // Cleared so the next startCalibration call posts the poll again.
            testover = false;
            // Sleeps 200 ms on the thread that mHandler belongs to, holding it before the button
            // comes back.
            delay(200);
            mCaliButton.setEnabled(true);
            // Readings stopped by the calibration start are resumed here.
            registerG();
            // Removing the file keeps a later calibration from reading this verdict at its first
            // poll.
            File f = new File("/data/sensors");
            if (f.exists()) {
                f.delete();
            }
        }
    };

    /**
     * Performs the same steps as startCalibration.
     */
    private Runnable mStartCalibration = new Runnable() {
        @Override
        public void run() {
            mCaliButton.setEnabled(false);
            unregisterAcce();
            SystemProperties.set("sys.debug.acc_test", "1");
            SystemProperties.set("sys.debug.acc_test", "0");
            if (!testover) {
                mHandler.postDelayed(mStartTask, 500);
            }
        }
    };

    /**
     * Ends the activity with result code 0 and the current calibration verdict.
     */
    private Runnable timeout_exit = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run--20seconds exit,return fail");
            destroy(0);
        }
    };

    /**
     * Puts the rotation lock back to the state saved in onResume, then finishes with val as result
     * code: 1 from OK, -1 from Fail, 2 from HOME, 0 from timeout_exit.
     */
    public void destroy(int val) {
        Util.setRotationLock(Acce_mmi.this, mIsRotation);
        Intent intent = new Intent();
        intent.putExtra("adjust", adjust_pass);
        Acce_mmi.this.setResult(val, intent);
        Acce_mmi.this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "this is onCreate"); 
        super.onCreate(savedInstanceState);
        // Only a value of 1 clears mCalibrated; a passed calibration sets it back to true.
        int force_cali = getIntent().getIntExtra("force_cali", 0);
        if (force_cali == 1) {
            mCalibrated = false;
        } else {
            mCalibrated = true;
        }

        // sm must exist before onResume, which registers through it.
        sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        setContentView(R.layout.accelerator);
        instance = this;

        acc_view = findViewById(R.id.acce_textview);
        acc_x = findViewById(R.id.acce_x);
        acc_y = findViewById(R.id.acce_y);
        acc_z = findViewById(R.id.acce_z);

        up_png = findViewById(R.id.up);
        down_png = findViewById(R.id.down);
        left_png = findViewById(R.id.left);// 左
        right_png = findViewById(R.id.right);// 右
        center_png = findViewById(R.id.center);

        mCaliData = findViewById(R.id.calibration);
        local_ok_button = findViewById(R.id.ok_button);
        Button local_fail_button = findViewById(R.id.error_button);

        local_ok_button.setOnClickListener(listener);
        local_fail_button.setOnClickListener(listener2);
        // OK starts disabled; only onSensorChanged enables it.
        local_ok_button.setEnabled(false);
        mCaliButton = findViewById(R.id.adjust);
        mCaliButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startCalibration();
            }
        });
    }

    /**
     * Readings stop while calibrating. The property is written 1 and then 0, leaving it at 0, and
     * unless a verdict is already held, polling starts after 500 ms. The button stays disabled
     * until mStartTask finishes.
     */
    public void startCalibration() {
        mCaliButton.setEnabled(false);
        unregisterAcce();
        SystemProperties.set("sys.debug.acc_test", "1");
        SystemProperties.set("sys.debug.acc_test", "0");
        if (!testover) {
            mHandler.postDelayed(mStartTask, 500);
        }
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(1);
        };
    };

    View.OnClickListener listener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(-1);
        };
    };

    /**
     * Blocks the calling thread; an interrupt ends the wait early and is ignored.
     */
    private void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {

        }
    }

    /**
     * Reads only the first line of /data/sensors. A line containing pass, fail or error sets
     * testover and shows a toast, and pass also sets mCalibrated and adjust_pass. The checks run
     * in that order, so pass wins if a line holds several words. A missing file, an empty file or
     * other text leaves testover false, so polling goes on.
     */
    private void testStart() {
        Log.d("zhoumingliang", "run!!!!!!!!!");
        try {
            BufferedReader info = new BufferedReader(new FileReader("/data/sensors"), 256);
            try {
                String line;
                if ((line = info.readLine()) != null) {
                    if (line.contains("pass")) {
                        testover = true;
                        mCalibrated = true;
                        adjust_pass = true;
                        Toast.makeText(this, getString(R.string.adjust_ok), Toast.LENGTH_SHORT).show();
                    } else if (line.contains("fail")) {
                        testover = true;
                        adjust_pass = false;
                        Toast.makeText(this, getString(R.string.adjust_fail), Toast.LENGTH_SHORT).show();
                    } else if (line.contains("error")) {
                        testover = true;
                        adjust_pass = false;
                        Toast.makeText(this, getString(R.string.adjust_hint), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                info.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Euclidean length; e.g. (3, 4, 0) gives 5.
     */
    private float vectorMagnitude(float x, float y, float z) {
        return (float)Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Used after calibration to resume readings.
     */
    private void registerG() {
        mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sm.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterAcce() {
        if (null != sm) {
            sm.unregisterListener(this);
        }
    }

    /**
     * Saves the current rotation lock before forcing it on, so destroy can put it back.
     */
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "this is onResume");
        mIsRotation = Util.isRotationLocked(Acce_mmi.this);
        Log.d("zhoumingliang", "mIsRotation====" + mIsRotation);
        Util.setRotationLock(Acce_mmi.this, true);
        mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sm.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Stops readings while in the background; onResume starts them again.
     */
    protected void onPause() {
        Log.d(TAG, "this is onPause");
        unregisterAcce();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "this is onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A calibration poll still pending would register this finished activity again.
        mHandler.removeCallbacks(mStartTask);
        super.onDestroy();
    }

    /**
     * The listed keys are consumed with no action. HOME ends the test with code 2 on release only,
     * and its press is consumed too. Keys not listed, BACK among them, get the default handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
                break;
            case KeyEvent.KEYCODE_HOME:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "destroy 2");
                    destroy(2);// RETURN_HOME
                }
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Handles each reading while holding the activity's monitor.
     */
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            int sensorType = event.sensor.getType();
            float[] values = event.values;
            Log.d("Midtest--accelarator", "onSensorChanged: " + sensorType + "X: " + values[0] + ", Y: " + values[1] + ", Z: " + values[2]);
            Log.d("Midtest--accelarator", "onSensorChanged: " + sensorType + "X: " + values[0] + ", Y: " + values[1] + ", Z: " + values[2]);

            xvalue = values[0];// X轴
            yvalue = values[1];// Y轴
            zvalue = values[2];// Z轴
            acc_x.setText(getString(R.string.acce_X) + values[0]);
            acc_y.setText(getString(R.string.acce_Y) + values[1]);
            acc_z.setText(getString(R.string.acce_Z) + values[2]);
            count++;
            // True while z exceeds 9 m/s², as when lying flat face up.
            if (values[2] > 9) {
                mTestResult = true;
            } else {
                mTestResult = false;
            }
            // Thresholds scale with the total, so the result depends on tilt, not on the size of
            // the reading. E.g. (3, -4, 8) gives a magnitude of √89 ≈ 9.43, and 20% of that is ≈
            // 1.89. So y = -4 lights up, x = 3 lights left, and z = 8, above 80% ≈ 7.55, lights
            // center.
            float magnitude = vectorMagnitude(values[0], values[1], values[2]);
            Log.d("Midtest--accelarator", "magnitude: " + magnitude);
            // Positive y lights the down arrow and positive x the left one. Arrows are only ever
            // made visible, never hidden.
            if (values[1] > magnitude * 0.2) {
                down_png.setVisibility(View.VISIBLE);
                mDown = true;
            } else if (values[1] < magnitude * -1 * 0.2) {
                up_png.setVisibility(View.VISIBLE);
                mUp = true;
            }
            if (values[0] > magnitude * 0.2) {
                left_png.setVisibility(View.VISIBLE);
                mLeft = true;
            } else if (values[0] < magnitude * -1 * 0.2) {
                right_png.setVisibility(View.VISIBLE);
                mRight = true;
            }
            // Z轴
            if (values[2] > magnitude * 0.8 || values[2] < magnitude * -1 * 0.8) {
                center_png.setVisibility(View.VISIBLE);
            }
            // If calibration passes after the directions were seen, the first reading after the
            // listener returns enables OK.
            if (mDown && mUp && mLeft && mRight) {
                mTestDataOk = true;
                if (mCalibrated && adjust_pass) {
                    local_ok_button.setEnabled(true);
                }
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
