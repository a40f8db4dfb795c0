/*
 * Works like the plain loopback step: initUI shows the loop info and enables OK, and the first
 * plug broadcast with state 1 sends "SET_LOOPBACK_TYPE=2" once unless a headset was present at
 * init. In addition, initUI publishes the running activity in the static instance field, so code
 * holding the class can reach it.
 */
package com.velrolia.AutoTest;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

public class HeadSetLoop_mmi extends HeadSetBaseActivity {
	boolean looped = false;
       /**
        * Assigned at the end of each initUI and never cleared here, so it keeps pointing at the
        * last initialised activity.
        */
       public static HeadSetLoop_mmi instance;

	@Override
	public void initUI(boolean isOriginHeadsetPlugged) {

		myTitle.setText(R.string.headset_loop_test);

		isLoopTest = true;

		if (isOriginHeadsetPlugged != true) {
			mTextView.setText(R.string.headset_not_plug_in);
		} else {
			mTextView.setText(R.string.headset_plug_in);
			// A headset already present counts as looped, so the parameter is sent only after a
			// plug event seen during the test.
			looped = true;
		}
		mHookKey.setVisibility(View.GONE);
		mNextKey.setVisibility(View.GONE);
		mPrevKey.setVisibility(View.GONE);
		mKeyInfo.setVisibility(View.GONE);
		mLoopInfo.setVisibility(View.VISIBLE);
		local_ok_button.setEnabled(true);
               instance = this;
	}

	@Override
	public void updateUI(Intent intent) {

		boolean plugged;
		int state;
		if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
			Log.d("Midtest-earphone", "Tester-get lock");
			// A missing state extra reads as 0, meaning unplugged.
			state = intent.getIntExtra("state", 0);
			if (state == 1)
				plugged = true;
			else
				plugged = false;
			if (plugged != true) {
				mTextView.setText(getString(R.string.headset_not_plug_in));
			} else {
				mTextView.setText(getString(R.string.headset_plug_in));
				if (!looped) {
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audio.setParameters("SET_LOOPBACK_TYPE=2");
					looped = true;
				}
			}
		}
	}
}
