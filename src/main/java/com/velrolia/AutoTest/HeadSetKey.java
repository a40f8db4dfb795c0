/*
 * Runs the headset-key step of a headset test screen. The base activity calls initUI with the plug
 * state at start and updateUI with broadcast intents, and key events arrive through
 * dispatchKeyEvent. Each of the three keys turns its view green on release and sets its slot in
 * mKeyPressed. Once all three slots are set, the OK button is enabled and timeout_exit is posted,
 * so destroy(1) runs 200 ms later. Volume up counts as the previous key and volume down as the
 * next key.
 */
package com.velrolia.AutoTest;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class HeadSetKey extends HeadSetBaseActivity {

	/**
	 * One flag per key: index 0 is hook, 1 is previous or volume up, and 2 is next or volume down.
	 * A value of 1 means the key was released at least once.
	 */
	private int[] mKeyPressed = new int[3];

	/**
	 * Despite its log text, this is only posted from dispatchKeyEvent with a 200 ms delay, so it
	 * reports result 1 shortly after the third distinct key.
	 */
	private Runnable timeout_exit = new Runnable() {
		@Override
		public void run() {
			Log.d("Midtest-earphone", "run--20seconds exit,return fail");
			destroy(1);
		}
	};

	private Handler mHandler = new Handler();

	@Override
	public void initUI(boolean isOriginHeadsetPlugged) {

		myTitle.setText(R.string.headset_key_test);

		if (isOriginHeadsetPlugged != true) {
			mTextView.setText(R.string.headset_not_plug_in);
		}
		mHookKey.setVisibility(View.VISIBLE);
		mNextKey.setVisibility(View.VISIBLE);
		mPrevKey.setVisibility(View.VISIBLE);
		mKeyInfo.setVisibility(View.VISIBLE);
		mLoopInfo.setVisibility(View.GONE);
		// Clears every flag so each run of initUI starts with no keys counted.
		mKeyPressed[2] = 0;
		mKeyPressed[1] = 0;
		mKeyPressed[0] = 0;

	}

	@Override
	public void updateUI(Intent intent) {

		boolean plugged;
		int state;
		if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
			Log.d("Midtest-earphone", "Tester-get lock");
			state = intent.getIntExtra("state", 0);
			if (state == 1)
				plugged = true;
			else
				plugged = false;
			if (plugged != true) {
				mTextView.setText(getString(R.string.headset_not_plug_in));
			} else {
				mTextView.setText(getString(R.string.headset_plug_in));
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:

			isPressed = true;
			// Only ACTION_UP is handled and consumed here; ACTION_DOWN breaks out to the default
			// dispatch.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.v("xxx", "keytestevent3:" + event.getKeyCode());
				mPrevKey.setBackgroundColor(Color.GREEN);
				mKeyPressed[1] = 1;
				// The current key counts as 1 plus the other two flags. For example, hook and next
				// already set gives 1+1+1=3. Repeated presses of the same key keep its flag at 1,
				// so the sum reaches 3 only when all three keys have been released.
				if (mKeyPressed[0] + 1 + mKeyPressed[2] >= 3) { // current key + keys pressed before = all three keys
					local_ok_button.setEnabled(true);
					mHandler.postDelayed(timeout_exit, 200);
				}
				return true;
			}
			break;
		case KeyEvent.KEYCODE_HEADSETHOOK:

			isPressed = true;
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.v("xxx", "keytestevent3:" + event.getKeyCode());
				mHookKey.setBackgroundColor(Color.GREEN);
				mKeyPressed[0] = 1;
				if (mKeyPressed[1] + 1 + mKeyPressed[2] >= 3) { // current key + keys pressed before = all three keys
					local_ok_button.setEnabled(true);
					mHandler.postDelayed(timeout_exit, 200);
				}
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_MEDIA_NEXT:

			isPressed = true;
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.v("xxx", "keytestevent3:" + event.getKeyCode());

				mNextKey.setBackgroundColor(Color.GREEN);
				mKeyPressed[2] = 1;
				if (mKeyPressed[0] + mKeyPressed[1] + 1 >= 3) { // current key + keys pressed before = all three keys
					local_ok_button.setEnabled(true);
					mHandler.postDelayed(timeout_exit, 200);
				}
				return true;
			}
			break;
		default:
			break;
		}
		// Other keys and key-down events of the three keys go to the default dispatch.
		return super.dispatchKeyEvent(event);
	}

}
