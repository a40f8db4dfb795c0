/*
 * Plays the microphone straight back through the earpiece so a tester can hear it and judge pass
 * or fail. onCreate starts a Record thread that reads 8 kHz mono 16-bit PCM and writes it to an
 * AudioTrack while mIsRecording holds; pass gives result 1, fail -1 and a 30-second timeout -3.
 * destroy clears the flag, then polls every 200 ms until the thread has released audio and put
 * mode and volume back, shown by mIsCreatThread turning false, before setting the result and
 * finishing.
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
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class MainMicToEarpiece extends Activity {
	private final String TAG = "MicLoop";
	TextView mMainView;
	Button mPassBtn, mStartButton;
	Button mErrorBtn;
	/**
	 * Written on the UI thread and read by the loop thread, hence volatile; clearing it ends the
	 * loop.
	 */
	private volatile boolean mIsRecording;
	TextView title;

	enum LoopType {
		Pmic2Rec, Call, Smic2Speaker
	}

	AudioManager am;
	/**
	 * Result handed back by timeout_exit; destroy sets it before the thread stops.
	 */
	private int mTestResult = 0;
	TextView mTestAgain;
	/**
	 * True from thread start until Record.run has restored audio state, on its error paths as
	 * well.
	 */
	private volatile boolean mIsCreatThread;
	private Handler timeout_handler = new Handler();
	/**
	 * Re-posts itself every 200 ms while the thread is still running, so finishing waits until
	 * audio is released.
	 */
	private Runnable timeout_exit = new Runnable() {
		public void run() {
			Log.d(TAG, "run--200 ms for thread exit");
			if (!mIsCreatThread) {
				Intent intent = new Intent();
				setResult(mTestResult, intent);
				finish();
			} else
				timeout_handler.postDelayed(timeout_exit, 200);
		}
	};

	private Runnable timeout = new Runnable() {
		@Override
		public void run() {
			destroy(-3);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.micphone_rp);

		mPassBtn = findViewById(R.id.ok_button);
		mErrorBtn = findViewById(R.id.error_button);
		mStartButton = findViewById(R.id.start);
		mMainView = findViewById(R.id.tv);
		title = findViewById(R.id.title);
		mTestAgain = findViewById(R.id.testagain);
		mPassBtn.setOnClickListener(listener);
		mErrorBtn.setOnClickListener(listener2);
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		title = findViewById(R.id.title);
		mMainView.setText(getString(R.string.tospeak_from_autotest));
		title.setText(R.string.topspeak_from_auto);

		// Posted before the thread starts, so a loop that is never ended still closes with -3
		// after 30 seconds.
		timeout_handler.postDelayed(timeout, 30000);
		mIsCreatThread = true;
		Thread thread = new Thread(new Record(getLoopType()));
		thread.start();

	}

	@Override
	public void onResume() {
		// mic_mode is set while the screen is in front and reset to default in onPause.
		am.setParameters("mic_mode=main_ns");
		super.onResume();
	}

	@Override
	public void onPause() {
		am.setParameters("mic_mode=default");
		super.onPause();
	}

	/**
	 * Leaving without pass, fail or timeout (BACK, or the system finishing the screen) ends the
	 * loop too, so the thread releases the audio and puts the mode and volume back.
	 */
	@Override
	protected void onDestroy() {
		mIsRecording = false;
		super.onDestroy();
	}

	OnClickListener listener = new OnClickListener() {
		public void onClick(View v) {
			destroy(1);
		}
	};

	OnClickListener listener2 = new OnClickListener() {
		public void onClick(View v) {
			destroy(-1);
		}
	};

	/**
	 * With a running thread the result is stored and handed over later by timeout_exit; otherwise
	 * it is set and the screen closes at once.
	 */
	private void destroy(int result) {
		mTestResult = result;
		mIsRecording = false;
		if (mIsCreatThread)
			timeout_handler.postDelayed(timeout_exit, 200);
		else {
			Log.d(TAG, "destroy directly");
			setResult(result, new Intent());
			finish();
		}
	}

	/**
	 * Always Call, so Record plays on the voice-call stream and switches to call mode.
	 */
	public LoopType getLoopType() {
		return LoopType.Call;
	}

	class Record implements Runnable {
		LoopType type;
		int stream = AudioManager.STREAM_MUSIC;
		private AudioManager am;
		private int systemVol = 0;

		Record(LoopType type) {
			this.type = type;
			// Pmic2Rec and Call play on the voice-call stream, Smic2Speaker on the music stream.
			switch (type) {
			case Pmic2Rec:
				stream = AudioManager.STREAM_VOICE_CALL;
				break;
			case Call:
				stream = AudioManager.STREAM_VOICE_CALL;
				break;
			case Smic2Speaker:
				stream = AudioManager.STREAM_MUSIC;
				break;
			}
			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		}

		public void run() {
			int bufferSize;
			mIsRecording = true;
			Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			int frequency = 8000; // Hz
			// The smallest buffer in bytes for these settings; the same size is used for the
			// recorder, the player and each read and write.
			bufferSize = AudioRecord.getMinBufferSize(frequency,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC,
					frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			AudioTrack at = new AudioTrack(stream, frequency,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize,
					AudioTrack.MODE_STREAM);
			// Hardware volume keys now act on the loop's stream.
			setVolumeControlStream(stream);

			if (type == LoopType.Call)
				am.setMode(AudioManager.MODE_IN_CALL);

			// The current volume is saved and the stream is set to its maximum; each exit path
			// below writes the saved value back.
			systemVol = am.getStreamVolume(stream);
			int max = am.getStreamMaxVolume(stream);
			int volume = 2 * max / 3;
			am.setStreamVolume(stream, max, 0);

			Log.d(TAG, "volume = " + volume + " buffersize = " + bufferSize);
			// Turning off Bluetooth SCO, A2DP and speakerphone keeps playback on the earpiece.
			am.setBluetoothScoOn(false);
			am.setBluetoothA2dpOn(false);
			am.setSpeakerphoneOn(false);
			at.setPlaybackRate(frequency);
			byte[] buffer = new byte[bufferSize];
			// If recording cannot start, both audio objects are released and state is restored,
			// and clearing mIsCreatThread lets a pending timeout_exit finish the screen.
			try {
				ar.startRecording();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
				ar.release();
				at.release();
				am.setStreamVolume(stream, systemVol, 0);
				am.setMode(AudioManager.MODE_NORMAL);
				// let the pending exit go ahead
				mIsCreatThread = false;
				return;
			} catch (Exception e) {
				e.printStackTrace();
				ar.release();
				at.release();
				am.setStreamVolume(stream, systemVol, 0);
				am.setMode(AudioManager.MODE_NORMAL);
				mIsCreatThread = false;
				return;
			}
			at.play();
			// Each pass copies one buffer from mic to player; read blocks until data arrives, so
			// the loop runs at the recording rate.
			while (mIsRecording) {
				ar.read(buffer, 0, bufferSize);
				at.write(buffer, 0, bufferSize);
			}
			ar.release();
			ar = null;
			at.release();
			at = null;
			mIsRecording = false;
			am.setStreamVolume(stream, systemVol, 0);
			am.setMode(AudioManager.MODE_NORMAL);
			mIsCreatThread = false;
		}
	}
}
