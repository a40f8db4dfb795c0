/*
 * Base screen for wired headset tests, with the details left to subclasses. It registers for
 * headset plug broadcasts, hands each one to the subclass's updateUI, and then records the plug
 * state. When a subclass sets isLoopTest, plugging in starts a Record thread that plays the
 * microphone back through the music stream. destroy(int) stops that loop and waits, rechecking
 * every 200 ms, until the thread has released audio before finishing with the result code. A task
 * posted in onCreate ends the test after 30 s.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.TextView;

public abstract class HeadSetBaseActivity extends Activity {

    /**
     * Subclasses set this to request the microphone loopback; it is read only when a plug-in
     * broadcast arrives.
     */
    protected boolean isLoopTest = false;
    protected TextView mTextView;
    protected TextView mKeyInfo;
    protected TextView mLoopInfo;
    protected ImageView mHookKey;
    protected ImageView mPrevKey;
    protected ImageView mNextKey;
    protected TextView myTitle;
    Button local_ok_button;
    private BroadcastReceiver mReceiver = null;
    /**
     * These flags are shared between the main thread and the Record thread, hence volatile.
     */
    private volatile boolean mIsHeadsetPlugged;
    private volatile boolean mIsRecording;
    /**
     * True from just before the Record thread starts until that thread clears it on any exit path.
     */
    private volatile boolean mIsCreatThread = false;
    AudioManager  am;
    /**
     * Music volume from before the loop changed it; the thread writes it back when it ends.
     */
    private int mSystemVol = 0;
    /**
     * Result code stored by destroy so that timeout_exit can return it later.
     */
    private int mTestResult = 0;
    protected boolean isPressed = false;
    private Handler timeout_handler = new Handler();
    /**
     * Reposts itself every 200 ms until the loop thread has cleared mIsCreatThread, then finishes
     * with the stored result.
     */
    private Runnable timeout_exit = new Runnable() {
        public void run() {
            Log.d("Midtest-earphone", "run--200 ms for thread exit");
            if(!mIsCreatThread)
            {
                Intent intent = new Intent();
                setResult(mTestResult, intent);
                finish();
            }
            else
            {
                timeout_handler.postDelayed(timeout_exit, 200);
            }
        }
    };
    
    /**
     * Posted 30 s after onCreate: returns -1 if isPressed is set, otherwise -3; this class only
     * reads isPressed.
     */
    private Runnable task = new Runnable() {

        @Override
        public void run() {
            if (isPressed) {
                destroy(-1);
            } else {
                destroy(-3);
            }
        }
    };

    public abstract void initUI(boolean isHeadsetPlugged);

    public abstract void updateUI(Intent intent);

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the plug state from the last broadcast; before any broadcast arrives it is false.
        initUI(mIsHeadsetPlugged);
    }

    /**
     * Result codes used here are 1 from the OK button, -1 from the error button, 2 from MENU and 0
     * from BACK. Clearing mIsRecording ends the loop, and finishing waits while the thread still
     * exists so it can release audio and restore the volume.
     */
    public void destroy(int which) {
        mTestResult = which;
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        
        mIsRecording = false;
        if(mIsCreatThread)
        {
            timeout_handler.postDelayed(timeout_exit, 200);
        } else {
            Log.d("Midtest-earphone", "destroy directly");
            setResult(which, new Intent());
            HeadSetBaseActivity.this.finish();
        }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.earphone);

        mTextView = findViewById(R.id.tv);
        mHookKey = findViewById(R.id.hotkey);
        mPrevKey = findViewById(R.id.prevkey);
        mNextKey = findViewById(R.id.nextkey);
        mLoopInfo= findViewById(R.id.info);
        mKeyInfo = findViewById(R.id.key_info);

        local_ok_button = findViewById(R.id.ok_button);
        Button error_button = findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        error_button.setOnClickListener(listener2);
        local_ok_button.setEnabled(false);
        myTitle = findViewById(R.id.title);

        timeout_handler.postDelayed(task, 30000);
        mReceiver = new PhoneAppBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current plug state
        // soon after registering.
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * The system can destroy the screen without destroy(int), e.g. on rotation: the receiver, the
     * 30 s task and the loopback loop end here.
     */
    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        timeout_handler.removeCallbacks(task);
        mIsRecording = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Logs each key code. The keys in the first group are consumed so they do nothing on this
     * screen; MENU and BACK end the test with results 2 and 0.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.v("", "lishunboevent1:" + event.getKeyCode());

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_FOCUS:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_POWER:
        case KeyEvent.KEYCODE_CAMERA:
            return true;
        case KeyEvent.KEYCODE_MENU:
            destroy(2);
            return true;
        case KeyEvent.KEYCODE_BACK:
            destroy(0);
            return true;
        default:
        }

        return super.dispatchKeyEvent(event);
    }

    private class PhoneAppBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs before mIsHeadsetPlugged is updated, so the subclass works from the intent
            // itself.
            updateUI(intent);
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                Log.d("Midtest-earphone","Macle-get lock");
                String headSetState = "";
                // A state extra of 1 means plugged; a missing extra counts as unplugged.
                mIsHeadsetPlugged = (intent.getIntExtra("state", 0) == 1);
                if (mIsHeadsetPlugged) {
                    headSetState = getString(R.string.headset_plug_in);
                    mTextView.setText(headSetState);
                    mTextView.setTextColor(0xff33ff33);

                    // A new thread starts only when none exists; if one still exists, the
                    // recording flag is just raised again.
                    if (!mIsCreatThread) {
                        if (isLoopTest) {
                            mIsCreatThread = true;
                            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            Log.v("Midtest-earphone", "anney::onReceive==" + mIsCreatThread);
                            Thread t = new Thread(new Record());
                            t.start();
                        }
                    } else {
                        mIsRecording = true;
                    }

                } else {
                    // Ending the loop lets the thread release audio and clear mIsCreatThread, so
                    // the next plug-in can start a fresh thread.
                    mIsRecording = false;
                    headSetState = getString(R.string.headset_plug_out);
                    mTextView.setText(headSetState);
                    mTextView.setTextColor(Color.RED);

                }
            }
        }

    }

    class Record implements Runnable {
        @Override
        public void run() {
           int minPlayFrame = 0;
           int minRecordFrame = 0;

           mIsRecording = true;
           Log.v("Midtest-earphone", "anney::Record::run==" + mIsCreatThread);
           android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
           // Both record and track get twice the minimum size: a 640-byte minimum gives 1280
           // bytes, 640 samples or 80 ms at 8000 Hz mono 16-bit.
           minRecordFrame = AudioRecord.getMinBufferSize(8000,
                  AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
           minPlayFrame = minRecordFrame * 2;
           AudioRecord record;
           try {
               record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                   AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minPlayFrame);
           } catch (IllegalStateException e) {
               e.printStackTrace();
               mIsCreatThread = false;
               return;
           }
           AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                   AudioFormat.CHANNEL_CONFIGURATION_MONO,
                   AudioFormat.ENCODING_PCM_16BIT, minPlayFrame,
                   AudioTrack.MODE_STREAM);

           setVolumeControlStream(AudioManager.STREAM_MUSIC);
           am.setMode(AudioManager.MODE_NORMAL);
           mSystemVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
           
           int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
           // Integer division, so a maximum of 15 gives 7.
           int setVolume = maxVolume/2;
           am.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, 0);
           Log.d("Midtest-earphone", "volume = " + setVolume);
           // Bluetooth and speakerphone routing are switched off before playback starts.
           am.setBluetoothScoOn(false);
           am.setBluetoothA2dpOn(false);
           am.setSpeakerphoneOn(false);

           track.setPlaybackRate(8000);
           byte[] buffer = new byte[ minPlayFrame];
           try {
               record.startRecording();
           } catch (IllegalStateException e) {
               e.printStackTrace();
               record.release();
               track.release();
               am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
               mIsCreatThread = false;
               return;
           } catch (Exception e) {
               e.printStackTrace();
               record.release();
               track.release();
               am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
               mIsCreatThread = false;
               return;
           }
           track.play();
           // Each pass copies one buffer from the microphone to the track. A blocking read waits
           // for data, which paces the loop.
           while (mIsRecording) {
               if (mIsHeadsetPlugged) {
                  record.read(buffer, 0, buffer.length);
                  track.write(buffer, 0, buffer.length);
               }
           }
           record.release();
           track.release();
           mIsRecording = false;
           am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
           am.setMode(AudioManager.MODE_NORMAL);

           // Cleared last, so timeout_exit finishes only after release and volume restore are
           // done.
           mIsCreatThread = false;
        }
    }
}
