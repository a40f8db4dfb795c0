/*
 * Base activity for test screens: OK finishes with result 1, error with -1, and a HOME key-up with
 * 2. Most hardware keys are swallowed.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class TestActivity extends Activity{
    private String TAG="TestActivity";

    /**
     * Sets a bare result code with no Intent data and closes the screen.
     */
    public void destroy(int result) {
        setResult(result);
        finish();
    }

    protected Button mBtnOk;
    protected Button mBtnError;
    /**
     * Both buttons start disabled, so a subclass must enable them to allow a verdict. This needs a
     * content view that has ok_button and error_button, so it must run after setContentView.
     */
    protected void initButtons() {
        mBtnOk  = findViewById(R.id.ok_button);
        mBtnError = findViewById(R.id.error_button);
        mBtnError.setEnabled(false);
        mBtnOk.setEnabled(false);
        mBtnOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                destroy(1);
            }
        });
        mBtnError.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                destroy(-1);
            }
        });
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){

        int keyCode = event.getKeyCode();

        switch (keyCode){
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            // HOME is consumed on both down and up, but only the up event finishes the screen.
            case KeyEvent.KEYCODE_HOME:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "destroy 2");
                    destroy(2);
                    return true;
                }
                return true;
             default:
                 // Keys not listed, such as BACK, get the default Activity handling.
                 return super.dispatchKeyEvent(event);
        }
    }
}
