/*
 * Checks that a headset can be unplugged. initUI records whether one is plugged and posts
 * timeout_exit 300 ms later, and updateUI follows plug broadcasts. A plug sets
 * isOriginHeadsetPlugged and testresult. An unplug after that shows the plugged-out text and
 * enables OK. timeout_exit then calls destroy(1) if testresult is true and destroy(-1) if not, so
 * the outcome is whatever the state is 300 ms after init.
 */
package com.velrolia.AutoTest;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public class HeadSetOut extends HeadSetBaseActivity {
	/**
	 * Set in initUI and never cleared here.
	 */
	public static HeadSetOut instance;
	private Handler mHandler = new Handler();
	/**
	 * True from init or from any later plug broadcast; an unplug only counts while this is true.
	 */
	private boolean isOriginHeadsetPlugged = false;
	/**
	 * True once a plugged headset is known; an unplug after a plug, the step this test asks for,
	 * keeps it true.
	 */
	private boolean testresult = false;

	@Override
	public void initUI(boolean isHeadsetPlugged) {
		myTitle.setText(R.string.headset_out_test);
		isOriginHeadsetPlugged = isHeadsetPlugged;
		instance = this;
		if (isOriginHeadsetPlugged != true) {
			testresult = false;
			mTextView.setText(R.string.headset_not_plug_in);
		} else {
			testresult = true;
			mTextView.setText(getString(R.string.plug_headset_out));
		}
		mHookKey.setVisibility(View.GONE);
		mNextKey.setVisibility(View.GONE);
		mPrevKey.setVisibility(View.GONE);
		mKeyInfo.setVisibility(View.GONE);
		mLoopInfo.setVisibility(View.GONE);
		// The delay is 300 ms despite the log text, so only broadcasts handled before then can
		// change the reported result.
		mHandler.postDelayed(timeout_exit, 300);
	}

	private Runnable timeout_exit = new Runnable() {
		@Override
		public void run() {
			Log.d("Midtest-earphone", "run--20seconds exit,return fail");
			if (testresult == false) {
				destroy(-1);
			} else {
				destroy(1);
			}
		}
	};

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
				// An unplug with no earlier plug leaves the text, testresult and the OK button
				// unchanged.
				if (isOriginHeadsetPlugged) {
					testresult = true;
					mTextView.setText(getString(R.string.headset_plug_out));
					local_ok_button.setEnabled(true);
				}
			} else {
				isOriginHeadsetPlugged = true;
				testresult = true;
				mTextView.setText(getString(R.string.plug_headset_out));
			}
		}
	}

}
