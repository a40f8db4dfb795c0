/*
 * Base screen for microphone loopback tests. A worker thread records 16-bit mono audio at 8000 Hz
 * from the microphone and plays it straight back on a stream chosen by the subclass's LoopType,
 * while the tester judges the sound with the OK and error buttons. Subclasses supply getLoopType
 * and initUI, which onCreate calls after the shared layout is set up. The UI thread and the worker
 * share two volatile flags: mIsRecording stops the copy loop, and mIsCreatThread stays set until
 * the worker has released audio and restored volume and mode. destroy and timeout_exit wait on the
 * second flag, and a 30 s timeout fails the test with -3.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class LoopbackBaseActivity extends Activity {

    private volatile boolean mIsRecording;
    private final String TAG = "MicLoop";
    protected TextView title;
    protected TextView mTextView;
    /**
     * The code passed to setResult when timeout_exit finishes; it stays 0 until destroy stores
     * one.
     */
    private int mTestResult = 0;
    private volatile boolean mIsCreatThread;
    
    public abstract LoopType getLoopType();
    public abstract void initUI();
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.micloopback);

        mTextView = findViewById(R.id.testinfo);

        Button local_ok_button = findViewById(R.id.ok_button);
        Button local_error_button = findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);

        title = findViewById(R.id.title);
        
        initUI();

        // If neither button is pressed within 30 s, destroy(-3) ends the test as a failure.
        timeout_handler.postDelayed(timeout,30*1000);
        // Set before the thread starts, so a destroy that arrives at once waits for the worker's
        // cleanup instead of finishing while the worker still holds the microphone.
        mIsCreatThread = true;
        LoopType type = getLoopType();
        new Thread(new Record(type)).start();
    }


    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(1);
        }
    };

    View.OnClickListener listener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(-1);
        }
    };

    class Record implements Runnable {
        LoopType type;
        int stream = AudioManager.STREAM_MUSIC;
        Record(LoopType type) {
            this.type = type;
            // Pmic2Rec plays on the voice-call stream, while Call and Smic2Speaker both use the
            // music stream.
            switch (type) {
                case Pmic2Rec:
                    stream = AudioManager.STREAM_VOICE_CALL;
                    break;
                case Call:
                    stream = AudioManager.STREAM_MUSIC;
                    break;
                default:
                    break;
            }
            am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        }
        private AudioManager am;
        private int systemVol = 0;

        public void run() {
            mIsRecording = true;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // The minimum record buffer for this format sizes the AudioRecord, the AudioTrack and
            // the copy buffer alike.
            int frequency = 8000;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            int channelConfiguration_IN = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int channelConfiguration_OUT = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int buffsize = AudioRecord.getMinBufferSize(frequency,
                                                       channelConfiguration_IN, audioEncoding);

            AudioRecord audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                frequency, channelConfiguration_IN, audioEncoding,
                buffsize);
            AudioTrack audioTrack = new AudioTrack(
                stream,
                frequency, channelConfiguration_OUT, audioEncoding,
                buffsize, AudioTrack.MODE_STREAM);

            // Lets the hardware volume keys adjust the loopback stream while this activity is in
            // front.
            setVolumeControlStream(stream);
            // Only Call switches to in-call mode, but the mode is reset to normal on both the
            // failed-start and normal exit paths.
            if(type == LoopType.Call) am.setMode(AudioManager.MODE_IN_CALL);
            systemVol = am.getStreamVolume(stream);
            int max = am.getStreamMaxVolume(stream);
            
            int vol = max * 2 / 3;

            // The stream is forced to its maximum volume; the level saved in systemVol is written
            // back when the worker stops.
            am.setStreamVolume(stream, max, 0);
            Log.d(TAG, "volume = " + vol + " buffersize = " + buffsize);

            // Turns off Bluetooth SCO, A2DP and speakerphone routing.
            am.setBluetoothScoOn(false);
            am.setBluetoothA2dpOn(false);
            am.setSpeakerphoneOn(false);
            audioTrack.setPlaybackRate(frequency);
            byte[] buffer = new byte[buffsize];

            // If recording cannot start, the audio objects, volume and mode are put back, and
            // clearing the flag lets a pending timeout_exit finish the activity.
            try {
                audioRecord.startRecording();//开始录音
            } catch (IllegalStateException e) {
                e.printStackTrace();
                audioRecord.release();
                audioTrack.release();
                am.setStreamVolume(stream, systemVol, 0);
                am.setMode(AudioManager.MODE_NORMAL);
                mIsCreatThread = false;
                return;
            } catch (Exception e) {
                e.printStackTrace();
                audioRecord.release();
                audioTrack.release();
                am.setStreamVolume(stream, systemVol, 0);
                am.setMode(AudioManager.MODE_NORMAL);
                mIsCreatThread = false;
                return;
            }
            // Playback starts only after recording has started, so a failed start never plays
            // anything.
            audioTrack.play();//开始播放

            // Checked once per buffer, so after mIsRecording is cleared the loop still finishes
            // the read and write in progress.
            while (mIsRecording) {
                audioRecord.read(buffer, 0, buffsize);
                audioTrack.write(buffer, 0, buffer.length);
            }

            audioRecord.release();
            audioTrack.release();
            mIsRecording = false;
            am.setStreamVolume(stream, systemVol, 0);

            am.setMode(AudioManager.MODE_NORMAL);
            // Cleared last, after release and restore, because timeout_exit waits for this flag
            // before finishing.
            mIsCreatThread = false;
        }
    }

    enum LoopType {
        Pmic2Rec,
        Call,
        Smic2Speaker
    }

    @Override
    public void onResume() {
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setParameters("record_select_mic=handset-mic");
        super.onResume();
    }

    @Override
    public void onPause() {
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setParameters("record_select_mic=null");
        super.onPause();
    }

    /**
     * Records the result and stops the loop. While the worker is still alive, finishing is
     * deferred to timeout_exit 200 ms later.
     */
    private void destroy(int result) {
        mTestResult = result;
        mIsRecording = false;

        if (mIsCreatThread) {
            timeout_handler.postDelayed(timeout_exit, 200);

        } else {
            Log.d(TAG, "destroy directly");
            setResult(mTestResult, new Intent());
            finish();
        }
    }

    private Handler timeout_handler = new Handler();
    private Runnable timeout_exit = new Runnable() {
        // Polls every 200 ms until the worker clears mIsCreatThread. If cleanup takes 450 ms, the
        // checks at 200 and 400 ms repost, and the check at 600 ms finishes.
        public void run() {
            Log.d(TAG, "run--200 ms for thread exit");
            if (!mIsCreatThread) {
                Intent intent = new Intent();
                setResult(mTestResult, intent);
                finish();
            } else {
                timeout_handler.postDelayed(timeout_exit,200);
            }
        }
    };

    private Runnable timeout = new Runnable() {

        @Override
        public void run() {
            destroy(-3);
        }
    };

    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:

            case KeyEvent.KEYCODE_ENTER:

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;

            // On release, Menu records result 2 through destroy and then falls into the back
            // handling below.
            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "destroy 2");
                    destroy(2);
                }
                // falls through to the back-key handling
            case KeyEvent.KEYCODE_BACK:
                // On release, Back stops the loop and finishes. If the worker is alive, the exit
                // goes through timeout_exit, which reports mTestResult: 0 unless a result was
                // stored earlier.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mIsRecording = false;

                    if (mIsCreatThread) {
                        timeout_handler.postDelayed(timeout_exit, 200);

                    } else {
                        Log.d(TAG, "KeyEvent.KEYCODE_BACK");
                        finish();
                    }
                }
                return true;

            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HEADSETHOOK:

            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
