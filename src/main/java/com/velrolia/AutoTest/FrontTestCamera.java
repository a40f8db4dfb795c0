/*
 * Runs a camera capture test as a full-screen activity and finishes with result 1 when a picture
 * is taken and decodes into a bitmap, or -1 on any failure. onCreate first calls readCameraInfo,
 * which sets hasFront and hasBack from system property values, then shows a SurfaceView whose
 * SurfaceCallback opens and previews a camera chosen from those flags. A Timer fires
 * takePictureOnTimer 3000 ms later, and its TakePictureCallback sets testresult and posts
 * timeout_exit, which ends the activity. surfaceDestroyed and onDestroy release the camera, and
 * onDestroy also cancels the timer.
 */
package com.velrolia.AutoTest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FrontTestCamera extends Activity {
    private SurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * Set by readCameraInfo before the surface exists. surfaceChanged reads both flags to choose
     * which camera to open, and with neither set it fails the test.
     */
    public boolean hasFront = false;
	public boolean hasBack = false;
    /**
     * Set only by TakePictureCallback. timeout_exit reads it to choose result 1 or -1.
     */
    public boolean testresult = false;
    public String CameraPath = "sys/android_camera/sensor";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the surface is created, so the flags are ready for surfaceChanged. When it
        // fails the test, finish() does not return from onCreate, so the window, view and timer
        // are still set up afterwards.
        readCameraInfo();
        Window window = getWindow();
        // Android requires the no-title request to come before setContentView below, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSurfaceView = new SurfaceView(getApplicationContext());
        setContentView(mSurfaceView);
        initView();
        // The capture runs once, 3000 ms after creation, on the timer's own thread. This gives
        // surfaceChanged time to open the camera and start the preview; if it has not,
        // takePictureOnTimer fails the test.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                takePictureOnTimer();
            }
        }, 3000);
    }

    private void initView() {
        mSurfaceView.getHolder().setFixedSize(mSurfaceView.getWidth(),
                mSurfaceView.getHeight());

        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // SurfaceCallback is the only place a camera is opened, once the surface reports its size.
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
    }
    private void readCameraInfo() {
        // Joins three property values end to end. The result is later either split on ';' or
        // searched for substrings, depending on the takeapart option.
        String cameradata = SystemProperties.get("persist.vendor.camera.mi.module.info", "") +
        SystemProperties.get("persist.vendor.camera.mi.module.infoext", "") +
        SystemProperties.get("persist.vendor.camera.mi.module.infoext2", "");
        Log.d("FrontTestCamera", "camerainfo:"+cameradata);
        if(Config.getParamBool("AutoTest", "isSupport_takeapart")){//是组合相机
            Map<String, String> mCameraMap = new HashMap<String, String>();
            // Each piece containing '=' becomes a map entry: "front=X" gives key front and value
            // X, and "front=" keeps an empty value because of the -1 limit. Pieces without '=' are
            // ignored, and a repeated key keeps its last value.
            String[] camsInfo = cameradata.split(";");
            for (int i = 0; i < camsInfo.length; i++) {
                if (camsInfo[i].contains("=")) {
                    String[] sensorInfo = camsInfo[i].split("=", -1);
                    mCameraMap.put(sensorInfo[0], sensorInfo[1]);
                }
            }
            // Example: data "front=X;main=NONE" with frontname "front" and mainname "main" reaches
            // the second branch below, so hasBack is true and hasFront false.
            String frontname=Config.getParamStrDef("AutoTest","frontname","");
            String mainname=Config.getParamStrDef("AutoTest","mainname","");
            Log.d("FrontTestCamera","frontname: "+frontname+" mainname: "+mainname);
            // The comparison ignores case. Front and main both present sets only hasFront. Front
            // present with main "NONE" sets only hasBack, which surfaceChanged uses to search for
            // a front-facing id. Front "NONE" fails the test. A missing entry counts as "NONE".
            if(!mCameraMap.getOrDefault(frontname, "NONE").toUpperCase().equals("NONE")&&!mCameraMap.getOrDefault(mainname, "NONE").toUpperCase().equals("NONE")){//如果front和main都有
                hasFront = true;
                hasBack = false;
            }else if(!(mCameraMap.getOrDefault(frontname, "NONE").toUpperCase().equals("NONE"))&&mCameraMap.getOrDefault(mainname, "NONE").toUpperCase().equals("NONE")){//如果front有main没有
                hasFront = false;
                hasBack = true;
            }else if (mCameraMap.getOrDefault(frontname, "NONE").toUpperCase().equals("NONE")){//如果front没有
                //没有前摄头，结束测试并返回失败
                destroy(-1);
            }
        }else{
            // Without the takeapart option the whole string is searched. "wide", "WIDE" or
            // "back_main" set hasBack, and "FRONT" or "front" set hasFront. Both can be set, and
            // mixed-case spellings such as "Wide" match nothing.
            if (cameradata.contains("wide")||cameradata.contains("WIDE")||cameradata.contains("back_main")){//如果有后摄
    		    hasBack = true;
   	        }   
   	        if (cameradata.contains("FRONT")||cameradata.contains("front")){//如果有前摄
    		    hasFront = true; 	
   	        }
        }
   	    
    }

    Timer mTimer;

    /**
     * Called on the Timer thread. A null mCamera means no camera was opened or surfaceDestroyed
     * has already released it, and the test fails. Otherwise flash is switched off and a JPEG-only
     * capture starts, with no shutter or raw callback.
     */
    private void takePictureOnTimer() {
        if (mCamera != null) {
            Parameters params = mCamera.getParameters();
            params.setFlashMode(Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            mCamera.takePicture(null, null, new TakePictureCallback());
        } else {
            destroy(-1);
        }
    }

    /**
     * Attaches an empty Intent as result data and finishes. The codes used in this class are 1 for
     * a pass and -1 for a failure.
     */
    private void destroy(final int resultCode) {
        Intent data = new Intent();
        setResult(resultCode, data);
        finish();
    }
    /**
     * Created together with the activity on the UI thread, so runnables posted to it, such as
     * timeout_exit, run there.
     */
    private Handler mHandler = new Handler();
     /**
      * Posted with zero delay by TakePictureCallback. It turns testresult into result 1 or -1.
      */
     private Runnable timeout_exit = new Runnable() {
         public void run() {
         if(!testresult)
            destroy(-1);
         else
                destroy(1);
         }
     };
     ShutterCallback mShutterCallback = new ShutterCallback() { //快门按下的回调，主要是系统动作，如咔嚓一声。我们可以不用理会
            public void onShutter() {
                Log.d("tester_a", "mShutterCallback");
                // Vibrates for 100 ms each time this callback fires.
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
            }
        };
     AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback() {
         /**
         * after a successful focus, set flash mode off
         */
         public void onAutoFocus(boolean success, Camera camera) {
            if(success){
                Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
         }
     };

    @Override
    protected void onDestroy() {
        // Releases the camera if surfaceDestroyed has not already done so. It then cancels the
        // timer so a pending capture never runs after the activity is gone.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        mTimer.cancel();//停止拍照动作
        super.onDestroy();
    }



    private final class TakePictureCallback implements PictureCallback {
        /**
         * Decodes the JPEG bytes and rotates them 90 degrees, matching the display orientation set
         * in surfaceChanged. A decode that returns null throws at getWidth and ends in the catch,
         * so any decode or rotate failure ends with -1.
         */
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
            Matrix matrix = new Matrix(); 
            matrix.reset(); 
            matrix.setRotate(90);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
            data.length);
            bitmap =Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (bitmap != null) {
                FrontTestCamera.this.testresult = true;
            } else {
                FrontTestCamera.this.testresult = false;
            }
            // timeout_exit reads testresult, so the flag has to be assigned above before this
            // post.
            mHandler.postDelayed(timeout_exit, 0);//拍照完成后立即退出
            Log.d("tester_a", "TakePictureCallback");
            } catch (Exception e) {
                destroy(-1);
            }
        }
    }

    private final class SurfaceCallback implements SurfaceHolder.Callback {

        public SurfaceCallback() {
            super();
        }

        /**
         * Does nothing, because the camera is opened in surfaceChanged once the size is known.
         */
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @SuppressLint("NewApi")
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            try {
            	   Log.d("FrontTestCamera", "readCameraInfo "+"hasBack"+hasBack+",hasFront:"+hasFront);
                   // With hasFront set, the camera is opened by the fixed id 1. When both flags
                   // are set outside takeapart mode, only this camera is used.
                   if (hasFront) {
                    mCamera = Camera.open(1);
                   }
                // When hasBack and takeapart are both set, every id is checked and the first one
                // reporting CAMERA_FACING_FRONT is opened. An exception while scanning is only
                // logged and leaves mCamera as it was.
                if (hasBack&&Config.getParamBool("AutoTest", "isSupport_takeapart")) {
                    int numberOfCameras = Camera.getNumberOfCameras();
                    Log.d("FrontTestCamera", "numberOfCameras: " + numberOfCameras);
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    
                    try {
                        for (int i = 0; i < numberOfCameras; i++) {
                            Camera.getCameraInfo(i, cameraInfo);
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                mCamera = Camera.open(i); // 打开前置摄像头
                                Log.i("FrontTestCamera", "Opened front camera with ID: " + i);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("FrontTestCamera", "Error opening front camera", e);
                    }
                } else if(!hasFront){
                    destroy(-1);
                }

                // Rotates the preview 90 degrees for portrait display. This is the first use of
                // mCamera, so a camera that was never opened throws here and the catch fails the
                // test.
                mCamera.setDisplayOrientation(90);

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(display.getWidth(),display.getHeight());
	     		parameters.setPreviewFrameRate(3);
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setPictureSize(display.getWidth(), display.getHeight());
            	// The preview display has to be attached before startPreview for frames to appear
            	// on this SurfaceView.
            	mCamera.setPreviewDisplay(mSurfaceView.getHolder());
	            mCamera.startPreview();
            } catch (Exception exception) {
                // Any failure while opening or configuring the camera fails the test.
                testresult = false;               
                destroy(-1);
            }
        }

        /**
         * Stops and releases the camera and clears the field. A later takePictureOnTimer then
         * fails the test, and onDestroy skips a second release.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }
}
