/*
 * Runs a screen color test on a SurfaceView in the order white, black, gray, red, blue, green:
 * surfaceChanged paints color 0, and each tap paints the next. The tap that reaches TEST_NUM calls
 * update, whose handler message swaps in the testagain layout with OK and error buttons and sets
 * mTestOver. The static instance and the public destroy let other code end the test with a result
 * code. MyThread.DrawColor paints on whatever thread calls it, and run() draws the full sequence
 * with 2-second pauses.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

// Description: This file cycles through full-screen test colors on each tap.
public class Lcd5Color_mmi extends Activity implements  SurfaceHolder.Callback {
	/**
	 * onCreate sets this to the most recently created activity, and with destroy public, code
	 * outside the class can finish the test through this reference.
	 */
	public static Lcd5Color_mmi instance = null;

    private SurfaceHolder mSurfaceHolder = null;
	private SurfaceView   mSurfaceView   = null;
    private Button local_ok_button = null;
    private Button local_error_button = null;
    private Handler mHandlerSurfaceView = null;
    /**
     * Stays false until the pass/fail layout appears, and dispatchKeyEvent checks it so Home
     * cannot end the test early.
     */
    private boolean mTestOver; 
    MyThread mThread;
    private String mText;
    /**
     * Number of colors. counter runs 0..5, and the tap that makes it 6 brings up the pass/fail screen.
     */
    private int TEST_NUM = 6;
    Paint mPaint = new Paint();
    
    /**
     * Index of the color on screen: surfaceChanged resets it to 0, and each tap increments it
     * before drawing.
     */
    int counter = 0 ;
    
    /**
     * Handler() binds to the looper of the thread constructing the activity, so message 1 changes
     * the layout on the UI thread even when update is called from run().
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case 1: {
    			// Swapping the content view detaches the SurfaceView, so surfaceDestroyed clears
    			// mSurfaceHolder and later DrawColor calls return early.
    			setContentView(R.layout.testagain);
    	        local_ok_button = Lcd5Color_mmi.this.findViewById(R.id.ok_button);
    	        local_error_button = Lcd5Color_mmi.this.findViewById(R.id.error_button);
    	    	local_ok_button.setOnClickListener(listener);
    	    	local_error_button.setOnClickListener(listener2);
    			mTestOver = true;
				break;
    		}     			
    		default:
    			super.handleMessage(msg);
    		}
    		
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
  * Result codes are 1 for the OK button, -1 for the error button, and 2 for
  * Home.
  */
 public void destroy(int resultcode)
 	{   
 		Intent intent = new Intent();
 		setResult(resultcode,intent);
 		finish();
 	}
  	
    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.lcd);
	instance = this;
        this.mSurfaceView = this.findViewById(R.id.lcd_preview);
		SurfaceHolder holder = mSurfaceView.getHolder();
		// Painting waits for surfaceChanged, which supplies the holder and draws color 0.
		holder.addCallback(this);
		mTestOver = false;
		mThread = new MyThread();
		mText = getString(R.string.lcd_click_continue);



		mSurfaceView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mPaint == null)
					mPaint = new Paint();
				// surfaceChanged draws white at 0, and taps 1-5 draw black, gray, red, blue and
				// green. The sixth tap shows the pass/fail screen.
				counter++;
				if (counter < TEST_NUM)
					mThread.DrawColor(mPaint, counter);
				else
					update();
			}
		});


	}
	
	class MyThread implements Runnable{
		
		/**
		 * Blocks the calling thread for 2 seconds, and an interrupt only prints the stack trace.
		 */
		void Lcd5ColorDelay()
    	{
	    	try
    		{
    			Thread.sleep(2000);
    		}
    		catch(InterruptedException e){e.printStackTrace();}
    	}
		
		void DrawColor(Paint paint, int counter)
		{   
			Log.i("Lcd5Colortest","Main Thread DrawColor");

			int sy = 0;
			int fx = 0;
			int sx = 0;

			int fy = 0;
			DisplayMetrics dm=new DisplayMetrics();
			// The rectangle covers the full display size; for example, a 720x1600 display gives
			// RectF(0, 0, 720, 1600).
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			fy = dm.heightPixels;
			fx = dm.widthPixels;
			// After surfaceDestroyed the holder is null, so a late tap draws nothing instead of
			// locking a surface that is gone.
			if (mSurfaceHolder == null)
				return;
			Canvas canvas = mSurfaceHolder.lockCanvas(null);  
			final RectF rect = new RectF(sx, sy,fx, fy);//set color canvas
			// A counter outside 0..5 keeps the paint's current color, so the last color drawn is
			// repeated.
			switch (counter)
			{
			    case 0: paint.setColor(Color.WHITE);
				        break;
			    case 1: paint.setColor(Color.BLACK);
				        break;
			    case 2: paint.setColor(Color.GRAY);
				        break;
			    case 3: paint.setColor(Color.RED);
				        break;
			    case 4: paint.setColor(Color.BLUE);
				        break;
			    case 5: paint.setColor(Color.GREEN);
				        break;
			    default :
			}
			canvas.drawRect(rect, paint);
			// These settings only affect later uses of the shared paint: no text is drawn here,
			// and the next call with counter 0..5 sets the color again before drawing.
			if (counter != 4)
				paint.setColor(Color.BLACK);
			else
				paint.setColor(Color.WHITE);
			paint.setTextSize(54);
			paint.setAntiAlias(true);
			// Posts the frame to the screen and releases the lock taken by lockCanvas.
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
		
		/**
		 * Draws all TEST_NUM colors in order, pausing 2 seconds after each, then calls update for
		 * the pass/fail screen.
		 */
		public void run() {
			Paint p = new Paint();
	    		//添加显示循环的代码
	    		for(int i=0;i<TEST_NUM;i++){
	    			   
	    				    DrawColor(p, i);
	    					Lcd5ColorDelay();
	    		}	
	    		
	    	update();
		}
	}
    
    
	
	public void surfaceChanged(SurfaceHolder holder, int format,int width,int height) {
		mSurfaceHolder = holder;
		// Any surface change restarts at white, so taps made before it are discarded.
		counter = 0;
		mThread.DrawColor(mPaint,counter);
	}
	
	/**
	 * Keeps an existing holder, and surfaceChanged, which follows creation, replaces it anyway.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (mSurfaceHolder == null)
		mSurfaceHolder = holder;
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
	}
	void update() {
		// Clearing any pending message 1 first ensures that several taps past the last color queue
		// only one layout swap; a delay of 0 still defers the swap to the handler's next turn.
		mHandler.removeMessages(1);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 0);
	}
	
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean swallowed = false;
 
        // The listed keys are consumed on down and up, while Back, which is not listed, falls
        // through to the default handling.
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
 		// Home is always consumed, and only its key-up after mTestOver finishes with result 2.
 		case KeyEvent.KEYCODE_HOME:
   		         if (event.getAction() == KeyEvent.ACTION_UP)
	             {
                         if (mTestOver) {
					         Log.d("Lcd5Colortest", "destroy 2");
					         destroy(2);
                             }
	             }
    	         return true;      
    	default:      
            return super.dispatchKeyEvent(event);
    	}
    }

	
}
