/*
 * Checks the vibration motor by comparing accelerometer motion while the motor runs with motion
 * before it starts. A timer commands a 2-second vibration at 2 s and every 4 s after, up to five
 * times. Meanwhile onSensorChanged keeps per-axis minimum and maximum values in a still set and a
 * vibration set. From 4 s on, each sensor event asks hasVibrator whether the range difference
 * reaches a threshold and, if so, ends with result 1. At 7 s sampling stops and pass and fail
 * buttons appear, backed by a 30-second timeout that ends with -1.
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
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Motor extends Activity implements View.OnClickListener, SensorEventListener {

    TextView x_range_no;
    TextView z_range_no;
    private int mTestCount = 0;
    SensorManager sm = null;
    Sensor mSensor;
    /**
     * Each max starts at -1000 and each min at 1000 so the first sample replaces both; until a set
     * gets a sample its range is -1000 - 1000 = -2000.
     */
    float x_max = -1000.0f, x_min = 1000.0f, y_max = -1000.0f, y_min = 1000.0f,
            z_max = -1000.0f, z_min = 1000.0f, vx_max = -1000.0f, vx_min = 1000.0f,
            vy_max = -1000.0f, vy_min = 1000.0f, vz_max = -1000.0f, vz_min = 1000.0f;
    Vibrator mVibrator;
    /**
     * Set true by the first vibration command and never set back to false here, so every later
     * sample goes to the vibration set.
     */
    boolean isVibration = false;

    boolean canTest = true;
    /**
     * Turned on by a timer 4000 ms after onCreate; from then on every sensor event runs
     * hasVibrator.
     */
    boolean canCheck = false;

    Timer mTimerStart, mTimerStop;
    private Button passBtn, failBtn;
    //7s后停止检测并显示通过/失败按钮
    private boolean hasShowBtn = false;
    private Runnable showBtnRun = new Runnable() {
        @Override
        public void run() {
            // Stops sampling first, so no automatic pass can happen once the buttons are shown.
            sm.unregisterListener(Motor.this, mSensor);
            Log.e("Motor", "begin show btn");
            // Button display is handed to the main-looper handler, where message 1 shows them and
            // starts the 30 s timeout.
            handler.sendEmptyMessage(1);
            hasShowBtn = true;
        }
    };
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.e("Motor", "hasTime motor");
                handler.postDelayed(timeOut, 30 * 1000);
                showButton();
                return;
            }
            super.handleMessage(msg);
        }
    };
    //防止死等
    private Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            Log.e("Motor", "motor fail by time out run");
            destroy(-1);
        }
    };

    public void showButton() {
        passBtn.setVisibility(View.VISIBLE);
        passBtn.setOnClickListener(v -> {
            // Each button cancels the timeout before finishing so it cannot report a second
            // result.
            handler.removeCallbacks(Motor.this.timeOut);
            Log.e("Motor", "motor success by click");
            destroy(1);
        });
        failBtn.setVisibility(View.VISIBLE);
        failBtn.setOnClickListener(v -> {
            handler.removeCallbacks(Motor.this.timeOut);
            Log.e("Motor", "motor fail by click");
            destroy(-1);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.motor_layout);
        Log.d("Motor", "onCreate: ");
        x_range_no = findViewById(R.id.show_x_data);
        z_range_no = findViewById(R.id.show_z_data);
        passBtn = findViewById(R.id.test_pass);
        failBtn = findViewById(R.id.test_fail);
        x_range_no.setText(R.string.testing);
        z_range_no.setText(R.string.waiting);
        mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        registerG();
        //4s后才采集判断马达的状态
        mTimerStop = new Timer();
        mTimerStop.schedule(new TimerTask() {

            @Override
            public void run() {
                canCheck = true;
            }
        }, 4000);

        mTimerStart = new Timer();
        //启动定时器，命令马达震动
        mTimerStart.schedule(new TimerTask() {
            @Override
            public void run() {
                //定时切换震动模式
                mTestCount++;
                // Vibration commands run at 2, 6, 10, 14 and 18 s; from the sixth tick on, the
                // task returns without vibrating while the timer keeps ticking.
                if (mTestCount > 5) {
                    Log.e("Motor", "motor has out count,next  check by click");
                    return;
                }
                long[] pattern = {50, 2000, 50}; // 停止 开启 停止
                // Repeat index -1 plays the pattern once: 50 ms off, 2000 ms on, 50 ms off.
                mVibrator.vibrate(pattern, -1);
                isVibration = true;
            }
        }, 2000, 4000);
        //7s后停止检测，显示按钮
        handler.postDelayed(showBtnRun, 7 * 1000);
    }

    private void registerG() {
        sm = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        boolean isRegister = sm.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_GAME);
        Log.d("Motor", "registerG: isRegister-->" + isRegister);
    }

    private void destroy(int result) {
        // Exiting before 7 s removes the pending button task so it does not run after finish.
        if (!hasShowBtn) {
            handler.removeCallbacks(showBtnRun);
        }
        if (null != sm) {
            sm.unregisterListener(this);
        }

        setResult(result, new Intent());
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the sensor, stops any vibration and cancels both timers so no tick runs after
        // the activity is gone.
        sm.unregisterListener(this);
        mVibrator.cancel();
        mTimerStart.cancel();
        mTimerStop.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.d("Motor", "onSensorChanged: ");
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (canTest) {
            if (isVibration == false) {
                if (x > x_max)
                    x_max = x;
                if (x < x_min)
                    x_min = x;
                if (y > y_max)
                    y_max = y;
                if (y < y_min)
                    y_min = y;
                if (z > z_max)
                    z_max = z;
                if (z < z_min)
                    z_min = z;
            } else {
                if (x > vx_max)
                    vx_max = x;
                if (x < vx_min)
                    vx_min = x;
                if (y > vy_max)
                    vy_max = y;
                if (y < vy_min)
                    vy_min = y;
                if (z > vz_max)
                    vz_max = z;
                if (z < vz_min)
                    vz_min = z;
            }

            // Runs on every event after 4 s, so the first event whose ranges reach the threshold
            // ends the test with 1.
            if (canCheck) {
                if (hasVibrator())
                    destroy(1);
            }


        }

    }

    private boolean hasVibrator() {
        // Only the X and Z axes decide, each as vibration range minus still range.
        double nx = x_max - x_min;
        double nz = z_max - z_min;
        double vx = vx_max - vx_min;
        double vz = vz_max - vz_min;
        x_range_no.setText("Xrange=" + Math.abs(vx - nx));
        z_range_no.setText("Zrange=" + Math.abs(vz - nz));

        //变化阈值判断，经验值
        Log.i("Motor", "wuys--n=" + Math.abs(vx - nx) + "  v=" + Math.abs(vz - nz)
                + "\n range_xv=" + vx + " ,rangexn=" + nx
                + "\n ,range_zv=" + vz + " ,range_zn=" + nz);
        // Either axis is enough; e.g. a still X range of 0.02 and a vibration X range of 0.10 give
        // 0.08 >= 0.06, so true.
        if ((Math.abs(vx - nx) >= 0.06f) || (Math.abs(vz - nz) >= 0.1f)) {
            return true;
        } else {
            return false;
        }

    }
}
