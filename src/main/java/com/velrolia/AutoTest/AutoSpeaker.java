/*
 * Runs a speaker check. It routes audio to one speaker through an AudioManager parameter, raises
 * music volume to maximum, and keeps speaking two distinct random digits that the user must find
 * on nine digit buttons. onCreate wires the buttons and starts a 30 s no-answer timeout. onResume
 * draws the digits and starts a handler loop that reposts itself and alternates between them, and
 * isValidId scores each press. Two correct presses enable OK, while one wrong press disables every
 * digit button; each ending goes through a destroy overload, which sets the result code and an
 * extra keyed by NameText before finishing.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class AutoSpeaker extends Activity implements View.OnClickListener {
    private AudioManager mAudioManager;
    private TextView mTitleView;
    private Button mBtnFail;
    private Button mBtnOk;
    /**
     * Music-stream volume saved in onCreate before it is raised to maximum; destroy(int) puts it
     * back.
     */
    private int mSystemVol = 0;
    private Button mBtnNum1;
    private Button mBtnNum2;
    private Button mBtnNum3;
    private Button mBtnNum4;
    private Button mBtnNum5;
    private Button mBtnNum6;
    private Button mBtnNum7;
    private Button mBtnNum8;
    private Button mBtnNum9;
    private TextView mTextView;
    private boolean mInitOver;
    private HeadsetBroadcastReceiver mReceiver = null;

    /**
     * Holds the clip for each digit at the digit's own index. Entry 0 is a placeholder that
     * playNum never reaches, because it rejects values outside 1..9.
     */
    private int[] mNumerVoice = {
        0, R.raw.num1, R.raw.num2, R.raw.num3 ,R.raw.num4 ,R.raw.num5 ,
        R.raw.num6 ,R.raw.num7 ,R.raw.num8 ,R.raw.num9
    };
    private int[] mNumerVoice2 = {
        0, R.raw.enum1, R.raw.enum2, R.raw.enum3 ,R.raw.enum4 ,R.raw.enum5 ,
        R.raw.enum6 ,R.raw.enum7 ,R.raw.enum8 ,R.raw.enum9
    };
    /**
     * Counts loop ticks since the activity was created. It is never reset, so the digit buttons
     * become clickable on the third tick and stay clickable after a resume.
     */
    private int mPlayComplete;
    private MediaPlayer mMediaPlayer = null;
    /**
     * The two target digits sit at indexes 0 and 1. Their equal starting values are what tell
     * onResume to draw new ones.
     */
    private int[] mNumber = {1, 1, 1};
    /**
     * Set for a target digit once its button is pressed; both true means pass.
     */
    private boolean[] mFlag = { false, false, false};
    /**
     * Which of mNumber[0] and mNumber[1] the loop spoke last; it toggles between 0 and 1.
     */
    private int mIndexPlay = 0;
    /**
     * Maps keys 0..8 to the buttons num1..num9; setButtonClickable fills it.
     */
    private HashMap<Integer, View> mButtonMap = new HashMap<Integer, View>();
    /**
     * Applied in onCreate and again in each onResume, so a subclass must replace it before calling
     * super.onCreate.
     */
    protected String mSpeakerParameter = "speaker_number=top";
    /**
     * Static, so it is shared with subclasses. onCreate overwrites it with the title text, which
     * becomes the key of the result extra.
     */
    protected static String NameText = "AutoSpeaker";
    /**
     * Set true by onCreate; it gates restoring "speaker_number=default" in onPause and
     * destroy(int).
     */
    protected static boolean mSuportDouleMic;
    protected static boolean mSuportSingleMic;
    /**
     * Message 1 is posted once, 30 s after onCreate, and removed by destroy(int). It ends the test
     * with result code -3 and the extra "NoTest".
     */
    private Handler mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    destroy("NoTest");
                }
            }
        };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_music);
        // For example, a country of "US" selects mNumerVoice2, while "CN" keeps the default set.
        // The swap has to happen before any playNum call, since playNum reads mNumerVoice.
        if (!getResources().getConfiguration().locale.getCountry().contains("CN")) {
            mNumerVoice = mNumerVoice2;
        }
        mTitleView = findViewById(R.id.title);
        mTextView = findViewById(R.id.auto_import);
        mTextView.setText(R.string.auto_import);

        mBtnFail = findViewById(R.id.music_fail);
        mBtnFail.setOnClickListener(this);

        // OK starts disabled; isValidId enables it only after both digits are found.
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
        // This has to follow the setOnClickListener calls, because setting a click listener makes
        // a view clickable again. The buttons stay inert until the voice loop has run three ticks.
        setButtonClickable(false);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mSuportDouleMic = true;
        mSuportSingleMic = false;

        mAudioManager.setParameters(mSpeakerParameter);
        setTitleView(R.string.play_music_top);

        NameText = mTitleView.getText() + "";
        mSystemVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Sets music to maximum volume for the test; FLAG_PLAY_SOUND plays the volume-change tone.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_PLAY_SOUND);
        // Enables the HOME handling in dispatchKeyEvent.
        mInitOver = true;
        mReceiver = new HeadsetBroadcastReceiver();
        registerHeadsetReceiver();
        mhandler.sendEmptyMessageDelayed(1, 30000);
    }

    /**
     * Rebuilds the map with all nine buttons on every call, so get(i) in the loop never misses a
     * key, then sets clickable on each one. Clickable only governs click handling; isValidId
     * manages the enabled state separately.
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
        for (int i = 0; i < 9; ++i) {
            mButtonMap.get(i).setClickable(clickable);
        }
    }

    /**
     * Sends fail to result -1, OK to result 1 and the nine digit buttons to isValidId; any other
     * id is only logged.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.music_fail:
                destroy(-1);
                break;

            case R.id.ok_button:
                destroy(1);
                break;

            case R.id.num1:
            case R.id.num2:
            case R.id.num3:
            case R.id.num4:
            case R.id.num5:
            case R.id.num6:
            case R.id.num7:
            case R.id.num8:
            case R.id.num9:
                isValidId(id);
                break;

            default:
                Log.e("AutoSpeaker", "Error!");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause puts the default speaker back.
        mAudioManager.setParameters(mSpeakerParameter);
        // Math.random() is in [0,1), so this gives 1..9. For example, 0.999 gives 9.991, which
        // truncates to 9. Drawn once (mNumber starts equal): a later resume keeps the digits that
        // the flags and the disabled buttons belong to.
        if (mNumber[0] == mNumber[1]) {
            mNumber[0] = (int) (1 + 9 * Math.random());
            // Redraws until the second digit differs, so the two targets are distinct. For
            // example, a first digit of 5 and a draw of 5 loops again.
            do {
                mNumber[1] = (int) (1 + 9 * Math.random());
            } while (mNumber[1] == mNumber[0]);
        }

        // Resetting to 0 makes the first tick speak mNumber[1], because the handler toggles the
        // index before it plays.
        mIndexPlay = 0;
        // The clip num0 plays first, unless it cannot be loaded. The first digit follows one
        // second later.
        mMediaPlayer = MediaPlayer.create(AutoSpeaker.this, R.raw.num0);
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        Message msg = new Message();
        msg.what = 336;
        myHandler.sendMessageDelayed(msg, 1000);
    }

    @Override
    protected void onPause() {
        // The receiver is nulled here and only created in onCreate, so a second onPause skips the
        // unregister, which would otherwise throw.
        unRegisterHeadstReceiver();
        myHandler.removeMessages(161);
        // Stops the voice loop before the player is released below; onResume restarts it.
        myHandler.removeMessages(336);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSuportDouleMic) {
            mAudioManager.setParameters("speaker_number=default");
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // dispatchKeyEvent consumes HOME and BACK without calling super, so this branch is not
        // reached through it.
        if ((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Runs the voice loop. Each 336 message counts a tick, toggles mIndexPlay, speaks that digit
     * and reposts itself 1000 ms later. After onResume the order is num0, then mNumber[1] at 1 s,
     * mNumber[0] at 2 s, mNumber[1] at 3 s, and so on. The loop runs until onPause, a pass in
     * isValidId or a headset plug removes its messages.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 336) {
                mPlayComplete++;
                if (mPlayComplete >= 3) {
                    setButtonClickable(true);
                }
                if (mIndexPlay >= 1) {
                    mIndexPlay = 0;
                } else {
                    mIndexPlay++;
                }
                playNum(mNumber[mIndexPlay]);
                Message msgs = new Message();
                msgs.what = 336;
                myHandler.sendMessageDelayed(msgs, 800 + 200);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Releases the previous player before creating the next one, so only one MediaPlayer is held
     * and a clip still sounding is cut off. MediaPlayer.create returns null when the clip cannot
     * be prepared, and then nothing plays.
     */
    private void playNum(int num) {
        if (num < 1 || num > 9) {
            return;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = MediaPlayer.create(AutoSpeaker.this, mNumerVoice[num]);
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mMediaPlayer.start();
            mMediaPlayer.setLooping(false);
        }

    }

    /**
     * Converts the pressed button to its digit and scores it. A match sets that target's flag;
     * anything else shows the failure text and disables every digit button, which leaves only fail
     * to press. For targets 4 and 7, pressing 7 then 4 passes, while pressing 7 then 2 fails.
     */
    private void isValidId(int id) {
        int value = 0;
        switch (id) {
            case R.id.num1:
                value = 1;
                break;
            case R.id.num2:
                value = 2;
                break;
            case R.id.num3:
                value = 3;
                break;
            case R.id.num4:
                value = 4;
                break;
            case R.id.num5:
                value = 5;
                break;
            case R.id.num6:
                value = 6;
                break;
            case R.id.num7:
                value = 7;
                break;
            case R.id.num8:
                value = 8;
                break;
            case R.id.num9:
                value = 9;
                break;
            // onClick never reaches this. value stays 0, which matches no target, so it takes the
            // failure branch.
            default:
                Log.e("AutoSpeaker", "Error!");
                break;
        }

        if (value == mNumber[0]) {
            mFlag[0] = true;
        } else if (value == mNumber[1]) {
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
        // The pressed button is always disabled, so one digit can neither set its flag twice nor
        // be tried again.
        Button button = findViewById(id);
        button.setEnabled(false);

        // A pass stops the voice loop and enables OK, and pressing OK ends the test with result 1.
        if (mFlag[0] && mFlag[1]) {
            Log.i("AutoSpeaker", "PASS");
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
     * onPause, which follows finish, still restores the default speaker parameter for this ending.
     */
    private void destroy(String result) {
        Intent intent = new Intent();
        intent.putExtra(NameText, result);
        Log.d("AutoSpeaker", "speaker--result:" + result);
        setResult(-3, intent);
        finish();
    }

    /**
     * Ends the test with the given code: 1 from OK gives the extra "PASS", while -1 from fail and
     * 2 from HOME give "FAIL". It first cancels the timeout so it cannot fire after this result,
     * clears any forced media routing and restores the saved music volume.
     */
    private void destroy(int result) {
        mhandler.removeMessages(1);
        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
        mAudioManager.setSpeakerphoneOn(false);

        if (mSuportDouleMic) {
            mAudioManager.setParameters("speaker_number=default");
        }


        Intent intent = new Intent();
        if (result == 1) {
            intent.putExtra(NameText, "PASS");
        } else {
            intent.putExtra(NameText, "FAIL");
        }

        setResult(result, intent);
        finish();
    }

    /**
     * Consumes every listed key on both down and up without calling super, so none of them reaches
     * onKeyDown or the system's default handling. Keys not listed go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_CAMERA:

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                break;

            default:
                return super.dispatchKeyEvent(event);
        }
        // HOME ends the test with result 2 when it is released, once onCreate has finished.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_HOME && mInitOver) {
                destroy(2);
            }
        }
        return true;
    }

    /**
     * Acts only on ACTION_HEADSET_PLUG with state 1: it removes all pending loop messages and
     * shows the headset notice. An unplug event leaves the loop stopped until the next onResume.
     */
    private class HeadsetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean plugged = false;
            Log.d("AutoSpeaker", "updateUI | action=" + action);
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing state extra defaults to 0, which counts as unplugged.
                plugged = intent.getIntExtra("state", 0) == 1;
            }
            if (plugged) {
                myHandler.removeCallbacksAndMessages(null);
                mTextView.setText(getString(R.string.headset_info));
            }
        }
    }

    private void registerHeadsetReceiver() {
        if (mReceiver != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(mReceiver, filter);
        }
    }

    private void unRegisterHeadstReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    protected void setSpeakerParameter(String speaker) {
        mSpeakerParameter = speaker;
    }

    /**
     * Does nothing until onCreate has looked up the title view.
     */
    protected void setTitleView(int id) {
        if (mTitleView != null) {
            mTitleView.setText(getResources().getString(id));
        }
    }
}
