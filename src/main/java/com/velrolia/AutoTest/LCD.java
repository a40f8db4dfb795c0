/*
 * Hosts a full-screen ScreenTestView and turns its state into an activity result. Volume down
 * calls the view's changeBackAndFinish(true) and volume up calls changeBackAndFinish(false). When
 * that returns true, the test ends with 1 if the view is empty and -1 otherwise. A 30 s task ends
 * it with -1 if the view is not empty and -3 if it is. Every exit goes through destroy, which
 * attaches getPointListToString under "screen".
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class LCD extends Activity {
	ScreenTestView mScreenTestView;

	/**
	 * Static reference set in onCreate and never cleared here.
	 */
	public static LCD S_ACTIVITY;

	private Handler mHandler = new Handler();
	private Runnable task = new Runnable() {

		@Override
		public void run() {
			// After the 30 s timer, a view with content gives -1 and an empty one gives -3.
			if (mScreenTestView.isEmpty() != true) {
				destroy(-1);
			} else {
				destroy(-3);

			}
		}

	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		S_ACTIVITY = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Lets the window extend into the display cutout on the short edges, so the test view
		// covers the whole panel.
		lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		getWindow().setAttributes(lp);

		//request Hide system bar
		hideBottomUIMenu();
		mScreenTestView = new ScreenTestView(this);
		setContentView(mScreenTestView);
		mHandler.postDelayed(task, 30000);

		// Long clicks are consumed and do nothing.
		mScreenTestView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}

	/***
	 * hide system bar
	 */
	private void hideBottomUIMenu() {
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		switch (keyCode) {

		case KeyEvent.KEYCODE_VOLUME_UP:

			// Acts on key-down only, so each press triggers a single step.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				changeBackAndFinish(false);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				changeBackAndFinish(true);
			}
			break;
		default:
			break;
		}
		// Returns true for every key, including unhandled ones and key-up events, so no key
		// reaches the system while the test runs.
		return true;
	}

	public void changeBackAndFinish(boolean isBack) {
		// The view decides whether the sequence is over; while it returns false the activity stays
		// open.
		if (mScreenTestView.changeBackAndFinish(isBack)) {
			if (mScreenTestView.isEmpty()) {
				destroy(1);
			} else {
				destroy(-1);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Packs the view's point list into the result before finishing, whatever the result code.
	 */
	private void destroy(int result) {
		Intent data = new Intent();
		data.putExtra("screen", mScreenTestView.getPointListToString());
		setResult(result, data);
		finish();
	}
}
