/*
 * Runs a hardware key test for volume up, volume down and power. Each key turns red on press and
 * green on release, and sets its own bit in mAction and its own result flag. Releasing power ends
 * the test at once; otherwise mhandler ends it after 30 seconds. destroy reports through a
 * broadcast when the launching intent's mode is "test_key", and through the activity result
 * otherwise. In both cases mAction == 0x3F, meaning all six bits are set, is the pass test.
 * Util.setMiuiTestMode is set to 1 while resumed and to 0 when paused.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class Keyboard extends Activity {
	private final String TAG = "keyboard";
	/**
	 * The "mode" extra of the launching intent. It is null when missing, which takes the setResult
	 * path in destroy.
	 */
	private String mode;

	private ImageView mVolumeUp;
	private ImageView mPower, mVolumeDown;
	/**
	 * Six flags mirroring the six bits of mAction; getKeyResult lists the ones still false.
	 */
	private boolean resultVolumeUp_down = false, resultVolumeUp_up = false, resultVolumeDown_down = false, resultVolumeDown_up = false,
			resultPower_down = false, resultPower_up = false;
	private String mKeyResult = "";

	/**
	 * Bit set: 0x01 and 0x02 are volume up down and up, 0x04 and 0x08 are volume down, and 0x10
	 * and 0x20 are power. 0x3F means all six events were seen.
	 */
	private int mAction;
	private ImageView mUp, mDown, mLeft, mRight, mCenter, mHome, mMenu, mBack, mSearch, mCall, mEndcall, mPlayPause, mNext, mPrevious,
					  mAppSwitch, mReset, mcamera;
	private AudioManager mAudioManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.keyboard);

       if(getIntent() != null){
           mode = getIntent().getStringExtra("mode");
       }
		mPower = findViewById(R.id.power);
		mPower.setVisibility(View.VISIBLE);
		mVolumeUp = findViewById(R.id.volume_up);
		mVolumeUp.setVisibility(View.VISIBLE);
		mVolumeDown = findViewById(R.id.volume_down);
		mVolumeDown.setVisibility(View.VISIBLE);
		mUp = findViewById(R.id.up);
		mDown = findViewById(R.id.down);
		mLeft = findViewById(R.id.left);
		mRight = findViewById(R.id.right);
		mCenter = findViewById(R.id.center);
		mHome = findViewById(R.id.home);
		mHome.setVisibility(View.INVISIBLE);
		mMenu = findViewById(R.id.menu);
		mMenu.setVisibility(View.INVISIBLE);
		mBack = findViewById(R.id.back);
		mBack.setVisibility(View.INVISIBLE);
		mSearch = findViewById(R.id.search);
		mCall = findViewById(R.id.call);
		mcamera = findViewById(R.id.camera);
		mEndcall = findViewById(R.id.endcall);
		mPlayPause = findViewById(R.id.play_pause);
		mNext = findViewById(R.id.next);
		mPrevious = findViewById(R.id.previous);
		mAppSwitch = findViewById(R.id.app_switch);
		mReset = findViewById(R.id.reset);
		// Message 1 after 30 000 ms ends the test through handleMessage if power has not been
		// released first.
		mhandler.sendEmptyMessageDelayed(1, 30 * 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
		Util.setMiuiTestMode(this, 1);
	}

	@Override
	public void onPause() {
		super.onPause();
		Util.setMiuiTestMode(this, 0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();

		// The first group of keys reaches return true below, so those keys are swallowed and never
		// reach the system. Only keys outside the switch go to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_Z:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_APP_SWITCH:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_CAMERA:
			// consumed without being tested
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				mVolumeUp.setBackgroundColor(Color.RED);
				mAction |= 0x01;
				resultVolumeUp_down = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				mVolumeUp.setBackgroundColor(Color.GREEN);
				mAction |= 0x02;
				resultVolumeUp_up = true;
			}
			break;
		case KeyEvent.KEYCODE_POWER:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				mPower.setBackgroundColor(Color.RED);
				mAction |= 0x10;
				resultPower_down = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				mPower.setBackgroundColor(Color.GREEN);
				mAction |= 0x20;
				resultPower_up = true;
				// Releasing power ends the test immediately, so the volume keys must be pressed
				// before it. For example, volume up and then power gives mAction 0x03|0x30 = 0x33
				// and the result "volumeDown_down volumeDown_up ".
				destroy(getKeyResult());
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				mVolumeDown.setBackgroundColor(Color.RED);
				mAction |= 0x04;
				resultVolumeDown_down = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				mVolumeDown.setBackgroundColor(Color.GREEN);
				mAction |= 0x08;
				resultVolumeDown_up = true;
			}
			break;
		default:
			return super.dispatchKeyEvent(event);
		}

		
		return true;
	}

	/**
	 * In "test_key" mode the outcome goes out as a broadcast with "type" and "value" extras and is
	 * stored in Util.mHash under "key". Otherwise the result string goes in the "keyboard" extra
	 * with code 1 for mAction 0x3F, -3 for "NOTEST" and -1 for anything else. finish runs in both
	 * cases.
	 */
	private void destroy(String result) {
		Intent data = new Intent();
		if("test_key".equals(mode)){
			data.setAction("com.mmi.helper.response");
			data.putExtra("type", "test_key");
			if (mAction == 0x3F) {
				data.putExtra("value", "pass");
				Util.mHash.put("key", "pass");
			} else {
				data.putExtra("value", "fail");
				Util.mHash.put("key", "fail");
			}
			// Drops the pending 30 s message so it cannot call destroy a second time.
			mhandler.removeCallbacksAndMessages(null);
			sendBroadcast(data);
		} else {
			data.putExtra("keyboard", result);

			if (mAction == 0x3F)
				setResult(1, data);
			else if(result.equals("NOTEST"))
				setResult(-3, data);
			else 
				setResult(-1, data);
		}
		finish();
	}
	
	/**
	 * Builds a space-separated list of missing events in a fixed order, or "pass" when none are
	 * missing. For example, only power_up missing gives "power_up" with no trailing space, because
	 * that last entry adds none.
	 */
	private String getKeyResult(){
		String resultMsg = "";
		if (resultVolumeUp_down != true)
			resultMsg = resultMsg + "volumeUp_down" + " ";
		if (resultVolumeUp_up != true)
			resultMsg = resultMsg + "volumeUp_up" + " ";
		if (resultVolumeDown_down != true)
			resultMsg = resultMsg + "volumeDown_down" + " ";
		if (resultVolumeDown_up != true)
			resultMsg = resultMsg + "volumeDown_up" + " ";
		if (resultPower_down != true)
			resultMsg = resultMsg + "power_down" + " ";
		if (resultPower_up != true)
			resultMsg = resultMsg + "power_up";

		if ("".equals(resultMsg)) {
			resultMsg = "pass";
		}

		return resultMsg;
	}

	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
		   		// With no tested key event at all within 30 s the result is "NOTEST", which gives
		   		// code -3 outside test_key mode. Any partial progress reports the list of missing
		   		// events instead.
		   		if(mAction == 0){
				   destroy("NOTEST");
				}else{
				   destroy(getKeyResult());
				}
			}	
		}

		
	};
}
