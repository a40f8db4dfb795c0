/*
 * Drives one microphone take and its playback through MediaRecorder and MediaPlayer, which share a
 * single cache file. startRecording and startPlayback each call stop first, so at most one of
 * mRecorder and mPlayer exists at a time. stop releases whichever one is live, fixes the take's
 * length and returns to idle. The listener hears about a state only when it actually changes, and
 * errors go out separately through onError. delete removes the file, so the next take creates a
 * new one.
 */
package com.velrolia.AutoTest;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to one temporary file and plays it back. States: 0 idle, 1 recording,
 * 2 playing. Errors: 1 file not writable, 2 recorder or player failure, 3 recording refused during
 * a call, 4 format or encoder not supported. Called and calling back on the main thread.
 */
public class Recorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;

    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int IN_CALL_RECORD_ERROR = 3;
    public static final int UNSUPPORTED_FORMAT = 4;

    public interface OnStateChangedListener {
        void onStateChanged(int state);

        void onError(int error);
    }

    private static final String TAG = "Recorder";
    private OnStateChangedListener mListener = null;
    private int mState = IDLE_STATE;
    private File mSampleFile = null;
    private long mSampleStart = 0;
    /** Length of the last take in milliseconds, 0 when there is none. */
    private int mSampleLength = 0;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    public Recorder() {
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public int state() {
        return mState;
    }

    public int sampleLength() {
        return mSampleLength;
    }

    /**
     * Reuses the temp file from an earlier take when there is one. Each failing step releases the
     * recorder and reports its own error code, and the state stays idle because stop already set
     * it.
     */
    public void startRecording(Context context) {
        stop();
        if (mSampleFile == null) {
            try {
                mSampleFile = File.createTempFile("recording", ".3gpp", context.getCacheDir());
            } catch (IOException e) {
                Log.e(TAG, "no sample file", e);
                setError(SDCARD_ACCESS_ERROR);
                return;
            }
        }
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } catch (RuntimeException e) {
            failRecording(UNSUPPORTED_FORMAT, e);
            return;
        }
        mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            failRecording(INTERNAL_ERROR, e);
            return;
        }
        try {
            mRecorder.start();
        } catch (RuntimeException e) {
            // If start throws while the audio mode is in a call, the failure is reported as
            // IN_CALL_RECORD_ERROR; any other start failure counts as INTERNAL_ERROR.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean inCall = am.getMode() == AudioManager.MODE_IN_CALL;
            failRecording(inCall ? IN_CALL_RECORD_ERROR : INTERNAL_ERROR, e);
            return;
        }
        // stop subtracts this timestamp to get the take length; elapsedRealtime keeps counting
        // through deep sleep and is unaffected by wall-clock changes.
        mSampleStart = SystemClock.elapsedRealtime();
        setState(RECORDING_STATE);
    }

    /** Ends a take or a playback; harmless when idle. */
    public void stop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                // For example, a start at 10000 ms and a stop at 13500 ms give a 3500 ms take; the
                // int cast holds for any take shorter than about 24 days.
                mSampleLength = (int) (SystemClock.elapsedRealtime() - mSampleStart);
            } catch (RuntimeException e) {
                // nothing usable was recorded
                mSampleLength = 0;
            }
            mRecorder.release();
            mRecorder = null;
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        // Runs even when nothing was live; setState suppresses the callback if the state is
        // already idle.
        setState(IDLE_STATE);
    }

    public void startPlayback() {
        stop();
        // There is nothing to play when no file exists, or when the last take failed on stop or
        // had zero length.
        if (mSampleFile == null || mSampleLength == 0) {
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mSampleFile.getAbsolutePath());
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "playback failed", e);
            // The player never reached PLAYING_STATE, so it is released here rather than by a
            // later stop.
            mPlayer.release();
            mPlayer = null;
            setError(INTERNAL_ERROR);
            return;
        }
        setState(PLAYING_STATE);
    }

    /** Stops, then drops the take and its file. */
    public void delete() {
        stop();
        if (mSampleFile != null) {
            mSampleFile.delete();
        }
        mSampleFile = null;
        mSampleLength = 0;
        // Signals idle directly, bypassing setState's duplicate check, so the listener always
        // hears of the deletion even though stop already left the state idle.
        signalStateChanged(IDLE_STATE);
    }

    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        setError(INTERNAL_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void failRecording(int error, Exception e) {
        Log.e(TAG, "recording failed", e);
        mRecorder.release();
        mRecorder = null;
        setError(error);
    }

    private void setState(int state) {
        if (state == mState) {
            return;
        }
        mState = state;
        signalStateChanged(mState);
    }

    private void signalStateChanged(int state) {
        if (mListener != null) {
            mListener.onStateChanged(state);
        }
    }

    private void setError(int error) {
        if (mListener != null) {
            mListener.onError(error);
        }
    }
}
