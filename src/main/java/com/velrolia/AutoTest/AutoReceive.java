/*
 * Tests audio heard through the voice-call path. Two different random digits are spoken in turn,
 * and the user taps them on a nine-button keypad. onCreate switches to communication mode, raises
 * the music and voice-call volumes to maximum with the speaker off, listens for headset plugs and
 * arms a 30 s timeout. onResume starts a one-second loop on myHandler that alternates the digits
 * and makes the keypad clickable from its third tick. isValidId checks each tap: both digits
 * enable OK, and a wrong one disables the keypad. onDestroy restores the saved volumes and mode.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

public class AutoReceive extends Activity implements View.OnClickListener {
    protected static String NameText = "AutoReceive";
    private TextView mTextView;

    private Button mBtnFail;
    private Button mBtnOk;
    private Button mBtnNum1;
    private Button mBtnNum2;
    private Button mBtnNum3;
    private Button mBtnNum4;
    private Button mBtnNum5;
    private Button mBtnNum6;
    private Button mBtnNum7;
    private Button mBtnNum8;
    private Button mBtnNum9;
    /**
     * Index 0 is a placeholder so a digit maps straight to its clip; playNum never reads it.
     */
    private int mNumerVoice[] =
            new int[]{0, R.raw.num1, R.raw.num2, R.raw.num3, R.raw.num4, R.raw.num5, R.raw.num6, R.raw.num7, R.raw.num8, R.raw.num9};

    /**
     * Replaces mNumerVoice when the locale's country does not contain "CN".
     */
    private int mNumerVoice2[] =
            new int[]{0, R.raw.enum1, R.raw.enum2, R.raw.enum3, R.raw.enum4, R.raw.enum5, R.raw.enum6, R.raw.enum7, R.raw.enum8, R.raw.enum9};

    private MediaPlayer mMediaPlayer = null;
    private int mNumber[] = {1, 1, 1};

    /**
     * mFlag[0] and mFlag[1] mark that mNumber[0] and mNumber[1] have been tapped.
     */
    private boolean mFlag[] = {false, false, false};

    private boolean mInitOver;
    /**
     * Index into mNumber of the digit played last; toggled between 0 and 1.
     */
    private int mIndexPlay = 0;
    private AudioManager mAudioManager;
    /**
     * Volumes from before onCreate raised them, restored by releaseAndResoreMode.
     */
    private int mSystemVol_music = 0;
    private int mSystemVol_voice = 0;

    /**
     * Counts loop ticks and is never reset, so after a resume the keypad is already clickable.
     */
    private int mPlayComplete;
    private HashMap<Integer, View> mButtonMap = new HashMap<Integer, View>();
    private HeadsetBroadcastReceiver mReceiver = null;
    /**
     * Message 1 is the timeout; it finishes with "NoTest".
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    destroy("NoTest");
                    break;
                default:
                    break;
            }
        };
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_receive);

        if (!getResources().getConfiguration().locale.getCountry().contains("CN")) {
            mNumerVoice = mNumerVoice2;
        }

        mTextView = findViewById(R.id.auto_import);
        mBtnFail = findViewById(R.id.music_fail);
        mBtnFail.setOnClickListener(this);
        mBtnOk = findViewById(R.id.ok_button);
        mBtnOk.setOnClickListener(this);
        mBtnOk.setEnabled(false);
        mBtnNum1 = findViewById(R.id.num1);
        mBtnNum1.setOnClickListener(this);
        mBtnNum2 = findViewById(R.id.num2);
        mBtnNum2.setOnClickListener(this);
        mBtnNum3 = findViewById(R.id.num3);
        mBtnNum3.setOnClickListener(this);
        mBtnNum4 = findViewById(R.id.num4);
        mBtnNum4.setOnClickListener(this);
        mBtnNum5 = findViewById(R.id.num5);
        mBtnNum5.setOnClickListener(this);
        mBtnNum6 = findViewById(R.id.num6);
        mBtnNum6.setOnClickListener(this);
        mBtnNum7 = findViewById(R.id.num7);
        mBtnNum7.setOnClickListener(this);
        mBtnNum8 = findViewById(R.id.num8);
        mBtnNum8.setOnClickListener(this);
        mBtnNum9 = findViewById(R.id.num9);
        mBtnNum9.setOnClickListener(this);
        // Taps are ignored until the loop has ticked three times; setClickable leaves the buttons
        // looking enabled.
        setButtonClickable(false);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets up the communication audio mode that the clips play in; releaseAndResoreMode
        // returns to MODE_NORMAL.
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        mSystemVol_music = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // FLAG_PLAY_SOUND plays the volume-change sound while raising each stream.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume, AudioManager.FLAG_PLAY_SOUND);
        mSystemVol_voice = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, streamMaxVolume, AudioManager.FLAG_PLAY_SOUND);
        mAudioManager.setSpeakerphoneOn(false);
        mInitOver = true;

        mReceiver = new HeadsetBroadcastReceiver();
        registerHeadsetReceiver();
        // Handled by mhandler, not myHandler, so neither a pass, onPause nor a headset plug
        // cancels it; onDestroy does. After a pass, OK must be pressed within this window.
        mhandler.sendEmptyMessageDelayed(1, 30 * 1000);
    }

    /**
     * The map is refilled on each call; put replaces the same nine keys, so it never grows.
     */
    private void setButtonClickable(boolean clickable) {
        mButtonMap.put(0, mBtnNum1);
        mButtonMap.put(1, mBtnNum2);
        mButtonMap.put(2, mBtnNum3);
        mButtonMap.put(3, mBtnNum4);
        mButtonMap.put(4, mBtnNum5);
        mButtonMap.put(5, mBtnNum6);
        mButtonMap.put(6, mBtnNum7);
        mButtonMap.put(7, mBtnNum8);
        mButtonMap.put(8, mBtnNum9);
        
        for (int i = 0; i < 9; i++) {
            mButtonMap.get(i).setClickable(clickable);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.num1:
        case R.id.num2:
        case R.id.num3:
        case R.id.num4:
        case R.id.num5:
        case R.id.num6:
        case R.id.num7:
        case R.id.num8:
        case R.id.num9:
            isValidId(v.getId());
            break;
        case R.id.ok_button:
            destroy(1);//PASS
            break;
        case R.id.music_fail:
            destroy(-1);//FAIL
            break;
        default:
            Log.e("AutoReceive", "Error!");
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Math.random() * 9 + 1 lies in [1, 10), so the cast gives 1..9; e.g. 0.95 → 9.55 → 9. The
        // second digit is redrawn until it differs, so one button can never set both flags. Drawn
        // once (mNumber starts equal): a later resume keeps the digits that the flags and the
        // disabled buttons belong to.
        if (mNumber[0] == mNumber[1]) {
            mNumber[0] = (int) (Math.random() * 9 + 1);
            do {
                mNumber[1] = (int) (Math.random() * 9 + 1);
            } while (mNumber[1] == mNumber[0]);
        }
        // Reset so the first tick moves to index 1 and plays mNumber[1] first.
        mIndexPlay = 0;

        Message msgPlaySound = new Message();
        msgPlaySound.what = 336;
        myHandler.sendMessageDelayed(msgPlaySound, 1000);
    }

    /**
     * Each 336 message plays one digit and queues the next a second later, so the loop runs until
     * onPause, a pass or a headset plug removes it. Trace from a first resume: the tick at 1 s
     * plays mNumber[1] and the one at 2 s mNumber[0]. At 3 s mPlayComplete reaches 3, the keypad
     * becomes clickable and mNumber[1] plays again.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 336:
                mPlayComplete++;
                if (mPlayComplete >= 3) {
                    setButtonClickable (true);
                }
                if (mIndexPlay >= 1) {
                    mIndexPlay = 0;
                } else {
                    mIndexPlay ++;
                }

                playNum(mNumber[mIndexPlay]);
                Message message = new Message();
                message.what = 336;
                myHandler.sendMessageDelayed(message, 1000);
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onPause() {
        Log.d("AutoReceive", "onPause: ");
        // Removes pending ticks so nothing plays while paused; onResume starts the loop again.
        myHandler.removeMessages(161);
        myHandler.removeMessages(336);
        super.onPause();
    }

    /**
     * Releases the player, clears any forced media routing and restores the volumes saved in
     * onCreate without a sound. It then returns to MODE_NORMAL and drops the headset receiver.
     */
    private void releaseAndResoreMode() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE); // refresh the speaker status to close status.
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mSystemVol_voice, 0); // recovery original voice volume.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol_music, 0); // recovery original music volume.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        unRegisterHeadstReceiver();
    }

    @Override
    protected void onDestroy() {
        Log.d("AutoReceive", "onDestroy: ");
        mhandler.removeMessages(1);
        releaseAndResoreMode();
        super.onDestroy();
    }

    /**
     * Timeout result: RESULT_FIRST_USER is 1, so the code is -3, with "NoTest" under the
     * AutoReceive extra.
     */
    private void destroy(String resultText) {
        Intent intent = new Intent();
        intent.putExtra(NameText, resultText);
        Log.d("AutoReceive", "wuys--result:" + resultText);
        AutoReceive.this.setResult(RESULT_FIRST_USER -4, intent);
        AutoReceive.this.finish();
    }

    /**
     * BACK and HOME are consumed; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_HOME:
            break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Digits outside 1..9 are ignored, which keeps index 0 of the clip table unread. The previous
     * player is released first, so only one is held; if create returns null, this tick plays
     * nothing.
     */
    private void playNum(int num) {
        if (num < 1 || num > 9) {
            return;
        }
        Log.d("AutoReceive", "playNum | num=" + num);
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // The clip is marked as voice-communication speech, matching the communication mode set in
        // onCreate.
        mMediaPlayer = MediaPlayer.create(this, mNumerVoice[num], new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(), 0);
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(15, 15);
            mMediaPlayer.start();
            mMediaPlayer.setLooping(false);
        }
    }

    /**
     * Maps the button to its digit 1..9 and checks it against the two targets. E.g. with mNumber =
     * {4, 7}, tapping 7 sets mFlag[1], then 4 sets mFlag[0] and the test passes. Tapping 5 instead
     * shows the fail text and disables the keypad, and no result is returned until Fail or the
     * timeout.
     */
    private void isValidId(int id) {
        int btnId = 0;
        switch (id) {
        case R.id.num1:
            btnId = 1;
            break;
        case R.id.num2:
            btnId = 2;
            break;
        case R.id.num3:
            btnId = 3;
            break;
        case R.id.num4:
            btnId = 4;
            break;
        case R.id.num5:
            btnId = 5;
            break;
        case R.id.num6:
            btnId = 6;
            break;
        case R.id.num7:
            btnId = 7;
            break;
        case R.id.num8:
            btnId = 8;
            break;
        case R.id.num9:
            btnId = 9;
            break;
        default:
            Log.e("AutoReceive", "Error!");
            break;
        }
        // The two digits differ, so a tap sets at most one flag.
        if (btnId == mNumber[0]) {
            mFlag[0] = true;
        } else if (btnId == mNumber[1]) {
            mFlag[1] = true;
        } else {
            mTextView.setText(R.string.auto_import_fail);

            mBtnNum1.setEnabled(false);
            mBtnNum2.setEnabled(false);
            mBtnNum3.setEnabled(false);
            mBtnNum4.setEnabled(false);
            mBtnNum5.setEnabled(false);
            mBtnNum6.setEnabled(false);
            mBtnNum7.setEnabled(false);
            mBtnNum8.setEnabled(false);
            mBtnNum9.setEnabled(false);
        }
        // Disabling the tapped button makes each digit count once.
        Button btn = findViewById(id);
        btn.setEnabled(false);
        if (mFlag[0] && mFlag[1]) {
            Log.i("AutoReceive", "PASS");
            // Stops the playback loop.
            myHandler.removeMessages(336);
            mTextView.setText(R.string.auto_import_success);
            mBtnOk.setEnabled(true);

            mBtnNum1.setEnabled(false);
            mBtnNum2.setEnabled(false);
            mBtnNum3.setEnabled(false);
            mBtnNum4.setEnabled(false);
            mBtnNum5.setEnabled(false);
            mBtnNum6.setEnabled(false);
            mBtnNum7.setEnabled(false);
            mBtnNum8.setEnabled(false);
            mBtnNum9.setEnabled(false);
        }
    }

    /**
     * Code 1 is reported as PASS; any other code, here -1, as FAIL.
     */
    private void destroy(int resultCode) {
        Intent intent = new Intent();
        if (resultCode == 1) {
            intent.putExtra(NameText, "PASS");
        } else {
            intent.putExtra(NameText, "FAIL");
        }
        AutoReceive.this.setResult(resultCode, intent);
        AutoReceive.this.finish();
    }

    /**
     * The listed keys, BACK and HOME among them, are consumed without action, so none of them can
     * leave the test.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_FOCUS:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_POWER:
        case KeyEvent.KEYCODE_CAMERA:
            break;
        default:
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so a headset already plugged in is reported right
     * after registering.
     */
    private void registerHeadsetReceiver(){
        if(mReceiver != null){
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
            registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Clearing mReceiver makes a second call do nothing.
     */
    private void unRegisterHeadstReceiver(){
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * A plug-in clears every message on myHandler, which stops playback, and shows headset info.
     * Unplugging does nothing, so playback only restarts on the next onResume.
     */
    private class HeadsetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("AutoReceive", "updateUI | action=" + action);
            if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {//plug-in
                    myHandler.removeCallbacksAndMessages(null);
                    mTextView.setText(getString(R.string.headset_info));
                }
            }
        }
    }

}
