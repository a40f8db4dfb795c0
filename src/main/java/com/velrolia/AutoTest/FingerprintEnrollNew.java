/*
 * Runs a fingerprint sensor factory test: it reads the vendor from a system property, launches
 * that vendor's test activity, and reports pass (1) or fail (-1) to its caller. onCreate builds
 * the component names, arms a 30-second timer and resolves the vendor. onResume starts the first
 * step once. Most vendors run two steps, with request code 1 for the check step and 0 for the self
 * step, and one vendor runs a single step with request code 20000. onActivityResult routes each
 * result to a per-vendor handler, which logs a coloured PASS/FAIL line, stores the outcome and may
 * launch the next step, after which judge() finishes once both step markers are set. destroy()
 * cancels the timer, attaches the vendor name as the "fp" extra and sets the result.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class FingerprintEnrollNew extends Activity {
	private static final  String TAG = "FingerprintEnrollNew";
	
	private Handler mHandler = new Handler();
    

	public enum FingerType{
		ftUnKnown,
		prirorex,
		ftFpc,
		ftGoodix,
		ftSilead,
		ftJiiov,
		ftGoodix_fod
	};
	
	private final String PARAMS_NAME = "FPSelf";
	private final String KEY_GOODIX_SELF_TEST_NAME = "SelfTestName_Goodix";
	private final String KEY_GOODIX_CHECK_TEST_NAME = "CheckTestName_Goodix";
	
    /**
     * Package and activity class names of each vendor's test tool; init() combines them into the
     * ComponentName fields below.
     */
    private String PrirorexPackageName = "com.prirorex.fingerprint";
    private String PrirorexSelfTestName = "com.prirorex.fingerprint.activity.FingerprintMainActivity";
    private String PrirorexCheckTestName = "com.prirorex.fingerprint.activity.FingerprintMainActivity";

    private String GoodixPackageName    = "com.goodix.gftest";
    private String GoodixSelfTestName   = "com.goodix.gftest.HomeActivity";
    private String GoodixCheckTestName  = "com.goodix.gftest.HomeActivity";
    
    private String FpcPackageName    = "com.fingerprints.sensortesttool";
    private String FpcTestName = "com.fingerprints.sensortesttool.activities.MainActivity";

	private String SileadPackageName   = "com.silead.factorytest";
	private String SileadTestName   = "com.silead.factorytest.AutoTestActivity";
	
	private String Goodix_fodPackageName   = "com.goodix.fingerprint.setting";
	private String Goodix_fodTestName   = "com.goodix.fingerprint.setting.CITTestActivity";

	private String JiiovPackageName = "com.jiiov.fingerprint_factorytest";
	private String  JiiovTestName = "com.jiiov.fingerprint_factorytest.xiaomi.XiaomiSensorCheckActivity";
	
	
	/**
	 * Null until init() runs; the separate check component is left null when its class name equals
	 * the self-test class name, as it does with the values above.
	 */
	ComponentName compGoodix_fod = null;
	ComponentName compJiiov       = null;
    ComponentName compGoodix_self  = null;
    ComponentName compGoodix_check = null;
	ComponentName compPrirorex_self  = null;
    ComponentName compPrirorex_check = null;
    ComponentName compFpc  = null;
	ComponentName compSilead = null;
    private TextView mtvSensorType;
    private TextView mtvResultLog;

    /**
     * Stays ftUnKnown when the vendor property matches no branch in getFingerType; any type
     * without a start branch launches nothing, so only the timeout ends the activity.
     */
    private FingerType mFingerType  = FingerType.ftUnKnown;
    private String mFingerTypeName  = "";
	
	
    /**
     * Guards startAutoTest, because onResume runs again each time a launched test activity returns
     * and must not relaunch the first step.
     */
    private boolean mAutoTestStarted = false;
    /**
     * Pass/fail outcome of each step, read by judge() and by the timeout task.
     */
    private boolean mSelfTestFlag = false;
    private boolean mCheckTestFlag = false;

    /**
     * Set when a step's result has arrived or the step is skipped; judge() finishes only when both
     * are true.
     */
    private boolean isCheck = false;
    private boolean isSelf = false;
    
    /**
     * Cancelled and nulled by destroy() so the timeout cannot end the activity a second time.
     */
    Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_fingerseltest);
		
		mtvSensorType = findViewById(R.id.type);
	    mtvResultLog = findViewById(R.id.textview_result_log);
        
        init();
        // On timeout, finish with whatever result has been reached so far
        timer.schedule(new TimerTask() {
			@Override
			public void run() {
			    // Passes only when both outcomes were already true before 30 s; for example, a
			    // passing check step with no self result yet still gives -1.
			    if(mCheckTestFlag && mSelfTestFlag){
			        destroy(1);
			    }else{
			        destroy(-1);
			    }				
			}
		}, 30000);//30s
        // Runs after the timer is armed and after init(), and may end the activity at once when
        // the vendor is "none".
        getFingerType();
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        disableKeyForCit(true);
        // Only the first call launches anything, because of the mAutoTestStarted guard.
        startAutoTest();
    }

    @Override
    protected void onPause() {
    	disableKeyForCit(false);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A separator precedes every result, so each step's log block is visibly apart.
    	addResultLog("=====================================\n");
    	Log.d(TAG, "onActivityResult | requestCode=" + requestCode + ",data:"+data);
    	// Request codes match the start methods: 1 carries a check-step result, 0 a self-step
    	// result, 20000 the single-step vendor, and 100 is only logged.
    	switch (requestCode){
    	case 1:
            onCheckTestResult(resultCode,data);
            Log.d(TAG, "finger1 | mCheckTestFlag " + mCheckTestFlag + " mSelfTestFlag = " + mSelfTestFlag);
            // judge() runs after every routed result; after a check result that chains into a self
            // step it does nothing yet, because isSelf is still false.
            judge();
            break;
        case 0:
            onSelfTestResult(resultCode,data);
            Log.d(TAG, "finger2 | mCheckTestFlag " + mCheckTestFlag + " mSelfTestFlag = " + mSelfTestFlag);
            judge();
            break;
        case 100:
        	Log.d(TAG, "resultCode=" + resultCode+"");
            break;
        case 20000:
            // Result code 21000 is taken as a pass for both steps; any other code ends with -1.
            if(resultCode == 21000) {
                mSelfTestFlag = true;
                mCheckTestFlag = true;
                addResultLog("SELF_TEST_SUCESS",true);
                destroy(1);
            } else {
                // mSelfTestFlag is still false on this path unless set elsewhere, so the line
                // shows FAIL.
                addResultLog("SELF_TEST_FAIL",mSelfTestFlag);
            	destroy(-1);
            }
            break;
        default:
            break;
        }
        
    }
    /**
     * Passes passOrFail straight to setResult, so callers see 1 or -1. The "fp" extra is "none"
     * when the vendor property is "none", otherwise the display name chosen in getFingerType.
     */
    private void destroy(int passOrFail){
    	Log.d(TAG, "destroy :" + passOrFail);
        // The null check lets destroy run more than once; later calls skip the cancel.
        if (timer!= null) {
            timer.cancel();
            timer = null;
        }
        // Pauses 300 ms on the calling thread before building the result.
        delays(300);
    	Intent intent = new Intent();
        // Re-reads the property instead of caching it, so the "none" test reflects its current
        // value.
        String vendor = SystemProperties.get("persist.vendor.sys.fp.vendor", "unknow");
        if(vendor.equals("none")){
    		intent.putExtra("fp", "none");
        }else{
    		intent.putExtra("fp", mFingerTypeName);
        }
        
    	setResult(passOrFail,intent);
        finish();
    }
    /**
     * Blocks the calling thread for the given milliseconds; an interruption is swallowed and
     * simply ends the wait early.
     */
    private void delays(int times){
        try {
            Thread.sleep(times);
        } catch (Exception e) {

        }
    }
    private void getFingerType(){
    	//CIT获取指纹类型的方法
        String vendor = SystemProperties.get("persist.vendor.sys.fp.vendor", "unknow");
        Log.d(TAG, "getFingerType  | vendor.sys.fp="+vendor);
        // The error string from resources stays as the display name when nothing matches.
        mFingerTypeName = getString(R.string.fptypegeterror);
        if (vendor == null) {
        } else if (vendor.equals("fpc") || vendor.contains("Fingerprint: FPC")){			
        	mFingerType = FingerType.ftFpc;
        	mFingerTypeName = "Fpc";
        } else if (vendor.equals("prirorex")){			
        	mFingerType = FingerType.prirorex;
        	mFingerTypeName = "Prirorex";
        }else if (vendor.equals("goodix") || vendor.contains("Fingerprint: Goodix")){			
        	mFingerType = FingerType.ftGoodix;
        	mFingerTypeName = "Goodix";
        }else if (vendor.equals("silead") || vendor.contains("Fingerprint: silead")){
            mFingerType = FingerType.ftSilead;
            mFingerTypeName = "silead";
		}else if (vendor.equals("jiiov")){
            mFingerType = FingerType.ftJiiov;
            mFingerTypeName = "jiiov";
		}else if (vendor.equals("goodix_fod")){
            mFingerType = FingerType.ftGoodix_fod;
            mFingerTypeName = "goodix_fod";
		}
        mtvSensorType.setText(mFingerTypeName);
        // "none" means no sensor, so the activity ends with -1 before any test launches.
        if(vendor.equals("none")){
        	destroy(-1);
        }
    }
    
    private void init(){
        compGoodix_self  = new ComponentName(GoodixPackageName, GoodixSelfTestName);
        // With the current names, both class names are equal, so only the self component is built
        // and startAutoTest skips the check step for this vendor.
        if(!GoodixSelfTestName.equals(GoodixCheckTestName)){
            compGoodix_check  = new ComponentName(GoodixPackageName, GoodixCheckTestName);
        }
        compFpc = new ComponentName(FpcPackageName , FpcTestName);
        compSilead   = new ComponentName(SileadPackageName, SileadTestName);
		compJiiov      = new ComponentName(JiiovPackageName , JiiovTestName);
		compGoodix_fod      = new ComponentName(Goodix_fodPackageName , Goodix_fodTestName);
    }
    
    private void addResultLog(String log){
    	mtvResultLog.append(log+"\n");
    }

    /**
     * Appends the label, then a coloured PASS or FAIL word. len1 is taken after the label, so only
     * the verdict is coloured: for an empty log, "SELF-TEST\n" gives len1=10 and "PASS\n" gives
     * len2=15, coloring 10..15 green.
     */
    private void addResultLog(String log,boolean isPassed){
    	mtvResultLog.append(log+"\n");
    	int len1 = mtvResultLog.getText().length();
    	mtvResultLog.append((isPassed ? "PASS" : "FAIL") +"\n");
    	int len2 = mtvResultLog.getText().length();
    	
    	// TextView.append upgrades the buffer to an editable one, so getText() can be cast to
    	// Spannable here.
    	Spannable spannable = (Spannable)mtvResultLog.getText(); 
    	
		if(isPassed){
			spannable.setSpan(new ForegroundColorSpan(Color.GREEN), len1, len2, 0);
		}else{
			spannable.setSpan(new ForegroundColorSpan(Color.RED), len1, len2, 0);
		}
		
    }
    private void startAutoTest(){
    	if(mAutoTestStarted){
    		return;
    	}
    	
    	mAutoTestStarted = true;
        switch(mFingerType){
	    case ftGoodix:
	    	// When the check component is null, the check step counts as passed and done (flag and
	    	// marker set), and only the self step runs.
	    	if(compGoodix_check != null){    	
	    		startGoodixCheckTest();
	    	}else{
	    		mCheckTestFlag = true;
                isCheck = true;
	    		startGoodixSelfTest();
	    	}
	    	break;
	    case ftFpc:
	    	startFpcCheckTest();
	    	break;
	    case ftSilead:
	    	startSileadCheckTest();
	    	break;
		case ftJiiov:
			startJiiovCheckTest();
			break;
		case ftGoodix_fod:
		    startGoodix_fodSelfTest();
		    break;
	    default:
	    	break;
	    }
    }

    /**
     * The extras are inputs to the vendor tool; the request code alone decides which result
     * handler receives the reply.
     */
    private void startGoodixCheckTest(){
        Intent intent = new Intent();
        intent.setComponent(compGoodix_check);
        intent.putExtra("TestCase",1);
        intent.putExtra("TestType",2);    
        startActivityForResult(intent, 1);
    }
    private void startGoodixSelfTest(){
        Intent intent = new Intent();
        intent.setComponent(compGoodix_self);
        intent.putExtra("TestCase",0);
        intent.putExtra("TestType",1);     
        startActivityForResult(intent, 0);
    }
	
    private void startGoodix_fodSelfTest(){
        Log.d(TAG, "Googix_fod test");
        Intent intent = new Intent();
        intent.setComponent(compGoodix_fod);
        startActivityForResult(intent, 20000);
    }
    
	private void startFpcCheckTest(){
		Intent intent = new Intent();
        intent.setComponent(compFpc);
        // Check and self steps use the same component and differ only in TestCase (2 here, 0 in
        // the self step) and request code.
        intent.putExtra("TestCase",2);      
        intent.putExtra("caller" ,"CIT");  
        startActivityForResult(intent, 1);
	}
	private void startFpcSelfTest(){
		Intent intent = new Intent();
        intent.setComponent(compFpc);
        intent.putExtra("TestCase",0);      
        intent.putExtra("caller" ,"CIT");      
        startActivityForResult(intent, 0);
	}
    
    private void startSileadCheckTest(){
        Intent intent = new Intent();
        intent.setComponent(compSilead);
        // Same component and extras as the self step; only the request code (1 versus 0) tells the
        // two replies apart.
        intent.putExtra("MODE", "PCBA");
        startActivityForResult(intent, 1);
    }
    private void startSileadSelfTest(){
        Intent intent = new Intent();
        intent.setComponent(compSilead);
        intent.putExtra("MODE","PCBA");
        startActivityForResult(intent, 0);
    }
	
	private void startJiiovCheckTest(){
		Intent intent = new Intent();
        intent.setComponent(compJiiov);
        // The first step runs with the calibration-file check off, and the second step with it on.
        intent.putExtra("checkCalibrateFile" ,"false");         
        startActivityForResult(intent, 1);
	}
	private void startJiiovSelfTest(){
		Intent intent = new Intent();
        intent.setComponent(compJiiov);
        intent.putExtra("checkCalibrateFile" ,"true");
        startActivityForResult(intent, 0);
	}
	
    /**
     * Routes by mFingerType; a type without a case ignores the reply, and judge() still runs
     * afterwards.
     */
    private void onSelfTestResult(int resultCode, Intent data){
        switch(mFingerType){
	    case ftGoodix:
	    	onSelfTestResult_Goodix(data);
	    	break;
	    case ftFpc:
	    	onSelfTestResult_Fpc(data);	    	
	    	break;
	    case ftSilead:
	    	onSelfTestResult_Silead(data);
	    	break;
		case ftJiiov:
			onSelfTestResult_Jiiov(data);
			break;
	    default:
	    	break;
	    }
    }

	
    private void onCheckTestResult(int resultCode, Intent data){
        switch(mFingerType){
	    case ftGoodix:
	    	onCheckTestResult_Goodix(data);
	    	break;
	    case ftFpc:
	    	onCheckTestResult_Fpc(data);
	    	break;
	    case ftSilead:
	    	onCheckTestResult_Silead(data);
	    	break;
		case ftJiiov:
			onCheckTestResultJiiov(data);
			break;
	    default:
	    	break;
	    }
    }    	
	
	private void onCheckTestResult_Goodix(Intent data){
		// Marks the check step done before the null test, but the self step is launched only when
		// data is present.
		isCheck = true;
		if(data!=null){
    		Bundle extras = data.getExtras();
			// Bundle.getBoolean yields false for a missing key, so a reply without "result" counts
			// as a fail.
			boolean result = extras.getBoolean("result");
			String resultText = extras.getString("resultText");
	    	Log.d(TAG,"onCheckTestResult_Goodix | result=" + result);
	    	Log.d(TAG,"resultText=" +resultText);
	    	
			addResultLog(resultText,result);
	    	
	    	mCheckTestFlag = result;
	    	
	    	// Chains into the self step whatever the check outcome, so both results are always
	    	// logged.
	    	startGoodixSelfTest();
    	}
	}
	private void onSelfTestResult_Goodix(Intent data){
		isSelf = true;
		if(data!=null){
    		Bundle extras = data.getExtras();
			boolean result = extras.getBoolean("result");
			String resultText = extras.getString("resultText");
	    	Log.d(TAG,"onSelfTestResult_Goodix | result=" + result);
	    	Log.d(TAG,"resultText=" +resultText);
			addResultLog(resultText,result);
	    	mSelfTestFlag = result;
    	}
	}

	/**
	 * Handles the request-code-0 reply, which is the second step with the calibration check on. It
	 * records the AND of four flags as the check outcome and sets isCheck.
	 */
	private void onSelfTestResult_Jiiov(Intent data){
		isCheck = true;
		if(data!=null){
			String TEST_FINGERPRINT = "TEST_FINGERPRINT";
    		Bundle extras = data.getExtras();
			boolean TEST_SPI = extras.getBoolean("TEST_SPI");
			boolean TEST_RST = extras.getBoolean("TEST_RST");
			boolean TEST_OTP = extras.getBoolean("TEST_OTP");
			boolean TEST_CALI = extras.getBoolean("TEST_CALI");
	    	Log.d(TAG,"onCheckTestResultJiiov | result=" + String.valueOf(TEST_SPI));
			Log.d(TAG,"onCheckTestResultJiiov | result=" + String.valueOf(TEST_RST));
			Log.d(TAG,"onCheckTestResultJiiov | result=" + String.valueOf(TEST_OTP));
			Log.d(TAG,"onCheckTestResultJiiov | result=" + String.valueOf(TEST_CALI));
	    	Log.d(TAG,"resultText=" +TEST_FINGERPRINT);
	    	
			// Any flag that is false or missing makes the step FAIL; for example, SPI, RST and OTP
			// true with CALI false gives FAIL.
			addResultLog(TEST_FINGERPRINT,TEST_SPI && TEST_RST && TEST_OTP && TEST_CALI);
	    	mCheckTestFlag = TEST_SPI && TEST_RST && TEST_OTP && TEST_CALI;
    	}
	}	
	/**
	 * Handles the request-code-1 reply, which is the first step. It records the AND of three flags
	 * as the self outcome, sets isSelf, and then launches the second step.
	 */
	private void onCheckTestResultJiiov(Intent data){
		isSelf = true;
		if(data!=null){
			String TEST_FINGERPRINT = "TEST_FINGERPRINT";
    		Bundle extras = data.getExtras();
			boolean TEST_SPI = extras.getBoolean("TEST_SPI");
			boolean TEST_RST = extras.getBoolean("TEST_RST");
			boolean TEST_OTP = extras.getBoolean("TEST_OTP");
			Log.d(TAG,"onCheckTestResultJiiov | result=" + String.valueOf(TEST_SPI));
			Log.d(TAG,"onCheckTestResultJiiov | result=" + String.valueOf(TEST_RST));
			Log.d(TAG,"onCheckTestResultJiiov | result=" + String.valueOf(TEST_OTP));
			Log.d(TAG,"resultText=" +TEST_FINGERPRINT);
			addResultLog(TEST_FINGERPRINT,TEST_SPI && TEST_RST && TEST_OTP);
			mSelfTestFlag = TEST_SPI && TEST_RST && TEST_OTP;
			
			startJiiovSelfTest();
		}
	}		
	
	private void onCheckTestResult_Fpc(Intent data){
		isCheck = true;
    	// An int of 1 means pass; 0, any other value or a missing key (read as 0) means fail.
    	boolean result = data.getExtras().getInt("result") == 1;
    	Log.d(TAG,"onCheckTestResult_Fpc | result=" + result);
    	
		addResultLog("DEFECTIVE-TEST",result);
    	
    	mCheckTestFlag = result;
    	
    	// Launches the self step regardless of the check outcome.
    	startFpcSelfTest();
		
	}
	private void onSelfTestResult_Fpc(Intent data){
		isSelf = true;
    	boolean result = data.getExtras().getInt("result") == 1;
    	Log.d(TAG,"onSelfTestResult_Fpc | result=" + result);
    	
		addResultLog("SELF-TEST",result);
    	
    	mSelfTestFlag = result;
	}
	
	private void onCheckTestResult_Silead(Intent data){
	    isCheck = true;
		if(data!=null){
    		Bundle extras = data.getExtras();
			// A missing ErrorCode reads as 0, which is not 7, so it counts as a fail.
			int errorcode = extras.getInt("ErrorCode");
			boolean result = (errorcode == 7); //0x07 means the test passed
	    	Log.d(TAG,"onCheckTestResult_Silead | errorcode=" + errorcode);
			String resultText = "DEFECTIVE-TEST";
	    	Log.d(TAG,"resultText=" +resultText);
	    	
			addResultLog(resultText,result);
	    	
	    	mCheckTestFlag = result;
	    	
	    	// Launches the self step only when a reply bundle arrived.
	    	startSileadSelfTest();
    	}
	}
	private void onSelfTestResult_Silead(Intent data){
		isSelf = true;
		if(data!=null){
    		Bundle extras = data.getExtras();
			int errorcode = extras.getInt("ErrorCode");
			boolean result = (errorcode == 7); //0x07 means the test passed
	    	Log.d(TAG,"onSelfTestResult_Silead | errorcode=" + errorcode);
			String resultText = "SELF-TEST";
	    	Log.d(TAG,"resultText=" +resultText);
	    	
			addResultLog(resultText,result);
	    	
	    	mSelfTestFlag = result;
    	}
	}
	
	/**
	 * Does nothing until both step markers are set. For three listed product names only the check
	 * outcome decides, so check pass plus self fail still gives 1. Other products need both
	 * outcomes true.
	 */
	private void judge(){
	    Log.d(TAG, "judge isCheck:" + isCheck + ",isSelf:" + isSelf + ",mCheckTestFlag:" + mCheckTestFlag + ",mSelfTestFlag:" + mSelfTestFlag);
	    if(isCheck && isSelf){
	        String productName = SystemProperties.get("ro.product.name", "unknow");
	        if("fog".equals(productName) || "rain".equals(productName) || "wind".equals(productName)){
                if(mCheckTestFlag){
                    destroy(1);
                }else{
                    destroy(-1);
                }
	        }else{
	            if(mCheckTestFlag && mSelfTestFlag){
	                destroy(1);
	            }else{
	                destroy(-1);
	            }
	        }
	    }
	}

    private void disableKeyForCit(boolean enable) {

    }
}
