/*
 * Runs a torch test for one camera, whose id a subclass supplies through getCameraId. Each time
 * the activity starts, initOnCreate builds the screen, wires the OK and error buttons, posts a
 * 30-second timeout and switches the torch on through CameraManager. Every exit passes through
 * destroy, which turns the torch off before returning 1 for OK, -1 for error or -2 for timeout.
 * onStop cancels the timeout and puts the torch out, so onStart and onStop must stay paired.
 */
package com.velrolia.AutoTest.items;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrolia.AutoTest.R;

import java.io.FileWriter;

public abstract class FlashActivity extends Activity {
    static final String TAG = FlashActivity.class.getSimpleName();
    private TextView mTextView;
    private Handler mHandler = new Handler();
    private FileWriter mFlashLedWriter = null;

    /**
     * The torch goes off first, so no exit path, whether a button or the timeout, leaves the flash
     * lit after finish.
     */
    private void destroy(int code) {
        Log.d(TAG, "destroy: " + code);
        setFlashlight(false);
        setResult(code, new Intent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Setup runs here rather than in onCreate, so a return from the stopped state rebuilds the
     * screen, reposts the timeout and lights the torch again, undoing what onStop did.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initOnCreate();
    }

    private void initOnCreate() {
        Log.d(TAG, "initOnCreate: ");
        setContentView(R.layout.flash);

        mTextView = findViewById(R.id.info);
        mTextView.setText(this.getString(R.string.flashledtest));

        Button localOkButton = findViewById(R.id.ok_button);
        Button localErrorButton = findViewById(R.id.error_button);

        localOkButton.setOnClickListener(okListener);
        localErrorButton.setOnClickListener(errorListener);

        // 30s auto destroy
        mHandler.postDelayed(() -> destroy(-2), 30000);
        setFlashlight(true);
    }

    View.OnClickListener okListener = new View.OnClickListener() {

        public void onClick(View v) {

            destroy(1);
        }

    };

    View.OnClickListener errorListener = new View.OnClickListener() {

        public void onClick(View v) {

            destroy(-1);
        }

    };

    /**
     * A null id skips the call. Failures are logged, not thrown, so a device without a usable
     * flash still shows the screen and the user picks the result.
     */
    private void setFlashlight(boolean enabled) {
        try {
            String id = getCameraId();
            if (id != null) {
                getSystemService(CameraManager.class).setTorchMode(id, enabled);
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Camera couldn't set torch mode.", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Camera does not have a flash unit", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the pending timeout so it cannot finish the activity while stopped, and puts the
        // torch out. The next onStart posts a new timeout and lights the torch again.
        mHandler.removeCallbacksAndMessages(null);
        setFlashlight(false);
    }

    /**
     * Uses the same key list as fingerFPtest: these keys are consumed, so back cannot leave the
     * test and the buttons respond only to touch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MENU: {
                return true;
            }

        }

        return super.dispatchKeyEvent(event);

    }

    /**
     * Names the camera whose torch the test drives; returning null makes setFlashlight do nothing,
     * so only the buttons or the timeout end the test.
     */
    public abstract String getCameraId();
}
