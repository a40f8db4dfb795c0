/*
 * Runs a proximity sensor check as an activity and reports the outcome as a result code: 1 for
 * pass, -1 for fail, 2 when Home is released. onCreate switches automatic brightness off. onResume
 * either runs a shell calibration command on an AsyncTask, when the mode extra is calibration_ps,
 * or registers for proximity events. Each event updates the on-screen reading, and the first event
 * schedules mPassTask, which finishes 200 ms later using the latest reading. The calibrate and
 * black card buttons pulse debug properties, then poll /data/sensors on mHandler for a pass or
 * fail line.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressWarnings("deprecation")
public class Proximity extends Activity implements SensorEventListener{
  
    private TextView prox = null;
    private float proximity_value = 0;
    private SensorManager sm = null;
    /**
     * Stops the mStartTask poll once testStart reads a pass or fail line; mStartTask clears it
     * again when its run ends.
     */
    private boolean testover = false;
    /**
     * Plays the same role as testover for the black card poll run by mStartTask2 and testStart2.
     */
    private boolean testover2 = false;
    private boolean blackcard = false;
    /**
     * Whether the latest proximity reading was non-zero; mPassTask turns it into the activity
     * result.
     */
    private boolean testOk = false;
    Button local_ok_button, mCaliButton,mGetAdc;
    /**
     * The previous proximity reading, -1 until the first event arrives, so the first event never
     * counts as a change.
     */
    private float mPreProxVal;
    /**
     * Counts readings that differed from the one before; from the second change on, the test shows
     * PASS.
     */
    private int  mChangeTime;

    /**
     * Created with the activity on the main thread, so every Runnable posted here runs on the UI
     * thread and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Starts at -1 so the first proximity event brings it to 0; only that event posts mPassTask.
     */
    private int count = -1;
    private TextView info3;
    private TextView infopass;
    private String mode;
    private Sensor proxSensor;
    private boolean mTestDataOk = false;
    /**
     * Set by testStart on a pass; the black card button is enabled only once this is true.
     */
    private boolean mCalibrated = false;
    /**
     * Static, so it is shared by all instances; holds the mode isAutoBrightness last read, and
     * decides whether destroy and setResultForMmi turn automatic brightness back on.
     */
    private static boolean orgValue;

    /**
     * Ends the test with the given code; callers pass 1 for pass, -1 for fail and 2 for Home.
     */
    private void  destroy(int result)
    {
        // restore AutoBrightness mode
        if(orgValue){
            startAutoBrightness(this);
        }
        // The returned Intent carries no extras; the outcome is the result code alone.
        setResult(result,new Intent());
        this.finish();
    }
    
    private static void startAutoBrightness(Activity activity) {
        Settings.System.putInt(activity.getContentResolver(), 
                Settings.System.SCREEN_BRIGHTNESS_MODE, 
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Log.d("zhoumingliang", "Setting AutoBrightness =true");
    }

    private static void stopAutoBrightness(Activity activity) {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Log.d("zhoumingliang", "Setting AutoBrightness =false");
    }    

    /**
     * Returns whether the brightness mode is automatic and stores the same answer in orgValue; if
     * the setting is missing, it returns false and leaves orgValue unchanged.
     */
    private static boolean isAutoBrightness(Activity activity) {
        boolean automicBrightness = false;
        try {
            automicBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            orgValue = automicBrightness;
            Log.d("zhoumingliang", "get AutoBrightness="+automicBrightness);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("zhoumingliang", e.toString());
        }

        return automicBrightness;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = this.getIntent();
        // A value of 1 clears mCalibrated; any other value, including the default 0 for a missing
        // extra, leaves it as it is.
        int forceCali = intent.getIntExtra("force_cali", 0);
        if (forceCali == 1) {
            mCalibrated = false;
        }

        // Null when the extra is absent; onResume calls equals on the literal, so null falls
        // through to the sensor branch.
        mode = intent.getStringExtra("mode");

        sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        proxSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        setContentView(R.layout.proxi);
        prox = findViewById(R.id.info);

        String title = getString(R.string.proximity_sensor_test);
        if(null == prox){
            prox = findViewById(R.id.info);
        } 
        if( null != prox){
            // Shows the title with no value until the first sensor event replaces it.
            prox.setText(title+":");
        }

        // Automatic brightness is switched off for the test and switched back on in destroy (or
        // setResultForMmi) only if it was on before.
        if(isAutoBrightness(this)) {
            stopAutoBrightness(this);
        }

        local_ok_button = findViewById(R.id.ok_button);
        Button error_button = this.findViewById(R.id.error_button);
        outlayout = this.findViewById(R.id.out_layout);

        local_ok_button.setOnClickListener(listener);
        local_ok_button.setEnabled(false);
        error_button.setEnabled(false);
        error_button.setOnClickListener(listener2);

        blackcard = false;

        sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        mPreProxVal =-1;
        mChangeTime = 0; 

        local_ok_button.setEnabled(false);
        mCaliButton = findViewById(R.id.adjust);
        mCaliButton.setEnabled(false);

        mGetAdc = findViewById(R.id.getadc);
        mGetAdc.setEnabled(false);
        mGetAdc.setText(R.string.blackcardtest);

        mCaliButton.setVisibility(View.GONE);
        mGetAdc.setVisibility(View.GONE);
        info3 = findViewById(R.id.adcvalue);

        mGetAdc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pulses the property to 1 and back to 0, then starts the black card poll after 1
                // s unless a run has already read a result and not yet finished.
                SystemProperties.set("sys.debug.blackcard_test","1");
                SystemProperties.set("sys.debug.blackcard_test","0");
                if(!testover2){
                    mHandler.postDelayed(mStartTask2, 1000);
                }
            }
        });

        TextView caliValue = findViewById(R.id.calivalue);
        infopass = findViewById(R.id.info2);

        mCaliButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Disabled while calibrating; testStart enables it again on a pass. The listener
                // is removed here and registered again by mStartTask when its poll ends.
                mCaliButton.setEnabled(false);
                unregisterP();
                SystemProperties.set("sys.debug.psensor_test","1");
                SystemProperties.set("sys.debug.psensor_test","0");
                if(!testover){
                    mHandler.postDelayed(mStartTask, 500);
                }
            }
        });
    }   

    /**
     * Polls /data/sensors up to 20 times, 200 ms apart (about 4 s), posting itself again on
     * mHandler in between. It stops early once testStart sees "pass" or "fail". It then registers
     * the listener that the calibrate button removed.
     */
    private Runnable mStartTask = new Runnable() {
        // Counts polls in the current run; reset at the end so the next button press gets another
        // 20.
        private int tries = 0;
        public void run() {
            if (tries < 20 && !testover) {
                Log.d("zhoumingliang","mstartTask");
                testStart();
                tries++;
                mHandler.postDelayed(this, 200);
                return;
            }
            // The run is over, by result or after 20 empty polls: the listener returns, testover
            // is cleared so the next press can poll, and the file is deleted so a later run cannot
            // read this run's line.
            tries = 0;
            registerPL();
            testover = false;
            File file = new File("/data/sensors");
            if(file.exists())
            {
                file.delete();
            }
        }
    };

    View.OnClickListener listener =new View.OnClickListener()
    {
        public void onClick(View v){
            // The OK button ends the test with the pass code 1.
            destroy( 1);
        }
    };

    View.OnClickListener listener2 =new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The error button ends the test with the fail code -1.
            destroy(-1);
        }
    };

    private LinearLayout outlayout;
    /**
     * Posted once, 200 ms after the first proximity event; testOk then reflects whichever reading
     * came last, so a final reading of 5.0 gives 1 and one of 0.0 gives -1.
     */
    private Runnable mPassTask = new Runnable() {
        public void run() {
            if (testOk) {
                destroy(1);
            } else {
                destroy(-1);
            }
        }
    };

    /**
     * Polls like mStartTask, 20 times 200 ms apart, but for the black card result; it leaves the
     * sensor listener alone because the black card button never removes it.
     */
    private Runnable mStartTask2 = new Runnable() {
        private int tries = 0;
        public void run() {
            if (tries < 20 && !testover2) {
                Log.d("zhoumingliang","mstartTask");
                testStart2();
                tries++;
                mHandler.postDelayed(this, 200);
                return;
            }
            tries = 0;
            testover2 = false;
            File file = new File("/data/sensors");
            if(file.exists())
            {
                file.delete();
            }
        }
    };

    private void registerPL(){
        // The fastest rate delivers every change, so a quick cover and uncover still yields
        // separate events.
        sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void unregisterP(){
        if(null != sm){
            sm.unregisterListener(this);
        }
    }

    /**
     * Reads only the first line. Pass is checked first, so a line holding both words counts as
     * pass. A line with neither word, an empty file, or a missing file (caught below as an
     * IOException) leaves testover false, so mStartTask keeps polling.
     */
    private void testStart()
    {
        Log.d("zhoumingliang","run!!!!!!!!!");
        try{
            FileReader fr = new FileReader("/data/sensors");
            BufferedReader br = new BufferedReader(fr,256);
            String status = null;
            try {
                if((status = br.readLine())!=null) {
                    if (status.contains("pass")) {
                        testover = true;     	
                        Toast.makeText(this, getString(R.string.adjust_getadc_ok), Toast.LENGTH_SHORT).show(); 
                        mCaliButton.setEnabled(true);
                        mCalibrated = true;
                    } else if(status.contains("fail")) {
                        testover = true;
                        Toast.makeText(this, getString(R.string.adjust_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                // Closing in finally releases the file even when reading or the UI calls throw.
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }  
    }  
    /**
     * Mirrors testStart for the black card result; a pass is shown in info3 as well as in a toast,
     * and neither outcome touches the calibrate button.
     */
    private void testStart2()
    {
        Log.d("zhoumingliang","run!!!!!!!!!");
        try{
            FileReader fr = new FileReader("/data/sensors");
            BufferedReader br = new BufferedReader(fr,256);
            String status = null;
            try {
                if((status = br.readLine())!=null){
                    if (status.contains("pass")) {
                        testover2 = true;     	
                        blackcard = true;
                        info3.setText(getString(R.string.adjust_blackcard_ok));
                        Toast.makeText(this, getString(R.string.adjust_blackcard_ok), Toast.LENGTH_SHORT).show(); 
                    } else if(status.contains("fail")){
                        testover2 = true;
                        Toast.makeText(this, getString(R.string.adjust_blackcard_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }  
    }  
    private void delay(int ms){
        try {
            Thread.sleep(ms);
        }
        catch (Exception e) {
        }
    }
  
    /**
     * The proximity branch keeps four things in step: testOk from the current reading, count for
     * the single mPassTask, the change counter for PASS, and the text colour.
     */
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            int sensorType = event.sensor.getType();

            Log.d("Midtest-proximity", "onSensorChanged: " + sensorType +" distance/light: "+event.values[0]);

            if( Sensor.TYPE_PROXIMITY == sensorType ) {
                float value  = event.values[0];
                // Truncated toward zero, so any reading below 1.0, such as 0.5, counts as zero and
                // sets testOk false.
                int distance = (int) value;
                if(distance != 0){
                    count++;
                    testOk = true;
                } else{
                    count++;
                    testOk = false;
                }
                if (count == 0) {
                    mHandler.postDelayed(mPassTask, 200);
                }

                // Counts only real changes after the first event. With readings 5, 5, 0, 5 the
                // changes come at the third and fourth events, and the fourth (mChangeTime 2)
                // shows PASS.
                if((mPreProxVal !=-1) && (mPreProxVal != event.values[0])) {
                    mChangeTime++;
                    if(mChangeTime>1){
                        mTestDataOk = true;
                        float mCurrProxVal = event.values[0];
                        if( null != prox){
                            String text = getString(R.string.proximity_sensor_test);
                            text += ": " + ((int) mCurrProxVal);
                            prox.setText(text);
                            infopass.setText("PASS");
                            Log.d("zhoumingliang", "-------1-------" + mCalibrated + "  " + mTestDataOk);
                            Log.d("zhoumingliang", "-------2-------" + (mCurrProxVal==0));
                            // The black card button needs the current reading to be exactly 0 and
                            // a passed calibration; mTestDataOk is always true at this point.
                            if (mCurrProxVal == 0 && mCalibrated && mTestDataOk) {
                                mGetAdc.setEnabled(true);
                            }
                            // Enabled on every change from the second onward, even though onCreate
                            // hides this button.
                            mCaliButton.setEnabled(true);
                        }
                    }
                    else{
                        if( null != prox){
                            String text = getString(R.string.proximity_sensor_test);
                            text += ": " + ((int) event.values[0]);
                            prox.setText(text);
                        }
                        Log.d("wangjian", "-------2-------");
                    }
                } else{
                    float mCurrProxVal = event.values[0];
                    if( null != prox){
                        String text = getString(R.string.proximity_sensor_test);
                        text += ": " + ((int) mCurrProxVal);
                        prox.setText(text);
                    }
                    Log.d("wangjian", "-------3-------");
                }

                // Stored after the checks above so the next event compares against this one.
                mPreProxVal = event.values[0];
                // Exactly 1.0 turns the text blue; any other value, including 0 or 5, turns it
                // black.
                if( mPreProxVal == 1.0){
                    if(null != prox){
                        prox.setTextColor(Color.BLUE);
                    }
                }else{
                    if(null != prox){
                        prox.setTextColor(Color.BLACK);
                    }
                }

                Log.d("Midtest-light proximity:", "SENSOR_PROXIMITY");
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        Log.d("Midtest--light proximity", "onAccuracyChanged: sensor: " + sensor.getType() + ", accuracy: " + accuracy);
    }
  
    @Override
    protected void onResume() {
        super.onResume();
      Log.d("Midtest-light proximity:", "this is onResume!");

      if ("calibration_ps".equals(mode)) {
          // The array holds one whole command line; runCommand joins its elements with no
          // separator.
          new CaliAsyncTask().execute(new String[]{"sensors_test 5 l c"});
      }
      else
      {
          sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_FASTEST);
      }

  }

  /**
   * doInBackground runs the command off the UI thread; onPostExecute runs back on the UI thread,
   * where finishing the activity is allowed.
   */
  class CaliAsyncTask extends AsyncTask<String, Void, Integer> {
      @Override

      protected Integer doInBackground(String... params) {
          return runCommand(params);
      }

      @Override
      protected void onPostExecute(Integer result) {
          super.onPostExecute(result);
          // Only the PASS code 0 counts as success; FAIL (-1) and ERROR (-2) both report fail.
          if (result.intValue() == 0) {
              setResultForMmi(1);
          } else {
              setResultForMmi(-1);
          }
      }
  }

  /**
   * Reports the calibration outcome by broadcast and by the ps entry in Util.mHash. No setResult
   * is made here, so the caller's result code carries no pass or fail.
   */
  private void setResultForMmi(int result) {
      Intent intent = new Intent();
      intent.setAction("com.mmi.helper.response");
      intent.putExtra("type", "calibration_ps");
      if (result == 1) {
          intent.putExtra("value", "pass");
          Util.mHash.put("ps", "pass");
      } else {
          intent.putExtra("value", "fail");
          Util.mHash.put("ps", "fail");
      }

      sendBroadcast(intent);
      // restore AutoBrightness mode, as destroy does
      if(orgValue){
          startAutoBrightness(this);
      }
      finish();
  }

  /**
   * Runtime.exec splits the string on whitespace and starts the program directly, with no shell.
   * Each output line containing sensortest may set the result, and the last such line wins. If no
   * line matches or exec throws, the result stays -1.
   */
  private static int runCommand(String[] cmds) {
      String cmd = "";
      for (int i = 0; i < cmds.length; i++) {
          cmd += cmds[i];
      }

      Log.d("Midtest-proximity", "runCommand: cmd>>" + cmd);
      int result = -1;// -1,command fail,-2,command error,0,command success
      try {
          Process process = Runtime.getRuntime().exec(cmd);
          InputStream in = process.getInputStream();
          InputStreamReader inputReader = new InputStreamReader(in);
          BufferedReader reader = new BufferedReader(inputReader);
          String line = null;
          while ((line = reader.readLine()) != null) {
              Log.d("Midtest-proximity", "--------" + line);
              if (line.contains("sensortest")) {
                  if (line.contains("PASS")) {
                      result = 0;
                  } else if (line.contains("FAIL")) {
                      result = -1;
                  } else if (line.contains("ERROR")) {
                      result = -2;
                  }
              }
          }
          // Waited for only after all output has been read, so the child cannot stall on a full
          // output pipe.
          int value = process.waitFor();
          // The exit code is only logged; both branches return the code parsed from the output.
          if (value == 0) {
              Log.d("Midtest-proximity", "command success");
              return result;
          } else {
              Log.d("Midtest-proximity", "command failed");
              return result;
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      return result;
  }
  
  
  
  @Override
  protected void onStop() {
      Log.d("Midtest-light proximity:", "this is onStop!");
      // Stops events while the activity is hidden; onResume registers again unless it is in
      // calibration mode.
      sm.unregisterListener(this);
      super.onStop();
  }

  @Override
  protected void onDestroy() {
      // A calibration poll still pending would register this finished activity again.
      mHandler.removeCallbacks(mStartTask);
      mHandler.removeCallbacks(mStartTask2);
      super.onDestroy();
  }
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
      Log.d("Midtest-light proximity:", "receive key "+ event.getKeyCode());
      
      switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_CAMERA:
      case KeyEvent.KEYCODE_CALL:
      case KeyEvent.KEYCODE_ENDCALL:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_FOCUS:
      case KeyEvent.KEYCODE_HEADSETHOOK:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_POWER:
      case KeyEvent.KEYCODE_SEARCH:
          return true;
          
      case KeyEvent.KEYCODE_HOME:
          if (event.getAction() == KeyEvent.ACTION_UP) {
              // Acts on release only; the press is swallowed too, so one Home press ends the test
              // once with code 2.
              destroy(2);
          }
          return true;
      }
      // Keys not listed, such as Back, get the default handling.
      return super.dispatchKeyEvent(event);
  }


}
