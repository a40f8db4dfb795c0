/*
 * Sets up the headset loopback step. initUI hides the key views, shows the loop info and enables
 * OK at once. When a plug broadcast reports state 1 and looped is still false, the audio service
 * gets "SET_LOOPBACK_TYPE=2" a single time, and looped then blocks repeats. If a headset was
 * already plugged at init, looped starts true and updateUI never sends the parameter.
 */
package com.velrolia.AutoTest;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

public class HeadSetLoop extends HeadSetBaseActivity {
	/**
	 * Guards the one-time loopback parameter; it is also true when the headset was present at
	 * init.
	 */
	boolean looped = false;

	@Override
	public void initUI(boolean isOriginHeadsetPlugged) {

		myTitle.setText(R.string.headset_loop_test);

		isLoopTest = true;

		if (isOriginHeadsetPlugged != true) {
			mTextView.setText(R.string.headset_not_plug_in);
		} else {
			mTextView.setText(R.string.headset_plug_in);
			looped = true;
		}
		mHookKey.setVisibility(View.GONE);
		mNextKey.setVisibility(View.GONE);
		mPrevKey.setVisibility(View.GONE);
		mKeyInfo.setVisibility(View.GONE);
		mLoopInfo.setVisibility(View.VISIBLE);
		local_ok_button.setEnabled(true);

	}

	@Override
	public void updateUI(Intent intent) {

		boolean plugged;
		int state;
		if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
			Log.d("Midtest-earphone", "Tester-get lock");
			// A missing extra reads as 0 and is therefore treated as unplugged.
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
