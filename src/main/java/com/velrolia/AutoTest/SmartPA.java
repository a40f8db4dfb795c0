/*
 * Runs a speaker amplifier test screen: a looping silence clip starts playing, and a background
 * thread waits 2 s, sets the sys.pa-cal system property to 1, waits 3 s and reads two debugfs
 * values through shell commands. It then posts mTask to the main thread, which stops playback,
 * turns the vendor.sys.spk_cal property and the f0 reading into numbers, checks them against fixed
 * ranges and sends mHandler message 2 (pass) or 1 (fail). Message 0 instead starts a thread that
 * polls a result file for SPK:PASS or SPK:FAIL. Each of these outcomes ends in destroy, which
 * returns 1 or -1 as the activity result, and a 30 s timeout falls back to isPass.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SmartPA extends Activity {

    private static final String TAG = "SmartPA";
    /**
     * Created in startTestByProduct and released, then nulled, by releasePlayer at the start of
     * mTask, so playback lasts from onCreate until the verdict is computed.
     */
    private MediaPlayer mediaPlayer;
    private TextView hint;

    /**
     * mF0 and mT hold the first output line of the two debugfs reads; they are written on the
     * background thread before mTask is posted and stay null if a read fails.
     */
    private String mF0;
    private String mT;
    private String mResult;

    /**
     * Fallback of 30 s: if no verdict has finished the activity by then, mTimeout does, using
     * isPass.
     */
    private static long TIME_OUT = 30000;
    /**
     * Set only by the polling thread in isPAPass on SPK:PASS, so a timeout that fires during the 6
     * s wait after a pass still finishes with 1.
     */
    private boolean isPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smartpa);

        hint = findViewById(R.id.testinfo);
        hint.setText(R.string.smartpa_testing);

        startTestByProduct();
        // destroy removes this callback, so a verdict that arrives first cancels the timeout.
        mHandler.postDelayed(mTimeout, TIME_OUT);
    }

    private void startTestByProduct() {
        if (mediaPlayer == null) {
            // MediaPlayer.create returns null when it cannot create the player; startPlay checks
            // for that, and the test goes on without playback.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silence);
        }
        startPlay();

        startPaTestForF7A();
    }

    private void startPlay() {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    /**
     * Removes the pending timeout before finishing so the timeout cannot finish the activity a
     * second time; the caller receives 1 for pass or -1 for fail through setResult.
     */
    private void destroy(int result) {
        mHandler.removeCallbacks(mTimeout);
        setResult(result);
        finish();
    }

    private Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (isPass) {
                destroy(1);
            } else {
                destroy(-1);
            }
        }
    };

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    /**
     * Runtime.exec splits cmd on whitespace and runs it without a shell; only the first line of
     * standard output is returned, or null if the process printed nothing.
     */
    private String outPutCommond(String cmd) throws IOException {
        Process process = Runtime.getRuntime().exec(cmd);
        BufferedReader bufferedReader;
        String line;
        InputStream inputStream = process.getInputStream();
        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        line = bufferedReader.readLine();
        inputStream.close();
        bufferedReader.close();
        process.destroy();
        return line;
    }

    private void startPaTestForF7A() {
        Thread paThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The reads happen about 5 s after the thread starts: 2 s of playback before
                    // sys.pa-cal is set, then 3 s more.
                    Thread.sleep(2000);
                    SystemProperties.set("sys.pa-cal", "1");
                    Thread.sleep(3000);
                    mF0 = outPutCommond("cat /d/max98927L/f0detect");
                    mT = outPutCommond("cat /d/max98927L/temperature");
                } catch (Exception e) {
                    Log.e(TAG, "cat error", e);
                } finally {
                    // Posted in finally so a verdict is always reached on the main thread; if a
                    // read threw, mF0 stays null and mTask takes its NumberFormatException path.
                    mHandler.postDelayed(mTask, 500);
                }
            }
        };
        paThread.start();

    }

    private Runnable mTask = new Runnable() {
        @Override
        public void run() {
            releasePlayer();
            try {
                mResult = SystemProperties.get("vendor.sys.spk_cal", "0");
                double r0 = Integer.valueOf(mResult).doubleValue();
                int F0 = Integer.valueOf(mF0) / 512;
                int T0 = Integer.valueOf(mT);
                // The property is scaled by 2^27: r0 = 268435456 (2^28) gives R0 = 2 * 3.33 =
                // 6.66, inside 5.0 to 9.0; F0 uses integer division, so an f0 reading of "460800"
                // gives 900, inside 700 to 1100. Both must be in range for message 2.
                double R0 = r0 / (1 << 27) * 3.33;
                Log.d(TAG, "mTask T0>>" + T0);
                if (R0 >= 5.0 && R0 <= 9.0 && F0 >= 700 && F0 <= 1100) {
                    mHandler.sendMessage(mHandler.obtainMessage(2));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(1));
                }
            } catch (NumberFormatException e) {
                // Nothing, or no number, was read back: a fail rather than a crash.
                Log.e(TAG, "mTask", e);
                mHandler.sendMessage(mHandler.obtainMessage(1));
            }
        }
    };

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // what 1 finishes with -1, 2 with 1, and 0 starts the file polling in isPAPass.
            switch (msg.what) {
                case 0:
                    isPAPass();
                    break;
                case 1:
                    destroy(-1);
                    break;

                case 2:
                    destroy(1);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    };

    private void isPAPass() {
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checks after each 500 ms sleep; i is tested after every miss and the loop breaks
                // once i exceeds 50, so the file is checked 52 times, about 26 s, before a fail is
                // sent.
                File resultFile = new File("/data/vendor/pa_cal/pa.txt");
                int i = 0;
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (resultFile.exists()) {
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new FileReader(resultFile));
                            String content = reader.readLine();
                            // An empty file makes readLine return null and contains throw; the
                            // catch only logs it, no message is sent, and the verdict is left to
                            // the 30 s timeout.
                            if (content.contains("SPK:PASS")) {
                                isPass = true;
                                // isPass is set before the delayed pass so that a timeout firing
                                // within those 6 s also reports 1.
                                mHandler.sendEmptyMessageDelayed(2, 6000);
                            } else if (content.contains("SPK:FAIL")) {
                                mHandler.sendMessage(mHandler.obtainMessage(1));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The file is deleted whether it passed, failed or could not be read,
                            // so a later run does not pick up this result.
                            deleteTmpFIle("/data/vendor/pa_cal/pa.txt");
                        }
                        return;
                    }
                    if (i > 50) {
                        break;
                    }
                    i++;
                }
                deleteTmpFIle("/data/vendor/pa_cal/pa.txt");
                Log.d(TAG, "Read /data/vendor/pa_cal/pa.txt out of time");
                mHandler.sendMessage(mHandler.obtainMessage(1));
            }
        });
        myThread.start();
    }

    /**
     * Returns true only when the file existed and File.delete succeeded; a missing file is logged
     * and returns false.
     */
    private boolean deleteTmpFIle(String path) {
        boolean flag = false;
        File file = new File(path);
        if (file.exists()) {
            flag = file.delete();
            if (true == flag) {
                Log.d(TAG, file.getAbsolutePath() + file.getName() + " has been deleted successfully!");
            }
        } else {
            Log.d(TAG, path + " doesn't exist");
        }
        return flag;
    }


    /**
     * Returning true consumes the listed keys, so back, volume, D-pad and the others cannot act
     * while the test runs; every other key goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
                return true;
        }

        return super.dispatchKeyEvent(event);
    }

}
