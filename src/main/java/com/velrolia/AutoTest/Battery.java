/*
 * Shows the battery temperature and charge level from battery-changed broadcasts and returns them
 * to the caller as result extras. onCreate wires the views, keeps OK disabled, and stores the
 * activity in the static instance. onResume registers the receiver and onPause unregisters it.
 * Each broadcast updates the text, records both values in fields, enables OK and schedules an exit
 * 400 ms later with status 0. The buttons end with 1 or -1, Menu ends with 2 without extras, and
 * many other keys are swallowed.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Battery extends Activity {
	private IntentFilter mIntentFilter;
	private final String TAG = "Midtest-chargeBattery";
	private TextView mBatteryTemperature, mBatteryPercentage;
	private TextView mStatus;
	Button local_ok_button;
	private boolean mBatteryidresult;
	/**
	 * Temperature and level start at -1, which is what the caller gets if the activity ends before
	 * any broadcast arrives.
	 */
	private int temperature = -1;
	private int cap = -1;
	public static Battery instance = null;

	/**
	 * Called by the buttons with 1 or -1 and by timeout_exit with 0; it puts the last recorded
	 * temperature in whole degrees and the level in percent into the result.
	 */
	public void destroy(int status) {
		Intent intent = new Intent();
		intent.putExtra("temp", temperature);
		intent.putExtra("level", cap);

		setResult(status, intent);
		finish();

	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Battery-changed is a sticky broadcast, so registering in onResume delivers the
			// current state without waiting for a change.
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
						0);

				// The extra is in tenths of a degree Celsius; integer division truncates, so 312
				// shows and stores as 31, and a missing extra gives 0.
				int begintemperature = intent.getIntExtra(
						BatteryManager.EXTRA_TEMPERATURE, 0);
				mBatteryTemperature.setText(getString(R.string.battery_temperature) + ":  "
						+ begintemperature / 10);
				temperature = begintemperature / 10;
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				// A missing scale defaults to 1, so the division below cannot divide by zero in
				// that case; level 45 with scale 100 gives 45%, and level 3 with scale 4 gives
				// 75%.
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
				mBatteryPercentage.setText(getString(R.string.battery_info_level_label)
						+ " "
						+ String.valueOf(level * 100 / scale)
						+ "%");
				cap = level * 100 / scale;

				// OK stays disabled until at least one reading has been shown.
				local_ok_button.setEnabled(true);
				// Each broadcast posts another exit; the first to run finishes with status 0 and
				// the stored values.
				mHandler.postDelayed(timeout_exit, 400);				
			}
		}
	};

	private Handler mHandler = new Handler();

	private Runnable timeout_exit = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "run--20seconds exit,return fail");
			destroy(0);
		}

	};

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(1);
		}
	};
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(-1);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_info);
		instance = this;
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		mBatteryTemperature = findViewById(R.id.temperature);
		mBatteryPercentage = findViewById(R.id.capacity);

		local_ok_button = findViewById(R.id.ok_button);
		Button local_error_button = findViewById(R.id.error_button);

		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		((TextView) findViewById(R.id.testagain)).setText(getString(
				R.string.testagainaftertestover));
		mBatteryidresult = false;
		local_ok_button.setEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		mStatus = findViewById(R.id.status);
		registerReceiver(mIntentReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mIntentReceiver);
	}

	/**
	 * Disable some Key
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Menu finishes with result 2 on key-up only; returning true consumes both its down and up
		// events.
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				setResult(2, new Intent());
				finish();
			}
			return true;
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
			return true;
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
			return true;
		default:
			break;
		}
		// Keys not listed, Back among them, get the default handling.
		return super.dispatchKeyEvent(event);
	}

}
