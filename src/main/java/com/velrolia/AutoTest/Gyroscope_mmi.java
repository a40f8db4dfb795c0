/*
 * Runs a gyroscope check screen. On resume it locks rotation and registers a listener on the
 * default gyroscope. Each sample is shown rounded to three decimals, and the rate multiplied by
 * the time since the previous sample is summed into degrees per axis; the first sample enables the
 * OK button. A calibration request sets a system property, then mStartTask polls /data/sensors for
 * a pass, fail or error line and re-registers the listener when it is done. The testover flag
 * gates that polling, and onPause and destroy restore the rotation lock saved in onResume.
 */
package com.velrolia.AutoTest;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Gyroscope_mmi extends TestActivity {
    Button mCaliButton;
    private TextView acc_x = null;
    private TextView acc_y = null;
    private TextView acc_z = null;
    private SensorManager mSensorManager;
    private Sensor mGyroscope;   //主界面开始的时候就需要注册角速度传感器
    private float[] mGData = new float[3];
    private float[] mGDataClick = new float[3];
    private float timestamp; //保存上次sensor事件的时间戳
    /**
     * Latest axis rates truncated toward zero to three decimals by the listener, e.g. 0.12345
     * becomes 0.123.
     */
    private float xvalue;
    private float yvalue;
    private float zvalue;
    private int ACCE_DIFF_MAX = 1;
    private boolean bSelftestOk = false;
    private boolean mIsRotation = false;
    /**
     * False while a calibration result is awaited; onCreate clears it, testStart sets it on a
     * result line, and mStartTask clears it again so the next calibration can poll.
     */
    private boolean testover = true;
    private Handler mHandler = new Handler();
    private boolean adjust_pass = false;
    private boolean mTestDataOk = false;
    /**
     * Cleared by the force_cali extra and again on every resume; only a "pass" line from testStart
     * sets it back to true.
     */
    private boolean mCalibrated = true;
    private TextView mCaliData = null;

    /**
     * Points at the most recently created instance, assigned in onCreate.
     */
    public static Gyroscope_mmi gyro;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, which leaves mCalibrated true until onResume.
        int forceCali = getIntent().getIntExtra("force_cali", 0);
        if (forceCali == 1) {
            mCalibrated = false;
        }
        setContentView(R.layout.gyroscope);
        Gyroscope_mmi.gyro = this;
        mCaliData = findViewById(R.id.calibration);
        initButtons();
        testover = false;
        //自校准
        mCaliButton = findViewById(R.id.adjust);
        // The button is hidden, but startCalibration is public and can still be called directly.
        mCaliButton.setVisibility(View.INVISIBLE);
        mCaliButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalibration();
            }
        });
        // Stays disabled until the listener receives its first sensor event.
        mBtnOk.setEnabled(false);
        acc_x = findViewById(R.id.acce_x);
        acc_y = findViewById(R.id.acce_y);
        acc_z = findViewById(R.id.acce_z);
        // Get an instance of the SensorManager
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    /**
     * Stops sensor delivery, waits 100 ms, then sets the property to "1" and straight back to "0".
     * Polling starts 400 ms later, and only if no result has ended the current round.
     */
    public void startCalibration() {
        mCaliButton.setEnabled(false);
        unregisterGy();
        delay(100);
        SystemProperties.set("sys.debug.gysensor_test", "1");
        SystemProperties.set("sys.debug.gysensor_test", "0");
        if (!testover) mHandler.postDelayed(mStartTask, 400);
    }

    private Runnable mStartTask = new Runnable() {
        private int tries = 0;
        public void run() {
            // Polls at most 20 times, 200 ms apart, so about 4 s, posting itself again on mHandler
            // in between. It stops early once testStart sets testover on a pass, fail or error
            // line.
            if (tries < 20 && !testover) {
                Log.d("zhoumingliang", "mstartTask");
                testStart();
                tries++;
                mHandler.postDelayed(this, 200);
                return;
            }
            // Resetting tries gives the next calibration a full 20 polls. Deleting the result file
            // keeps the next round from reading this round's line.
            tries = 0;
            delay(50);
            registerGy();
            mCaliButton.setEnabled(true);
            testover = false;
            File file = new File("/data/sensors");
            if (file.exists()) file.delete();
        }
    };
    private Runnable mStartCalibration = new Runnable() {
        public void run() {
            mCaliButton.setEnabled(false);
            unregisterGy();            //校准的时候不需要注册传感器
            delay(100);
            SystemProperties.set("sys.debug.gysensor_test", "1");
            SystemProperties.set("sys.debug.gysensor_test", "0");
            if (!testover) mHandler.postDelayed(mStartTask, 400);
        }
    };

    /**
     * Looks up the default gyroscope on every call, the same way onResume does, so listening
     * resumes after calibration.
     */
    private void registerGy() {
        Log.d("zhoumingliang-gy", "now register");
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mSensorManager.registerListener(mListener, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterGy() {
        if (mSensorManager != null) {
            Log.d("zhoumingliang-gy", "now unregister");
            mSensorManager.unregisterListener(mListener);
        }
    }

    /**
     * Restores the rotation lock state saved in onResume before returning the result code.
     */
    public void destroy(int result) {
        Util.setRotationLock(this, mIsRotation);    //退出mmi时恢复所有设置
        Intent intent = new Intent();
        setResult(result, intent);
        finish();
    }

    /**
     * Reads only the first line and checks it for "pass", then "fail", then "error". A missing
     * file or any other text leaves testover false, so mStartTask keeps polling.
     */
    private void testStart() {
        Log.d("zhoumingliang", "run!!!!!!!!!");
        try {
            BufferedReader br = new BufferedReader(new FileReader("/data/sensors"), 256);
            String line = null;
            try {
                line = br.readLine();
                if (line != null) {
                    if (line.contains("pass")) {  //校准成功
                        testover = true;
                        mCalibrated = true;
                        adjust_pass = true;
                        mBtnOk.setEnabled(true);
                        Toast.makeText(this, getString(R.string.adjust_ok), Toast.LENGTH_SHORT).show();
                    } else if (line.contains("fail")) { //校准失败
                        testover = true;
                        adjust_pass = false;
                        Toast.makeText(this, getString(R.string.adjust_fail), Toast.LENGTH_SHORT).show();
                    } else if (line.contains("error")) { //校准失败
                        testover = true;
                        adjust_pass = false;
                        Toast.makeText(this, getString(R.string.adjust_error_gy), Toast.LENGTH_SHORT).show();
                    }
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

    /**
     * Sleeps the calling thread; an interrupt is ignored and simply ends the wait early.
     */
    private void delay(int t) {
        try {
            Thread.sleep(t);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        Log.d("Gyroscope", "onResume");
        super.onResume();
        mCalibrated = false;//自校准
        // Saved so that onPause and destroy can put the user's setting back.
        mIsRotation = Util.isRotationLocked(this);
        Log.d("zhoumingliang", "mIsRotation====" + mIsRotation);
        Util.setRotationLock(this, true);       //锁屏，防止自校准的时候屏幕旋转
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mSensorManager.registerListener(mListener, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void onPause() {
        Log.d("Gyroscope", "onPause");
        Util.setRotationLock(this, mIsRotation);    //解锁屏幕
        unregisterGy();    //onPause()的时候取消注册
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A calibration poll still pending would register the listener of this finished activity.
        mHandler.removeCallbacks(mStartTask);
        super.onDestroy();
    }

    private Runnable timeout_exit = new Runnable() {
        public void run() {
            Log.d("Gyroscope", "run--20seconds exit,return fail");
            destroy(0);
        }
    };
    private float angleX = 0;
    private float angleY = 0;
    private float angleZ = 0;
    private boolean mbInited = false;
    private float _angleX = 0;
    private float _angleY = 0;
    private float _angleZ = 0;
    private final SensorEventListener mListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            Log.d("zhoumingliang-gy", "now in listener");
            // The first event only stores its timestamp, because dT needs a previous sample.
            if (timestamp != 0) {
                // nanoseconds to seconds
                final float dT = (event.timestamp - timestamp) * 1e-9f;
                // Axis of the rotation sample, not normalized yet.
                float axisX = event.values[0];
                float axisY = event.values[1];
                float axisZ = event.values[2];
                // Rate in rad/s times dT in s gives radians, converted to degrees: 0.5 rad/s over
                // 0.2 s is 0.1 rad, about 5.73°.
                double anglex = axisX * dT * 180 / Math.PI;
                double angley = axisY * dT * 180 / Math.PI;
                double anglez = axisZ * dT * 180 / Math.PI;
                angleX += anglex;
                angleY += angley;
                angleZ += anglez;
                // Casting to int truncates toward zero, e.g. -1.23456 becomes -1234 and then
                // -1.234.
                acc_x.setText(getString(R.string.acce_X) + (int) (event.values[0] * 1000) / 1000f);
                acc_y.setText(getString(R.string.acce_Y) + (int) (event.values[1] * 1000) / 1000f);
                acc_z.setText(getString(R.string.acce_Z) + (int) (event.values[2] * 1000) / 1000f);
                xvalue = (int) (event.values[0] * 1000) / 1000f;
                yvalue = (int) (event.values[1] * 1000) / 1000f;
                zvalue = (int) (event.values[2] * 1000) / 1000f;
            }
            Log.d("zhoumingliang-gy", "angleX=" + angleX);
            Log.d("zhoumingliang-gy", "angleY=" + angleY);
            Log.d("zhoumingliang-gy", "angleZ=" + angleZ);

            //只要角速度传感器工作了就可以使能pass按钮
            mBtnOk.setEnabled(true);

            // The first event snapshots the accumulated angles as the baseline for later
            // comparisons.
            if (mbInited == false) {
                _angleX = angleX;
                _angleY = angleY;
                _angleZ = angleZ;
                mbInited = true;
            } else {
                if (!mBtnOk.isEnabled()) {
                    if (Math.abs(angleX - _angleX) > 1 && Math.abs(angleY
                            - _angleY) > 1 && Math.abs(angleZ - _angleY) > 1) {
                        if (bSelftestOk) {
                            mTestDataOk = true;
                            if (mCalibrated) {
                                mBtnOk.setEnabled(true);
                            }
                        }
                    }
                }
            }

            // Kept for the next event's dT; it stays 0 only until the first event.
            timestamp = event.timestamp;
        }

    };

}
