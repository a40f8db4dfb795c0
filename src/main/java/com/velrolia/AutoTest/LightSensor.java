/*
 * Runs an automatic ambient-light check. While the activity is resumed, readings from the default
 * light sensor arrive and each is shown in lux. The first reading schedules a verdict 200 ms
 * later. The verdict, the buttons and the home key all end the activity through destroy, which
 * returns a result code with an empty intent: 1 for pass, -1 for fail and 2 for home.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

public class LightSensor extends Activity implements SensorEventListener {

	private final String TAG = "Midtest-Light";
	private TextView light = null;
	private boolean light_result = false;
	private float light_value = 0;
	Button local_ok_button;
	private SensorManager sm = null;
	private Sensor lightSensor;
	private int count = -1;
	private boolean testOk = false;
	private Handler mHandler = new Handler();
	private float mPreLightVal;

	private void destroy(int result) {
		setResult(result, new Intent());
		finish();
	}

	/**
	 * Reads testOk when it runs, not when it was posted, so any reading that lands inside the 200
	 * ms window decides the result; a first reading of 0 lux followed by 5 lux gives 1.
	 */
	private Runnable mPassTask = new Runnable() {
		@Override
		public void run() {
			if (testOk) {
				LightSensor.this.destroy(1);
			} else {
				LightSensor.this.destroy(-1);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);

		setContentView(R.layout.lightsensor);
		light = findViewById(R.id.light_result);

		local_ok_button = findViewById(R.id.ok_button);
		Button local_error_button = findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

		// -1 marks that no reading has arrived yet. Both buttons start disabled and nothing in
		// this class enables them, so the outcome comes from mPassTask or the home key.
		mPreLightVal = -1;
		local_ok_button.setEnabled(false);
		local_error_button.setEnabled(false);
		writeValue("30");
	}

	public void onSensorChanged(SensorEvent event) {
		// Locks on the activity so that count, testOk and mPreLightVal are updated together for
		// each reading.
		synchronized (this) {
			int sensorType = event.sensor.getType();
			float[] values = event.values;
			Log.d(TAG, "onSensorChanged: " + sensorType + "distance/light: "
					+ values[0]);

			if (sensorType == Sensor.TYPE_LIGHT) {
				light.setText(" " + values[0] + " lux");
				if (mPreLightVal != -1 && mPreLightVal != values[0]) {
				}
				mPreLightVal = values[0];

				// The cast truncates toward zero, so 0.7 lux counts as dark and fails, while 1.2
				// lux passes.
				if ((int) mPreLightVal != 0) {
					count++;
					testOk = true;
				} else {
					count++;
					testOk = false;
				}
				// count starts at -1, so it reaches 0 on the first reading, and the verdict is
				// posted for that reading.
				if (count == 0)
					mHandler.postDelayed(mPassTask, 200);
				Log.d("Midtest-light proximity:", "SENSOR_LIGHT");
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, "onAccuracyChanged: " + "sensor: " + sensor.getType()
				+ ", accuracy: " + accuracy);
	}

	private boolean writeValue(String value) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "this is onResume");
		// Registered here and removed in onStop, so no readings arrive while the activity is not
		// visible; the fastest delivery rate is requested.
		sm.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "this is onStop");
		sm.unregisterListener(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		writeValue("60");
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LightSensor.this.destroy(1);
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LightSensor.this.destroy(-1);
		}
	};

	/**
	 * The home key ends the test with result 2 when it is released, and both its press and release
	 * are consumed. The listed keys are swallowed with no effect, and anything else, such as back,
	 * goes to the default handling.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();

		switch (keyCode) {

		case KeyEvent.KEYCODE_HOME:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				destroy(2);
			}
			return true;

		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MENU:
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
