/*
 * Tests the red LED through its sysfs brightness file: onResume writes 255 and posts a read-back
 * one second later. startRead then finishes the activity with result 1 and a "ledflag" extra of
 * "ledpass" when the value read is above zero, or with -1 otherwise. A "mode" extra of
 * "led_breath_shutdown" skips the check, finishes with 1 and sends a "com.mmi.helper.response"
 * broadcast, while "led_breath_red" leaves the LED lit in onStop. The OK and error buttons start
 * disabled, so the result comes from the read-back, the Home key (result 2) or those modes.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class LED extends Activity {
	
	private FileReader mGreenReader = null;
	private FileWriter mGreenWriter = null;

	private FileReader mRedReader = null;
	private FileWriter mRedWriter = null;

	private FileReader mBlueReader = null;
	private FileWriter mBlueWriter = null;


	private Button local_ok_button;
	private boolean mInitOver;
	private TextView mTextView;
	private TextView mtv;
	private String mode ;

	private String LED_ACTION = "com.longcheer.intent.cit.SET_LED_BRIGHTNESS";
	private boolean mTorchOn = false;//全局变量，当前手电筒状态
	private boolean mTorchOn1 = false;
	private boolean mKeyledOn = false;//全局变量，通话时键灯状态
	private int mPressFlag = 0;
	private Camera.Parameters parameters = null;
	
	NotificationManager mNm;
	/**
	 * The same id is used both to cancel and to post, so each new lit notification replaces the
	 * previous one and RestoreLedValue can remove it.
	 */
	private int mNotifyId = 12;
	private boolean canWriteSysFile =false;
	
	/**
	 * Stays null unless startRead reads a positive brightness, and destroy copies it into the
	 * "ledflag" extra, so a failed or aborted run returns a null flag.
	 */
	private String ledstatus=null;
	/**
	 * Created on the main thread, so ReadStatus runs startRead on that thread one second after
	 * onResume posts it.
	 */
	private Handler mHandler = new Handler();
	private Runnable ReadStatus = new Runnable() {
		//使用handler的postDelayed方法实现runnable对象
		@Override
		public void run() {
			startRead();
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

    /**
     * Passing false makes notifiLed only cancel notification mNotifyId, and the color argument is
     * not used on that path.
     */
    private void RestoreLedValue() {
	    notifiLed(-1, false);
	    mKeyledOn = false;
    }

    private void notifiLed(int color, boolean isOn) {
		Notification notification = new Notification();
		if(isOn){
			
			mNm.cancel(mNotifyId);
			
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = color;
			// With ledOffMS at 0 the on/off cycle has no off phase, so the requested light stays
			// on for as long as the notification is shown.
			notification.ledOnMS = 1001;//the led is on for 1001ms
			notification.ledOffMS = 0;
			mNm.notify(mNotifyId, notification);
			
		} else {
			mNm.cancel(mNotifyId);
		}
	}
    
	private void destroy(int resultcode)
	{   
		Log.d("Ledtest","destroy: ");
		// The property is set to "1" and then straight back to "0", so it always ends at 0.
		// onResume pulses sys.debug.led_on the same way, and onPause repeats this led_off pulse.
		SystemProperties.set("sys.debug.led_off", "1");
		SystemProperties.set("sys.debug.led_off", "0");
		Intent intent = new Intent();
		// In "led_breath_red" mode the broadcast is sent, and then the else branch below also
		// runs, because the next check fails. It sets the result on the same intent, which now
		// carries the broadcast action and the "type" extra.
		if("led_breath_red".equals(mode))
		{
		intent.setAction("com.mmi.helper.response");
		intent.putExtra("type", "led_breath_red");
		sendBroadcast(intent);
		}
		// Shutdown mode skips setResult, so the caller receives the activity's default result of
		// RESULT_CANCELED.
		if ("led_breath_shutdown".equals(mode)) {
			intent.setAction("com.mmi.helper.response");
			intent.putExtra("type", "led_breath_shutdown");
			sendBroadcast(intent);
		} else {
			intent.putExtra("ledflag", ledstatus);
			setResult(resultcode, intent);
		}
		finish();
			
	}
	
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.led);

        // mode stays null when the extra is absent, which matches none of the mode checks, so the
        // normal write and read-back run.
        if (getIntent() != null) {
        	mode = getIntent().getStringExtra("mode");
        }
        Log.d("Ledtest","onCreate: ");
		
		mTextView = this.findViewById(R.id.test);
        mtv = this.findViewById(R.id.testinfo);
		mtv.setText(getString(R.string.led_waiting));
		setCitFlag(true);
		
		local_ok_button = this.findViewById(R.id.ok_button);
		Button local_error_button = this.findViewById(R.id.error_button);
    	local_ok_button.setOnClickListener(listener);
    	local_error_button.setOnClickListener(listener2);
    	// Both buttons are disabled here and nothing in this class enables them, so their
    	// listeners do not fire while they stay disabled.
    	local_ok_button.setEnabled(false);
    	local_error_button.setEnabled(false);

    	mNm =   (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	
    	
    	
    }
    
    /**
     * Writes the given string to the red brightness file and then closes it. An IOException on
     * open or write is discarded, so callers get no signal, and only startRead's read-back can
     * show that the write did not take effect.
     */
    private void startWrite(String values) {
	   FileWriter redWriter = null;
	   try 
		{
		    redWriter = new FileWriter("/sys/class/leds/red/brightness");
		    redWriter.write(values);
		    redWriter.flush();
		} 
		catch (IOException e) 
		{
		
		}
		
		if(redWriter != null) 
		{
		    try 
		       {
		    	   redWriter.close();
		       }
		    catch (IOException e)
		       {
		       }
		}
	}
    
    private void  startRead(){
		try
		{
			String line="";
			int data = -1;
			// If the file cannot be opened, the IOException goes to the outer catch, which
			// finishes with result -1.
			BufferedReader  reader = new BufferedReader(new FileReader("/sys/class/leds/red/brightness"),256);
			try
			{	line = reader.readLine();
				if(line != null)
				{
				
					// The line is parsed as base 10: "255" gives 255 and a pass, and "0" gives a
					// fail. Non-numeric text throws NumberFormatException, which the catch below
					// turns into -1.
					data = Integer.parseInt(line,10);
					Log.d("tester01", "led run!!!!!!!!! data-->" + data);
    		        if(data > 0)
    		        {
    		        	ledstatus = "ledpass";
    		        	destroy(1);
    		        }
    		        else
    		        {
    		        	destroy(-1);
    		        }
				}
				else
				{
					destroy(-1);
				}

			}
			catch(Exception e)
			{Log.e("Ledtest","startRead:",e);
				e.printStackTrace();
				destroy(-1);
			}
			finally
			{
				reader.close();
			}
		}catch (IOException e) 
		{
		  Log.e("Ledtest","startRead:",e);
		 e.printStackTrace();
		 destroy(-1);
		}   
		
		}

	@Override
	protected void onResume() {
		super.onResume();
        Log.d("Ledtest","onResume: ");

		// Shutdown mode finishes at once with result 1 and never touches the brightness file.
		if ("led_breath_shutdown".equals(mode)) {
			destroy(1);
		} else {

                        File ledBrightnessFile = new File("/sys/class/leds/red/brightness");
                        // Without the sysfs file there is nothing to write or read back, so the
                        // test fails with -1. It returns before mInitOver is set, so Home does
                        // nothing on this path.
                        if (!ledBrightnessFile.exists()) {
                            Log.d("Ledtest", "/sys/class/leds/red/brightness is not exists");
                            destroy(-1);
                            return;
                        }
			startWrite("255");

	    	SystemProperties.set("sys.debug.led_on", "1");
	    	SystemProperties.set("sys.debug.led_on", "0");
                mHandler.postDelayed(ReadStatus, 1000);
			}
			// Set only after the branches above, so a Home press that arrives earlier is consumed
			// but does not finish the activity.
			mInitOver = true;

	}
	@Override
	protected void onPause() {
	    super.onPause();
        Log.d("Ledtest","onPause: ");
	    // Every pause cancels the LED notification and pulses sys.debug.led_off, as destroy also
	    // does.
	    RestoreLedValue();
	    mKeyledOn = false;
	    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
	    setCitFlag(false);
	    SystemProperties.set("sys.debug.led_off", "1");
	    SystemProperties.set("sys.debug.led_off", "0");
	}
	
    @Override
    protected void onStop()
    {
    	super.onStop();
        Log.d("Ledtest","onStop: ");
    	// In "led_breath_red" mode the brightness is left at the value written, so the red LED
    	// stays on. Every other mode writes 0, which turns it off.
    	if (!"led_breath_red".equals(mode))
    	{
    		startWrite("0");
    	}
    }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
	        // The listed keys, Back included, return true for both down and up events, so they
	        // never reach the default handling.
	        int key = event.getKeyCode();
	        boolean swallowed = false;
	 
	        switch (key) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_FOCUS:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_CALL:
                case KeyEvent.KEYCODE_ENDCALL:
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_POWER:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    swallowed = true;
                }

	        if (swallowed)
	        {
	            return true;
	        }
	 
	        switch(key)
	        {
	    // Home is always consumed, and it finishes with result 2 only on key-up once mInitOver is
	    // true.
	    case KeyEvent.KEYCODE_HOME:	
	        if (event.getAction() == KeyEvent.ACTION_UP)
	        {
	            if (mInitOver) {
	                destroy(2);
	            }
	        }
	        return true;
	                 
	        default:
	        return super.dispatchKeyEvent(event);
	        }
        }
	 
        @Override
        protected void onDestroy()
        {
            super.onDestroy();
            Log.d("Ledtest","onDestroy: ");
        }

    
    private void setCitFlag(boolean flag) {
    }
}
