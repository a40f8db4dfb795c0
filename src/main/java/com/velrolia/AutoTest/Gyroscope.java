/*
 * Tests the gyroscope inside a TestActivity and reports the outcome through destroy or a
 * broadcast. onCreate reads the force_cali, testmode and mode extras, wires the calibration button
 * to startCalibration, starts CaliAsyncTask when mode is "calibration_gs", and posts a 30 s
 * failure timeout. onResume locks rotation and registers mListener, which integrates rates into
 * angles and calls destroy(1) on its second event. onPause restores rotation and removes the
 * listener and the timeout. startCalibration runs SensorCalUtils.calibrateSensor off the UI
 * thread, while CaliAsyncTask runs a shell self-test whose outcome setResultForMmi broadcasts.
 */
package com.velrolia.AutoTest;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Gyroscope extends TestActivity{
    Button mCaliButton;
    private Sensor mGyroscope;
    private SensorManager mSensorManager;
    /**
     * Holds the rotation-lock state saved in onResume, which onPause restores.
     */
    private boolean mIsRotation = false;
    
    private TextView acc_x = null;
    private TextView acc_y = null;
    private TextView acc_z = null;
    private TextView mCaliData = null;
    private float angleX = 0.0f;
    private float angleY = 0.0f;
    private float angleZ = 0.0f;
    private boolean mbInited = false;

    private float _angleX  = 0.0f;
    private float _angleY  = 0.0f;
    private float _angleZ  = 0.0f;
    
    private float[] mGData = new float[3];
	private float[] mGDataClick = new float[3];
    private int ACCE_DIFF_MAX = 1;
    private boolean bSelftestOk = false;
    
	/**
	 * Run by CaliAsyncTask only when mode is "calibration_gs". runCommand hands the whole string
	 * to Runtime.exec, which splits it on whitespace.
	 */
	private static String GYRO_COMMAND ="sensors_test 5 g c";
	private String mode;

    //auto test
    private boolean testover =true;
    private Handler mHandler = new Handler();
    private boolean adjust_pass = false;
    private boolean mTestDataOk = false;
    private boolean mCalibrated = true;
    /**
     * Only "vctools" makes startCalibration end the activity. onCreate overwrites this default
     * with the intent extra, which is null when that extra is absent.
     */
    private String testMode = "normal";

    /**
     * Posted for 30000 ms in onCreate and fails the test unless something ends the activity first.
     * onPause removes it, and onResume does not post it again.
     */
    private Runnable timeout_exit = new Runnable() {
        public void run() {
            Log.d("Gyroscope", "run--30seconds exit,return fail");
          destroy(-1);
       }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives 0 for force_cali and null for the two strings, and a null string
        // fails the equals checks below.
        int forceCali = intent.getIntExtra("force_cali", 0);
	    testMode = intent.getStringExtra("testmode");
	    mode = intent.getStringExtra("mode");
	    if(forceCali == 1){
		    mCalibrated = false;
		}
        setContentView(R.layout.gyroscope);
	    mCaliData = findViewById(R.id.calibration);
	    
	    initButtons();
        // Clearing this allows exactly one calibration run. startCalibration sets it again, so
        // further clicks do nothing.
        testover =false;
	    Log.d("Gyroscope", "forceCali:"+forceCali+",testMode:"+testMode+",mode:"+mode);
	    mCaliButton = findViewById(R.id.adjust);
        mCaliButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			startCalibration(); 
			}
	    });
	  
        // Only mode "calibration_gs" runs the shell self-test, and its outcome goes out through
        // setResultForMmi.
        if ("calibration_gs".equals(mode)) {
			new CaliAsyncTask().execute(GYRO_COMMAND);
		}
        // Keeps the inherited OK button disabled for the whole test.
        mBtnOk.setEnabled(false);

        acc_x = findViewById(R.id.acce_x);
        acc_y = findViewById(R.id.acce_y);
        acc_z = findViewById(R.id.acce_z);
        
	    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mHandler.postDelayed(timeout_exit, 30000);
    }
    
    /**
     * Looks up the default gyroscope on each resume and stores it in mGyroscope, which
     * startCalibration passes to SensorCalUtils.
     */
    private void registerGy() {
	    Log.d("tester_b-gy", "now register");
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mSensorManager.registerListener(mListener, mGyroscope,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterGy() {
        if (mSensorManager != null) {
	    	Log.d("tester_b-gy", "now unregister");
            mSensorManager.unregisterListener(mListener);
        }
    }
    private float timestamp;
    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
	       	Log.d("tester_b-gy", "now in listener");
            // The first event only records its timestamp, because timestamp starts at 0. From then
            // on dT is the gap in seconds, and each rate in rad/s is integrated into degrees. For
            // example, events 20,000,000 ns apart at 1 rad/s add 0.02 × 180 / π ≈ 1.146 degrees.
            if (timestamp != 0) {
                final float dT = (event.timestamp - timestamp) * (1.0f / 1000000000.0f);
                angleX += (event.values[0] * dT * 180) / Math.PI;/*rate in rad/s, integrate and convert to degrees*/
                angleY += (event.values[1] * dT * 180) / Math.PI;
                angleZ += (event.values[2] * dT * 180) / Math.PI;

                // Each rate is truncated toward zero to three decimals. For example, 0.12345
                // becomes 123 / 1000.0 = 0.123, and -0.12345 becomes -0.123.
                acc_x.setText(getString(R.string.acce_X)
                        + ((int) (event.values[0]*1000))/1000.0f);
                acc_y.setText(getString(R.string.acce_Y)
                        + ((int) (event.values[1]*1000))/1000.0f);
                acc_z.setText(getString(R.string.acce_Z)
                        + ((int) (event.values[2]*1000))/1000.0f);
		    mCalibrated = true;
                // The second event passes the test whatever its values are.
                destroy(1);
            }
            Log.d("tester_b-gy", "angleX="+angleX);
            Log.d("tester_b-gy", "angleY="+angleY);
            Log.d("tester_b-gy", "angleZ="+angleZ);

            // Stored after the check, so the next event measures its gap from this one.
            timestamp = event.timestamp;
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }
    };

    /**
     * Reports the calibration_gs outcome by broadcast. Result 1 sends "pass" and anything else
     * sends "fail", and the same word is stored under "gs" in Util.mHash. It finishes without
     * setting an activity result.
     */
    private void setResultForMmi(int result) {
        Intent intent = new Intent();
        intent.setAction("com.mmi.helper.response");
        intent.putExtra("type", "calibration_gs");

        if (result == 1)
        {
            intent.putExtra("value", "pass");
            Util.mHash.put("gs","pass");
        }
        else
        {
            intent.putExtra("value", "fail");
            Util.mHash.put("gs","fail");
        }
        sendBroadcast(intent);
        this.finish();
    }


    /**
     * Joins the pieces with no separator and runs them as one process. Only stdout lines
     * containing "sensortest" count, and the last one with PASS, FAIL or ERROR decides: PASS gives
     * 0, FAIL -1 and ERROR -2, with PASS winning over FAIL on one line. With no such line, or on
     * an exception, the value reached so far is returned, which is -1 by default.
     */
    private static int runCommand(String[] commands) {
        StringBuilder cmdString = new StringBuilder();
        int value = -1;

        for (String cmd : commands) {
            cmdString.append(cmd);
        }

        Log.d("Gyroscope", "runCommand: cmd>>" + cmdString.toString());

        try {
            Process process = Runtime.getRuntime().exec(cmdString.toString());
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            // Example: "sensortest FAIL" followed by "sensortest PASS" returns 0, because each
            // matching line overwrites value.
            while ((line = br.readLine()) != null) {
                Log.d("Gyroscope", "--------" + line);
                if (line.contains("sensortest")) {
                    if (line.contains("PASS")) {
                        value = 0; // pass
                    } else if (line.contains("FAIL")) {
                        value = -1; // fail
                    } else {
                        if (line.contains("ERROR")) {
                            value = -2; // error code
                        }
                    }
                }
            }
            // The exit code is only logged and does not change the returned value.
            if (process.waitFor() == 0) {
                Log.d("Gyroscope", "command success");
            } else {
                Log.d("Gyroscope", "command failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }
    
	/**
	 * Runs runCommand off the UI thread. A result of 0 becomes a pass broadcast, and any other
	 * code, -1 or -2, becomes a fail.
	 */
	class CaliAsyncTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... commands) {
			return runCommand(commands);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				setResultForMmi(1);
			} else {
				setResultForMmi(-1);
			}
		}
	}

	/**
	 * Builds a new AsyncTask on each call but executes it only while testover is false.
	 */
	private void startCalibration() {
        AsyncTask<Void, Void, Integer> calibrateTask =
                new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                Log.d("Gyroscope", "onPreExecute");
                mCaliButton.setEnabled(false);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                Log.d("Gyroscope", "doInBackground");
                int value;
                String result = SensorCalUtils.calibrateSensor(mGyroscope, 2);
                        String szCaliStatus =
                                result.substring(result.indexOf(":") + 1);
                        if (szCaliStatus.equals("1;")) {
                            value = 0;
                            Log.d("GyroCal",
                                    result.substring(result.indexOf(":") + 1));
                        } else {
                            value = -1;
                            Log.d("GyroCal",
                                    result);
                        }
                        return value;
                  }

            @Override
            protected void onPostExecute(Integer result) {
                Log.d("Gyroscope", "onPostExecute value = " + result);

                if ("vctools".equals(testMode)) {
                    if(result == 0) {
                    	mCalibrated = true;
                    	destroy(1);
                    } else if (result == -1) {
                   	 	mCalibrated = false;
                        destroy(-1);
                   }else {
                   	 	mCalibrated = false;
                        destroy(-1);
                   }
                }
            }
        };
        if(!testover){
        	testover = true;
            calibrateTask.execute();
        }
    }

    @Override
    protected void onResume() {
    	Log.d("Gyroscope", "onResume");
        super.onResume();
        mCalibrated = false;
        mIsRotation = Util.isRotationLocked(this);
        Log.d("tester_b", "mIsRotation===="+mIsRotation);
        Util.setRotationLock(this, true);
        registerGy();
    }


    @Override
    protected void onPause() {
        Log.d("Gyroscope", "onPause");
    	Util.setRotationLock(this, mIsRotation);
        unregisterGy();
        mHandler.removeCallbacks(timeout_exit);
        super.onPause();
    }
}
