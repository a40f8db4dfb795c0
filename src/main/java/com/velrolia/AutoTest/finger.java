/*
 * Hands off to an external activity named by a fixed component. When that activity returns under
 * either request code, this one ends with result 0, whatever result it gave. If the launch throws,
 * the error is logged and this screen stays open, where the buttons end with 1 or -1.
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

public class finger  extends Activity {
    Button local_ok_button;
    private final String TAG = "Midtest-Fm";
    private TextView info = null;

    /**
     * Request codes matched in onActivityResult.
     */
    private final int FM_APP = 12270;
    private final int FM_APP2 = 10002;
    private void destroy(int code) {
        Intent mIntent = new Intent();
        setResult(code, mIntent);
        finish();
    }
    private final int TIME_EXIT = 1000;
    private Handler timeout_handler = new Handler();
    private boolean fmAppExist = true;
    private Runnable timeout_exit = new Runnable(){
        public void run() {
            Log.d(TAG, "run--20seconds exit,return fail");
            destroy(-1);
        }
    };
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
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm);
        local_ok_button = findViewById(R.id.ok_button);
        Button local_error_button = findViewById(R.id.error_button);
        info = findViewById(R.id.info);

        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);

        // Launch failures, such as a missing target, are caught and logged, leaving this screen
        // open.
        ComponentName cn = new ComponentName("com.lct.fpctest", "com.lct.fpctest.MainActivity");
        try {
            Intent intent = new Intent();
            intent.setComponent(cn);
            startActivityForResult(intent, FM_APP);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        // Either request code ends this activity with 0; resultCode is only logged.
        if(requestCode == FM_APP || FM_APP2 == requestCode)
        {
            Log.d(TAG,resultCode+" "+requestCode);
            destroy(0);
        }
    }

    /**
     * Returning true for the listed keys, back and menu included, consumes them. The screen is
     * then left only through a button or the launched activity returning.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_MENU:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
