/*
 * Runs a fingerprint test step. It shows a titled screen and starts an external test activity by
 * explicit package and class name, asking for a result. That result either sets pass or fail text,
 * enabling OK only on a pass, or, for code 2, closes the screen at once. Otherwise the OK and
 * error buttons close the screen with 1 or -1 for its caller.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class fingerFPtest extends Activity {
    private final String TAG = "Midtest-fingerFPtest";
    Button local_ok_button;

    private TextView info = null;

    /**
     * Request code for the external test; onActivityResult ignores any result that does not carry
     * it.
     */
    private final int FPTEST_APP = 12270;
    private boolean fmAppExist = true;
    private TextView title = null;

    private Handler timeout_handler = new Handler();

    private final int TIME_EXIT = 1000;

    private Runnable timeout_exit = new Runnable() {

        public void run() {
            Log.d(TAG, "run--" + TIME_EXIT / 50 + "seconds exit,return fail");
            destroy(-1);
        }
    };

    /**
     * Every exit goes through here with an empty Intent, so the caller gets only the number: 1
     * pass, -1 fail, or 2 forwarded from the external test.
     */
    private void destroy(int code) {
        setResult(code, new Intent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fm);

        local_ok_button = findViewById(R.id.ok_button);

        Button local_error_button = findViewById(R.id.error_button);

        info = findViewById(R.id.info);

        title = findViewById(R.id.title);

        local_ok_button.setOnClickListener(listener);

        local_error_button.setOnClickListener(listener2);

        title.setText(this.getString(R.string.fptest));

        // If the target activity cannot be started, the exception is only logged and no result
        // arrives, so the user can still end the test with the error button.
        try {
            Intent intent = new Intent();

            ComponentName cn = new ComponentName("com.lct.fpctest","com.lct.fpctest.MainActivity");
            intent.setComponent(cn);
            startActivityForResult(intent,FPTEST_APP);

        } catch (Exception e) {
            Log.e(TAG, e.toString());

        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == FPTEST_APP) {

            Log.d(TAG, resultCode + " " + requestCode);

            // 1 is the only pass; every other code leaves OK disabled, so the user cannot report a
            // pass the test app did not give.
            if ( 1 == resultCode ) {

                info.setText(this.getString(R.string.fptestPass));

                local_ok_button.setEnabled(true);

            } else if ( -1 == resultCode ) {

                info.setText(this.getString(R.string.fptestFail));

                local_ok_button.setEnabled(false);

            } else if (2 == resultCode) {
                // Code 2 skips the user's choice and passes 2 straight on to this screen's caller.
                destroy(2);
            } else {

                // Any other code counts as fail, including 0, which arrives when the test app
                // returns without setting a result.
                info.setText(this.getString(R.string.fptestFail));

                local_ok_button.setEnabled(false);

            }

        }

    }

    View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {

            destroy(1);

        }

    };

    View.OnClickListener listener2 = new View.OnClickListener() {

        public void onClick(View v) {
            destroy(-1);
        }
    };

    /**
     * Returning true before super means the listed keys never reach the window or its views. Back
     * cannot close the screen, and ENTER or DPAD_CENTER cannot press a focused button; all other
     * keys follow normal dispatch.
     */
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
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
