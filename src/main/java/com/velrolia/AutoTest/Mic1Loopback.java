/*
 * Runs a loopback check of the handset microphone. It routes recording to that mic through an
 * AudioManager parameter and starts the Recorder on resume. Two seconds later it stops the
 * Recorder and plays the sample back, so the tester can judge it and press pass or fail. onCreate
 * saves and raises the music volume; destroy restores it, clears the mic selection and returns a
 * result code. The 30-second timeout, the two buttons and the HOME key all end the test through
 * destroy, while Recorder state callbacks drive updateUi.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * MIC 1回路测试
 * 1. 通过setParameters("record_select_mic=handset-mic"); 选择Mic1为录制通道
 * 2. 开始录制，2秒后回放录制的内容
 */
public class Mic1Loopback extends Activity implements View.OnClickListener,Recorder.OnStateChangedListener {

    /**
     * Created in onCreate with this activity as its state listener; every later handler here calls
     * into it.
     */
    Recorder mRecorder;
    TextView mMainView;
    Button mStartButton;
    Button mPassBtn;
    Button mErrorBtn;
    TextView mTestAgain;

    TextView title;

    /**
     * Set in onPause when the pause caught the recorder recording; cleared again when a new
     * recording or playback starts.
     */
    boolean mSampleInterrupted = false;
    String mErrorUiMessage = null;


    /**
     * While true, the start button does nothing and updateUi keeps the pass button disabled.
     */
    private boolean mIsHeadsetPlugged;

    private BroadcastReceiver mReceiver = null;
    /**
     * Set in onCreate and used by destroy and onPause.
     */
    AudioManager am;

    /**
     * Music stream volume saved in onCreate so destroy can put it back.
     */
    private int mSystemVol=0;

    private Handler mHandler = new Handler();
    /**
     * Posted 2000 ms after each recording start; it stops the capture and then plays it back.
     */
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            mRecorder.stop();
            mRecorder.startPlayback();
        }
    };
    // 30s超时
    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Result -3 marks a timeout, apart from 1 for pass, -1 for fail and 2 for HOME.
            destroy(-3);
        }
    };
    private Runnable recordtask = new Runnable() {
        @Override
        public void run() {
            mRecorder.startRecording(Mic1Loopback.this);
        }
    };

    // 处理点击事件，销毁
    private void destroy(int result) {
        // Cancels the pending timeout first so it cannot call destroy a second time after this
        // exit.
        mHandler.removeCallbacks(timeout);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
        // Clears the mic selection set in onCreate so the routing does not outlive the test.
        am.setParameters("record_select_mic=null");

        // The caller receives the code as resultCode together with an empty Intent.
        setResult(result, new Intent());
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.micphone_rp);

        // The recorder must exist before updateUi below, which reads its state.
        mRecorder = new Recorder();
        mRecorder.setOnStateChangedListener(this);

        mPassBtn = findViewById(R.id.ok_button);
        mErrorBtn = findViewById(R.id.error_button);
        mStartButton = findViewById(R.id.start);
        mMainView = findViewById(R.id.tv);
        title = findViewById(R.id.title);
        mTestAgain=findViewById(R.id.testagain);

        mPassBtn.setOnClickListener(this);
        mErrorBtn.setOnClickListener(this);

        mStartButton.setOnClickListener(this);

        mMainView.setText(getString(R.string.speak_from_mic));
        title.setText(R.string.mic1_spk_loop);
        // 更新界面元素状态
        updateUi();

        //为了测试音量，设置音量大一点
        am = (AudioManager)getSystemService(AUDIO_SERVICE);
        mSystemVol=am.getStreamVolume(AudioManager.STREAM_MUSIC);//系统音量   
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer math gives three quarters of the maximum, e.g. a maximum of 15 gives 45 / 4 =
        // 11.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max*3/4, 0);
        // Selects the handset mic before onResume starts the recorder.
        am.setParameters("record_select_mic=handset-mic");

        // Ends the test with -3 after 30 s unless destroy runs first and removes this callback.
        mHandler.postDelayed(timeout, 30000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recording restarts on every resume; the task posted next stops it and starts playback 2
        // s later.
        mRecorder.startRecording(Mic1Loopback.this);
        // 2秒开始回放
        mHandler.postDelayed(task, 2000);
    }

    public void onClick(View v) {
        // Disabled views are ignored, so pass does nothing while updateUi keeps it disabled.
        if (!v.isEnabled())
            return;
        switch (v.getId()) {
            case R.id.start:
                // 显示2秒后再开始还播放录制的内容
                if (!mIsHeadsetPlugged){
                    // Repeats the record-then-play cycle of onResume and hides the button so it
                    // cannot be pressed again mid-cycle.
                    mRecorder.startRecording(Mic1Loopback.this);
                    mHandler.postDelayed(task, 2000);
                    mStartButton.setVisibility(View.GONE);
                }
                break;
            case R.id.ok_button:
                // 点击成功
                destroy(1);
                break;

            case R.id.error_button:
                // 点击失败
                destroy(-1);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // 状态1：录音中
        mSampleInterrupted = mRecorder.state() == Recorder.RECORDING_STATE;
        mRecorder.delete();
        am.setParameters("ForceUseSpecificMic=0"); 
        super.onPause();
    }

    /**
     * 根据当前状态更新UI
     */
    private void updateUi() {
        Resources res = getResources();
        switch (mRecorder.state()) {
            case Recorder.IDLE_STATE:
                // With no sample yet and no headset, the test-again prompt is shown and focus
                // moves to pass; once a sample exists the prompt is cleared.
                if (mRecorder.sampleLength() == 0) {
                    if (mIsHeadsetPlugged){
                        mPassBtn.setEnabled(false);
                        mErrorBtn.setEnabled(true);
                    }else{
                        mPassBtn.setEnabled(true);
                        mPassBtn.setFocusable(true);
                        mErrorBtn.setEnabled(true);
                        mErrorBtn.setFocusable(true);
                        mPassBtn.requestFocus();
                        mTestAgain.setText(res.getString(R.string.testagain));
                    }
                } else {
                    if (mIsHeadsetPlugged){
                        mPassBtn.setEnabled(false);
                        mErrorBtn.setEnabled(true);
                    }else{
                        mPassBtn.setEnabled(true);
                        mPassBtn.setFocusable(true);
                        mErrorBtn.setEnabled(true);
                        mErrorBtn.setFocusable(true);
                    }
                    mTestAgain.setText("");
                }
                break;
            case Recorder.PLAYING_STATE:
                mTestAgain.setText("");
                break;
            case Recorder.RECORDING_STATE:
                mTestAgain.setText("");
                break;
            // State value 3 starts the record-then-play cycle again and enables both buttons.
            case 3:
                mRecorder.startRecording(Mic1Loopback.this);
                // 2秒开始回放
                mHandler.postDelayed(task, 2000);
                mPassBtn.setEnabled(true);
                mErrorBtn.setEnabled(true);
                break;
        }
    }

    /**

     * Called when Recorder changed it's state.
     */
    public void onStateChanged(int state) {
        // Starting to record or play clears the interruption flag and any pending error text
        // before the UI refresh.
        if (state == Recorder.PLAYING_STATE || state == Recorder.RECORDING_STATE) {
            mSampleInterrupted = false;
            mErrorUiMessage = null;
        }
        updateUi();
    }

    /**
     * Called when Recorder encountered an error.
     */
    public void onError(int error) {
        Resources res = getResources();

        String message = null;
        // Codes not listed leave message null, so no dialog appears; the in-call code reuses the
        // internal-error text.
        switch (error) {
            case Recorder.SDCARD_ACCESS_ERROR:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case Recorder.INTERNAL_ERROR:
                message = res.getString(R.string.error_app_internal);
                break;
            case Recorder.IN_CALL_RECORD_ERROR:
                // TODO: update error message to reflect that the recording
                // could not be
                // performed during a call.
                message = res.getString(R.string.error_app_internal);
                break;
            case Recorder.UNSUPPORTED_FORMAT:
                message = res.getString(R.string.error_app_unsupported);
                break;
        }
        if (message != null) {
            // Not cancelable, so only its OK button, which has no listener and just dismisses,
            // closes it.
            new AlertDialog.Builder(this).setTitle(R.string.micphone_test)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, null).setCancelable(false).show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // The listed keys are consumed here with no action by returning true; all other keys
        // except HOME go to the default dispatch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                // do nothing
                break;
            case KeyEvent.KEYCODE_HOME:
                // HOME acts only on key release and only while the recorder is idle, calling
                // delete and then ending with result 2.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (mRecorder.state() == Recorder.IDLE_STATE) {
                        mRecorder.delete();
                        destroy(2);
                    }
                }
                break;

            default:
                return super.dispatchKeyEvent(event);
        }
        return true;
    }
}
