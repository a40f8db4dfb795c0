/*
 * Tests the FM radio by setting persist.sys.fm and launching an external FM mid-test activity, and
 * lets the operator mark pass or fail with two buttons. If the explicit component launch throws,
 * it retries with an action intent, and if that also fails it shows a not-found message. Any reply
 * from the launched activity ends this screen with result code 0. destroy() restores the
 * property's earlier value before every finish.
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

public class Fm extends Activity {
	private final String TAG="Midtest-Fm";
    Button local_ok_button;
    private TextView info = null;

    private final int FM_APP=12270;
    private final int FM_APP2=10002;
    private final int TIME_EXIT=1000;

    private boolean fmAppExist=true;
    /**
     * Captured when the instance is constructed, before onCreate overwrites the property, so
     * destroy() can restore the earlier value.
     */
    private String origin_fm = SystemProperties.get("persist.sys.fm");
    private Handler timeout_handler = new Handler();
    private Runnable timeout_exit = new Runnable(){
		public void run() {
			Log.d(TAG, "run--20seconds exit,return fail");
			destroy(-1);
		}
    };

    /**
     * Restores the property before setting the result: 1 from the OK button, -1 from the error
     * button, 0 when the FM activity replies.
     */
    private void destroy(int passOrFail){
        SystemProperties.set("persist.sys.fm", origin_fm);
        setResult(passOrFail, new Intent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm);

        local_ok_button = findViewById(R.id.ok_button);
        Button local_error_button = findViewById(R.id.error_button);
        info = findViewById(R.id.info);

        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
       
        // startActivityForResult throws when no matching activity exists, which moves control to
        // the action-intent fallback.
        try{
        	SystemProperties.set("persist.sys.fm", "qn8035");
            Intent intent = new Intent();  
            ComponentName   comp = new ComponentName("com.longcheer.fmradio", "com.longcheer.fmradio.FmMidTest");  
            intent.setComponent(comp); 
        	startActivityForResult(intent, FM_APP);
        }catch (Exception e)
        {
        	Log.e(TAG,e.toString());
        	fmAppExist = false;
        	try{
        		SystemProperties.set("persist.sys.fm", "qn8035");
				startActivityForResult(new Intent("com.longcheer.fmradio.FmMidTest"),FM_APP);
			}catch (Exception ex){
				Log.e(TAG,e.toString());
				info.setText(getString(R.string.CannotFindFM));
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
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either request code ends the test the same way, ignoring resultCode and data.
        if (requestCode == FM_APP || FM_APP2 == requestCode ) {
        	Log.d(TAG,resultCode+" "+requestCode);
        	destroy(0);
        	SystemProperties.set("persist.sys.fm", origin_fm);
        }
    }
	//屏蔽COM错误辅助键
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The listed hardware and navigation keys are consumed by returning true without reaching
		// super, so they cannot leave or disturb the test; every other key is dispatched normally.
		int keyCode = event.getKeyCode();
	    switch (keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_ENTER:
					return true;
			default:
					break;
			}
	    return super.dispatchKeyEvent(event);
	}
}
