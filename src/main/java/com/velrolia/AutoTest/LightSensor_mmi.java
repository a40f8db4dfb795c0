/*
 * Runs a manual ambient-light check that also records the range of light seen. Each reading from
 * the default light sensor is shown in lux and folded into a minimum and maximum of its whole-lux
 * value. The OK button unlocks once two consecutive readings differ, while the error button is
 * usable from the start. The buttons and the home key exit through destroy, which returns the
 * result code together with the "min" and "max" extras: 1 for OK, -1 for error and 2 for home.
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

public class LightSensor_mmi extends Activity implements SensorEventListener {

	private final String TAG = "Midtest-Light";
	private TextView light = null;
	private boolean light_result = false;
	private float light_value = 0;
	Button local_ok_button;
	private SensorManager sm = null;// 传感器管理器
	private Sensor lightSensor;// 环境光传感器
	private int count = -1;
	private boolean testOk = false;
	private Handler mHandler = new Handler();
	private float mPreLightVal;
	public static LightSensor_mmi lightInstance = null;
	int value = -1;
	/**
	 * Both stay -1 until the first light reading and then hold the smallest and largest truncated
	 * lux values, so -1 in the extras means no reading arrived.
	 */
	private int minValue = -1;
	private int maxValue = -1;

	public void destroy(int result) {
		Intent intent = new Intent();
		intent.putExtra("min", minValue);
		intent.putExtra("max", maxValue);
		LightSensor_mmi.this.setResult(result, intent);
		LightSensor_mmi.this.finish();
	}

	private Runnable mPassTask = new Runnable() {
		@Override
		public void run() {

			LightSensor_mmi.this.destroy(0);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE); // 获取传感器管理服务
		lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);// 获取环境光传感器
		setContentView(R.layout.lightsensor);
		lightInstance = this;
		light = findViewById(R.id.light_result);

		local_ok_button = findViewById(R.id.ok_button);
		Button local_error_button = findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

		mPreLightVal = -1;
		// Only OK is disabled here; onSensorChanged enables it once the light level changes.
		local_ok_button.setEnabled(false);
		writeValue("30");
	}

	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			int sensorType = event.sensor.getType();
			// Truncated before the sensor type is checked, so the extremes below work in whole
			// lux.
			value = (int) event.values[0];
			float[] values = event.values;
			Log.d(TAG, "onSensorChanged: " + sensorType + "distance/light: "
					+ values[0]);

			if (sensorType == Sensor.TYPE_LIGHT) {
				light.setText(" " + values[0] + " lux");
				// The first reading seeds both extremes. Readings of 12.8, 3.2 and 40.0 lux become
				// 12, 3 and 40, leaving min 3 and max 40.
				if (minValue < 0) {
					minValue = value;
				}
				if (maxValue < 0) {
					maxValue = value;
				}
				if ((value) < minValue) {
					minValue = value;
				}
				if ((value) > maxValue) {
					maxValue = value;
				}

				// mPreLightVal is -1 before the first reading, so at least two readings are
				// needed: 10.0 then 10.0 keeps OK disabled, while 10.0 then 25.5 enables it.
				if (mPreLightVal != -1 && mPreLightVal != values[0]) {
					local_ok_button.setEnabled(true);
				}

				mPreLightVal = values[0];

				if ((int) mPreLightVal != 0) {
					count++;
					testOk = true;
				} else {
					count++;
					testOk = false;
				}

				Log.d("Midtest-light proximity:", "SENSOR_LIGHT");
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, "onAccuracyChanged: " + "sensor: " + sensor.getType()
				+ ", accuracy: " + accuracy);
	}

	protected void onResume() {
		super.onResume();
		Log.d(TAG, "this is onResume");
		// Paired with unregisterListener in onStop, so the recorded range covers only the time the
		// activity was visible.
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

	// ok
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LightSensor_mmi.this.destroy(1);
		}
	};

	// fail
	View.OnClickListener listener2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LightSensor_mmi.this.destroy(-1);
		}
	};

	/**
	 * The home key ends the test with result 2 and the min/max extras when released, and both its
	 * press and release are consumed. The listed keys are swallowed, and the rest go to the
	 * default handling.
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

	private boolean writeValue(String value) {
		return true;
	}

}
