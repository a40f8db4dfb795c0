/*
 * Runs an interactive proximity-sensor check. The activity listens to the default proximity
 * sensor, shows each reading, tracks the smallest and largest value, and shows PASS once the
 * reading has changed at least twice. Two follow-up steps depend on those readings: the calibrate
 * button and then the black-card button each toggle a system property, unregister the listener and
 * poll /data/sensors on the main handler until a line containing "pass" or "fail" appears, after
 * which listening resumes. The OK button is enabled by a proximity event that arrives after both
 * the calibration and black-card steps have passed. Every exit goes through destroy(), which
 * restores automatic brightness if it was on at start and returns the calibration flag and the min
 * and max readings with a result code.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 *
 * proxiTest AP test
 *
 */
public class Proximity_mmi extends Activity implements SensorEventListener {
    /*******************************************************************
     ** CONSTANTS
     *******************************************************************/
    private final String TAG = "Midtest-proximity";
    /*******************************************************************
     ** MEMBER VARIABLES
     *******************************************************************/
    private TextView prox = null;
    private LinearLayout outlayout;
    private SensorManager sm = null;
    private Sensor proxSensor;
    /**
     * Set by testStart() when it reads a pass or fail line. It stops further calibration polls and
     * is cleared again when mStartTask finishes.
     */
    private boolean testover = false;
    /**
     * Counterpart of testover for the black-card poll. It is set by testStart2() and cleared when
     * mStartTask2 finishes.
     */
    private boolean testover2 = false;
    /**
     * True once the black-card poll reads a pass line. Together with mCalibrated, it lets any
     * later proximity event enable the OK button.
     */
    private boolean blackcard = false;
    /**
     * Brightness mode found at start, written by isAutoBrightness(). destroy() switches automatic
     * mode back on only when this is true. Because the field is static, it keeps its value across
     * instances of the activity.
     */
    private static boolean orgValue;
    Button    local_ok_button;

    Button mCaliButton;
    Button mGetAdc;

    /**
     * Latest proximity reading truncated to int, so 5.0 becomes 5 and 0.0 becomes 0.
     */
    int value = -1;
    /**
     * -1 means no reading yet. The first event seeds both minValue and maxValue, and both are
     * returned to the caller as the min and max extras.
     */
    private int minValue = -1;
    private int maxValue = -1;
    private TextView info3;
    TextView infopass;
    private boolean mTestDataOk = false;
    /**
     * Set only by a pass line from the calibration poll. It is returned as the adjust extra and
     * must be true before the black-card or OK button can be enabled.
     */
    private boolean mCalibrated = false;
    /**
     * Counts readings that differed from the previous one; more than one is needed for PASS. It is
     * reset only in onCreate.
     */
    private int mChangeTime = 0;
    private Handler mHandler = new Handler();

    /**
     * Set to the running instance in onCreate and not cleared anywhere in this class.
     */
    public static Proximity_mmi proxI = null;

    /**
     * Single exit path. Result codes are 1 from OK, -1 from the error button, 2 from releasing
     * HOME and 0 from mPassTask. If no sensor event arrived, min and max are still -1.
     */
    public void destroy(int ret) {
        if(orgValue){
            startAutoBrightness(this);
        }

        Intent intent = new Intent();
        intent.putExtra("adjust", mCalibrated);
        intent.putExtra("min", minValue);
        intent.putExtra("max", maxValue);
        setResult(ret, intent);
        finish();
    }

    /**
     * Writing Settings.System needs the WRITE_SETTINGS permission granted to the app.
     */
    private static void startAutoBrightness(Activity activity){
        Settings.System.putInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Log.d("zhoumingliang", "Setting AutoBrightness =true");
    }

    private static void stopAutoBrightness(Activity activity){
        Settings.System.putInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Log.d("zhoumingliang", "Setting AutoBrightness =false");
    }

    /**
     * Also records the mode in orgValue. If the setting is missing, the exception is logged, false
     * is returned and orgValue keeps its previous value.
     */
    private static boolean isAutoBrightness(Activity activity){

        boolean automicBrightness = false;
        try {

            automicBrightness = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            orgValue = automicBrightness;
            Log.d("zhoumingliang",
                    "get AutoBrightness="+automicBrightness);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("zhoumingliang",e.toString());
        }
        return automicBrightness;

    }

    //--------------------------------------------------
    // Activity methods
    //--------------------------------------------------

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getIntExtra("force_cali", 0) == 1) {
            mCalibrated = false;
        }

        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proxSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        setContentView(R.layout.proxi);
        proxI = this;
        // find out fields for drawing
        prox = this.findViewById(R.id.info);
        String title = getString(R.string.proximity_sensor_test);
        if (prox == null) {
            prox = this.findViewById(R.id.info);
        }
        if (prox != null) {
            prox.setText(title + ":");
        }

        // disable auto brightness during the test; restored in destroy()
        boolean isAutoBrightness = isAutoBrightness(Proximity_mmi.this);
        // Manual mode is forced only when automatic was on, matching the orgValue check that
        // destroy() relies on.
        if(isAutoBrightness){
            stopAutoBrightness(Proximity_mmi.this);
        }
        local_ok_button = findViewById(R.id.ok_button);
        Button err = findViewById(R.id.error_button);
        outlayout = findViewById(R.id.out_layout);
        // OK exits with result 1 and the error button with -1, both through destroy().
        local_ok_button.setOnClickListener(listener);
        err.setOnClickListener(listener2);
        blackcard = false;
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mPreProxVal = -1;
        mChangeTime = 0;
        // All three action buttons start disabled and are enabled in order: calibrate after two
        // value changes, black card after a zero reading once calibrated, and OK after both the
        // calibration and black-card passes.
        local_ok_button.setEnabled(false);
        mCaliButton = findViewById(R.id.adjust);
        mCaliButton.setEnabled(false);
        mGetAdc = findViewById(R.id.getadc);
        mGetAdc.setEnabled(false);
        mGetAdc.setText(R.string.blackcardtest);
        info3 = findViewById(R.id.adcvalue);

        // The black-card flow follows startCalibration(): stop listening, toggle the property,
        // then poll the result file starting 1000 ms later.
        mGetAdc.setOnClickListener(new View.OnClickListener() {
             @Override
            public void onClick(View v) {
                unregisterP();
                // The property goes to 1 and straight back to 0; the outcome is then read only
                // from /data/sensors.
                SystemProperties.set("sys.debug.blackcard_test", "1");
                SystemProperties.set("sys.debug.blackcard_test", "0");
                if (!testover2) {
                    mHandler.postDelayed(mStartTask2, 1000);
                }
            }
        });

        TextView caliValue = findViewById(R.id.calivalue);
        infopass = findViewById(R.id.info2);


        mCaliButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                startCalibration();
            }
        });

    }

    /**
     * Entry point for the calibration flow. The button stays disabled until testStart() reads a
     * pass or a later changed reading re-enables it. The listener is off until polling ends, so no
     * readings arrive in the meantime.
     */
    public void startCalibration() {
        mCaliButton.setEnabled(false);
        unregisterP();
        SystemProperties.set("sys.debug.psensor_test", "1");
        SystemProperties.set("sys.debug.psensor_test", "0");
        if (!testover) {
            mHandler.postDelayed(mStartTask, 500);
        }
    }

    private void registerPL() {
        // Uses the fastest delivery rate, the same rate onResume() registers with.
        sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void unregisterP() {
        if (null != sm) {
            sm.unregisterListener(this);
        }
    }

    // polls /data/sensors for the calibration result
    private Runnable mStartTask = new Runnable() {
        // mHandler was created on the main thread, so each try and its file read run there; the
        // task posts itself again for the next try. 20 tries at 200 ms take at least 4000 ms. The
        // polling ends early once testStart() sees "pass" or "fail".
        int tries = 0;
        public void run() {
            if (tries < 20 && !testover) {
                Log.d("zhoumingliang", "mstartTask");
                testStart();
                mHandler.postDelayed(this, 200);
                tries++;
                return;
            }
            // Reached after the 20th try or once a result was read. The counter resets so the next
            // calibration starts from zero, listening resumes, testover is cleared, and the file
            // is deleted so a later run can't read a stale line.
            tries = 0;
            registerPL();
            testover = false;
            File sensors = new File("/data/sensors");
            if (sensors.exists()) {
                sensors.delete();
            }
        }
    };

    // polls /data/sensors for the black card test result
    private Runnable mStartTask2 = new Runnable() {
        // Same retry scheme as mStartTask, with its own counter. The first read comes 1000 ms
        // after the click, so the 20 reads end no earlier than 5000 ms after it.
        int tries = 0;
        public void run() {
            if (tries < 20 && !testover2) {
                Log.d("zhoumingliang", "mstartTask");
                testStart2();
                mHandler.postDelayed(this, 200);
                tries++;
                return;
            }
            tries = 0;
            // The black-card click unregistered the listener; the next event can then enable OK.
            registerPL();
            testover2 = false;
            // Deleting the file keeps a stale pass or fail line from ending the next poll on its
            // first read.
            File sensors = new File("/data/sensors");
            if (sensors.exists()) {
                sensors.delete();
            }
        }
    };
    /**
     * Reads one line per try. "pass" is checked first, so a line holding both words counts as a
     * pass. A line with neither word, an empty file or a missing file leaves testover false, and
     * the poll tries again.
     */
    private void testStart() {
        Log.d("zhoumingliang", "run!!!!!!!!!");
        try {
            BufferedReader br = new BufferedReader(new FileReader("/data/sensors"), 256);
            try {
                String line = br.readLine();
                if (line != null) {
                    if (line.contains("pass")) {
                        testover = true;
                        Toast.makeText(Proximity_mmi.this, getString(R.string.adjust_getadc_ok), Toast.LENGTH_SHORT).show();
                        // Re-enables the button that startCalibration() disabled, allowing another
                        // calibration.
                        mCaliButton.setEnabled(true);
                        mCalibrated = true;
                    } else if (line.contains("fail")) {
                        testover = true;
                        // A fail leaves mCalibrated unchanged and the button disabled until a
                        // changed reading re-enables it.
                        Toast.makeText(Proximity_mmi.this, getString(R.string.adjust_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing in finally runs even when parsing throws; an IOException from close
                // lands in the outer catch.
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same file and matches the same way as testStart(). Only a pass changes blackcard,
     * and a pass also shows its text in info3.
     */
    private void testStart2() {
        Log.d("zhoumingliang", "run!!!!!!!!!");
        try {
            BufferedReader br = new BufferedReader(new FileReader("/data/sensors"), 256);
            try {
                String line = br.readLine();
                if (line != null) {
                    if (line.contains("pass")) {
                        testover2 = true;
                        blackcard = true;
                        info3.setText(getString(R.string.adjust_blackcard_ok));
                        Toast.makeText(Proximity_mmi.this, getString(R.string.adjust_blackcard_ok), Toast.LENGTH_SHORT).show();
                    } else if (line.contains("fail")) {
                        testover2 = true;
                        Toast.makeText(Proximity_mmi.this, getString(R.string.adjust_blackcard_fail), Toast.LENGTH_SHORT).show();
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
     * Exits with result 0 through destroy().
     */
    private Runnable mPassTask = new Runnable() {
        public void run() {
            destroy(0);
        }
    };


    private void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {

        }
    }

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            destroy(1);
        }
    };

    View.OnClickListener listener2 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            destroy(-1);
        }
    };

    /**
     * Previous raw reading as a float. -1 means none yet, so the first event after onCreate never
     * counts as a change.
     */
    private float mPreProxVal;
    //--------------------------------------------------
    // SensorEventListener methods
    //--------------------------------------------------

    /*
     * (non-Javadoc)
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
     */
    private int count = -1;
    /**
     * True when the last truncated reading was non-zero.
     */
    private boolean testOk = false;
    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            int sensorType = event.sensor.getType();

            Log.d(TAG, "onSensorChanged: " + sensorType + " distance/light: " + event.values[0]);
            switch (sensorType) {
                case Sensor.TYPE_PROXIMITY:
                    value =  (int) event.values[0];
                    // Checked on every proximity event, changed or not, so OK is enabled by the
                    // first reading after both passes.
                    if(blackcard && mCalibrated) {
                        local_ok_button.setEnabled(true);
                    }
                    if (minValue < 0) {
                        minValue = value;
                    }
                    if (maxValue < 0) {
                        maxValue = value;
                    }
                    if (value < minValue) {
                        minValue = value;
                    }
                    if (value > maxValue) {
                        maxValue = value;
                    }

                    if (value != 0) {
                        testOk = true;
                        count++;
                    } else {
                        testOk = false;
                        count++;
                    }

                    int curProxVal;
                    // Compares raw floats. For readings 5, 0, 5: the first is no change (previous
                    // was -1), the second gives mChangeTime 1 and only updates the text, and the
                    // third gives 2 and shows PASS. Repeated equal readings never count.
                    if (mPreProxVal != -1 && mPreProxVal != event.values[0]) {
                        // the value must change more than once before the test passes
                        mChangeTime++;
                        if (mChangeTime > 1) {
                            mTestDataOk = true;
                            curProxVal = (int)event.values[0];
                            // PASS and the button updates sit inside this null check, so they
                            // happen only when the info view exists.
                            if (prox != null) {
                                String title = getString(R.string.proximity_sensor_test);
                                prox.setText(title + ": " + curProxVal);
                                infopass.setText("PASS");
                                Log.d("zhoumingliang","-------1-------" + mCalibrated + "  " + mTestDataOk);
                                Log.d("zhoumingliang","-------2-------" + (event.values[0] == 0));
                                // The black-card button is enabled only on a changed reading of
                                // exactly 0 after calibration has passed; mTestDataOk is already
                                // true at this point.
                                if(event.values[0] == 0 && mCalibrated && mTestDataOk) {
                                    mGetAdc.setEnabled(true);
                                }
                                // Enabled on every change past the second, which also re-enables
                                // calibration after a failed run.
                                mCaliButton.setEnabled(true);
                            }
                        } else {
                            curProxVal = (int)event.values[0];

                            if (prox != null) {
                                String title = getString(R.string.proximity_sensor_test);
                                prox.setText(title + ": " + curProxVal);
                            }
                            Log.d("wangjian","-------2-------");
                        }
                    } else {
                        curProxVal = (int)event.values[0];

                        if (prox != null) {
                            String title = getString(R.string.proximity_sensor_test);
                            prox.setText(title + ": " + curProxVal);
                        }
                        Log.d("wangjian","-------3-------");
                    }


                    // Stored after the comparison above so the next event compares against this
                    // reading.
                    mPreProxVal = event.values[0];

                    // Only a reading of exactly 1.0 turns the text blue; any other value, such as
                    // 0 or 5, shows black.
                    if(mPreProxVal == 1) {
                        if (prox != null) {
                            prox.setTextColor(Color.BLUE);
                        }
                    } else {
                        if (prox != null) {
                            prox.setTextColor(Color.BLACK);
                        }
                      }
                    Log.d("Midtest-light proximity:", "SENSOR_PROXIMITY"
                    );
                    break;
            }
        }
    }


    /*
     * (non-Javadoc)
     * @see
     * android.hardware.SensorEventListener#onAccuracyChanged(android.hardware
     * .Sensor, int)
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("Midtest--light proximity", "onAccuracyChanged: sensor: " + sensor.getType() + ", accuracy: "
                + accuracy);
    }

    //--------------------------------------------------
    // Override
    //--------------------------------------------------

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Midtest-light proximity:", "this is onResume!");
        // Registers again each time the activity resumes, pairing with the unregister in onStop().
        sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_FASTEST);

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        Log.d("Midtest-light proximity:", "this is onStop!");
        // Stops readings whenever the activity is no longer visible.
        sm.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A calibration or black-card poll still pending would register this finished activity.
        mHandler.removeCallbacks(mStartTask);
        mHandler.removeCallbacks(mStartTask2);
        super.onDestroy();
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("Midtest-light proximity:", "receive key " + event.getKeyCode());
        // HOME is consumed on both key actions and exits with result 2 on release. The other
        // listed keys are swallowed, so they reach neither the views nor the default handling. Any
        // other key, including BACK, goes to super.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    destroy(2);
                }
                return true;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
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
