/*
 * Runs an accelerometer test screen and reports the outcome to the launching activity through
 * setResult: 1 for pass, -1 for fail or timeout, and 2 for the Home key. Each sensor event updates
 * the X, Y and Z readouts and shows a direction image whenever the device tilts far enough on an
 * axis. Once all four tilt directions have been seen, the OK button is enabled. In vctools test
 * mode the first event decides the result at once from the Z reading. destroy makes sure only one
 * result is sent, since the timeout, buttons, Home key and sensor events can each end the test.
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

public class Acce extends Activity implements SensorEventListener {
	private final String TAG = "Acce";
	private TextView acc_view = null;
	private TextView acc_x = null;
	private TextView acc_y = null;
	private TextView acc_z = null;
	private TextView mCaliData = null;
	Button local_ok_button,mCaliButton;
	private final double sensor_sensity = 7.0;
	private final double sensor_sensity_negavite = -7.0;
	private boolean mTestDataOk = false;
	private boolean mCalibrated = true;

	SensorManager sm = null;
	private boolean adjust_pass = false;
	Sensor mSensor;
	private Handler mHandler = new Handler();
    private ImageView up_png,down_png,left_png,right_png,center_png;
    private boolean mUp = false;
    private boolean mDown = false;
    private boolean mLeft = false;
    private boolean mRight = false;
    private boolean testover = false;
    private boolean mIsRotation = false;
    private boolean mTestResult = false;

    private int count = -1;
    private String testmode = "normal";
    private boolean isResult = true;
    private boolean hasResult = false;
    /**
     * The first call sets hasResult, stops sensor updates, returns res with an empty Intent and
     * finishes; any later call only logs.
     */
    private void destroy(int res) {
        Log.d(TAG, "on destroe res is " + res + "; hasResult is " + hasResult);
        if(hasResult)
            return;
        hasResult = true;
        unregisterAcce();
        setResult(res, new Intent());
        finish();
    }
    /**
     * Posted from onResume; if it runs before any other ending, the test fails with -1.
     */
    Runnable timeOut = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "run: fail test 30seconds back");
            destroy(-1);
        }  
    };

    /**
     * The OK button ends the test as a pass with result 1.
     */
    View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            destroy(1);
		}
    };

    /**
     * The error button ends the test as a fail with result -1.
     */
    View.OnClickListener listener2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            destroy(-1);
		}
    };
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
        // force_cali defaults to 0. testmode may be null, which is harmless because the vctools
        // check calls equals on the literal.
        int force_cali = getIntent().getIntExtra("force_cali",0);
        testmode = getIntent().getStringExtra("testmode");
        if(force_cali == 1)
        {
        	mCalibrated = false;
        }
        Log.d(TAG, "this is onCreate testmode->"+testmode);
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		setContentView(R.layout.accelerator);
		acc_view = findViewById(R.id.acce_textview);
		acc_x = findViewById(R.id.acce_x);
		acc_y = findViewById(R.id.acce_y);
		acc_z = findViewById(R.id.acce_z);
        up_png = findViewById(R.id.up);
        down_png = findViewById(R.id.down);
        left_png = findViewById(R.id.left);
        right_png = findViewById(R.id.right);
        center_png= findViewById(R.id.center);

		mCaliData = findViewById(R.id.calibration);
		
		local_ok_button = findViewById(R.id.ok_button);
		Button error_button = findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        error_button.setOnClickListener(listener2);
        
		// Both buttons start disabled; OK is enabled once all four tilt directions have been seen.
		local_ok_button.setEnabled(false);
		error_button.setEnabled(false);
		mCaliButton = findViewById(R.id.adjust);
		// After a tap the button stays disabled and sensor updates stop until the next onResume
		// registers the listener again.
		mCaliButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mCaliButton.setEnabled(false);
				unregisterAcce();
				// toggle the calibration trigger property
				SystemProperties.set("sys.debug.acc_test", "1");
				// The property is written 1 and then 0, so it ends at 0 and only the change
				// signals calibration.
				SystemProperties.set("sys.debug.acc_test", "0");
			}
		});
	}

	/**
	 * Sleeps on the calling thread and ignores interruption; onPause uses it, so the main thread
	 * blocks for 500 ms there.
	 */
	private void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {

		}
	}

	/**
	 * The Euclidean length of the reading, e.g. (3, 4, 0) gives 5.
	 */
	private float vectorMagnitude(float x, float y, float z) {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	private void unregisterAcce() {
		if (sm != null) {
			sm.unregisterListener(this);//注销传感器监听
		}
	}

	@Override
    protected void onResume() {
		
		super.onResume();
		mSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//加速传感器
		// Registers on each resume. Only destroy and the calibration button unregister, because
		// onPause does not.
		boolean isRegister = sm.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		Log.d(TAG, "this is onResume mIsRotation-->"+mIsRotation+" isRegister-->"+isRegister);
		// The timeout is 30 s, posted on each resume. onPause removes it.
		mHandler.postDelayed(timeOut, 30 * 1000);
	}

    @Override
    protected void onPause() {
    	Log.d(TAG, "this is onPause");
		super.onPause();
        
		// Removing the timeout here and posting it again in onResume restarts the 30-second limit
		// each time the screen comes back.
		mHandler.removeCallbacks(timeOut);
		delay(500);
		
	}

    @Override
    protected void onStop() {
    	Log.d(TAG, "this is onStop");
    	super.onStop();	
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Home ends the test with result 2 on key release, and both its press and its release are
		// consumed. The listed keys are swallowed with no effect, and all other keys get the
		// default handling.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
        {
             if (event.getAction() == KeyEvent.ACTION_UP)
             {
                 Log.d(TAG, "destroy 2");
                 destroy(2);
            }
			return true;
        }
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN:

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:

		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy){
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
        	
        	int sensorType = event.sensor.getType();
        	float[] values = event.values;
        	Log.d("Midtest--accelarator", 
        			"onSensorChanged: " + sensorType
        			+ "X: " + values[0]
        			+ ", Y: " + values[1]
        			+ ", Z: " + values[2]);

        	acc_x.setText(getString(R.string.acce_X) + values[0]);
        	acc_y.setText(getString(R.string.acce_Y) + values[1]);
        	acc_z.setText(getString(R.string.acce_Z) + values[2]);

        // In vctools mode the first event decides: Z above 9 m/s², with the screen roughly facing
        // up, passes, and anything else fails.
        if("vctools".equals(testmode) && isResult ){
            Log.d(TAG, "onSensorChanged: back to lastActivity");
            if(hasResult) {
                Log.d(TAG, "onSensorChanged: hasResult is true, return");
                return;
            }
            if(values[2]>9) {
                destroy(1);
            } else {
                destroy(-1);
            }
            return;
        }
        count++;        	

			float magnitude = vectorMagnitude(values[0],
					values[1], values[2]);
			Log.d("Midtest--accelarator", "magnitude: " + magnitude);

			// The thresholds are fractions of the total magnitude, so they scale with the reading.
			// With magnitude 9.8, Y above 1.96 marks down and Y below -1.96 marks up. The flags
			// only ever change from false to true.
			if (values[1] > magnitude * 0.2) {
				down_png.setVisibility(View.VISIBLE);
				mDown = true;
			} else if (values[1] < magnitude * (-1) * 0.2) {
				up_png.setVisibility(View.VISIBLE);
				mUp = true;
			}

			// The same 20% rule applies to X: positive X marks left and negative X marks right,
			// e.g. X of 2.5 at magnitude 9.8 marks left.
			if (values[0] > magnitude * 0.2) {
				left_png.setVisibility(View.VISIBLE);
				mLeft = true;
			} else if (values[0] < magnitude * (-1) * 0.2) {
				right_png.setVisibility(View.VISIBLE);
				mRight = true;
			}

			// The center image shows when Z is within 80% of the magnitude in either sign, e.g.
			// above 7.84 at 9.8; it does not affect the result.
			if (values[2] > magnitude * 0.80) {
				center_png.setVisibility(View.VISIBLE);
			} else if (values[2] < magnitude * (-1) * 0.80) {
				center_png.setVisibility(View.VISIBLE);

			}

			// The test counts as done, and OK is enabled, only after all four tilt directions have
			// been seen at least once.
			if (mDown && mUp && mLeft && mRight) {
				mTestDataOk = true;
				local_ok_button.setEnabled(true);
			}
        }//sync
    }//end sensor
}
