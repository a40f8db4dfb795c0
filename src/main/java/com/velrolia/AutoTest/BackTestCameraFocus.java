/*
 * Checks that the back camera can autofocus. onCreate reads camera module properties to decide
 * whether a back camera exists, shows a full-screen SurfaceView and starts a 10 s timeout. Once
 * the surface reports its size, the back camera is opened, previewed and asked to autofocus. The
 * autofocus callback retries after failures and then shortens the pending timeout to 200 ms. That
 * one Runnable, timeout_exit, reads the shared testresult flag and finishes with 1 if the last
 * focus succeeded or -1 otherwise.
 */
package com.velrolia.AutoTest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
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

public class BackTestCameraFocus extends Activity {
    private Camera mCamera;
    private SurfaceView mSurfaceView;
    private Handler mHandler = new Handler();
    /**
     * Set by readCameraInfo; surfaceChanged opens a camera only when it is true.
     */
    private boolean hasBack;
    private boolean hasFront;
    /**
     * Counts failed autofocus attempts so far.
     */
    private int mFocusCount;
    /**
     * Holds the last autofocus outcome; timeout_exit reads it to choose result 1 or -1.
     */
    public boolean testresult = false;
    public String CameraPath = "sys/android_camera/sensor";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        // Runs before the view is set up. It may call destroy(-1), which finishes the activity,
        // but the rest of onCreate still runs.
        readCameraInfo();
        // Must stay before setContentView, because requesting a window feature after the content
        // is set throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSurfaceView = new SurfaceView(getApplicationContext());
        // Ends the test after 10 s if autofocus has not reported; testresult is still false then,
        // so the result is -1.
        mHandler.postDelayed(timeout_exit, 10000);
        setContentView(mSurfaceView);
        Log.d("BackTestCameraFocus", "onCreate: ");
        initView();
    }

    private void initView() {
        mSurfaceView.getHolder().setFixedSize(mSurfaceView.getWidth(), mSurfaceView.getHeight());
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The camera is started from this callback's surfaceChanged, once the surface exists.
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
    }

    /**
     * The three properties are concatenated and read as "key=value;" pairs. For example,
     * "a=X;b=NONE" gives {a:X, b:NONE}. In takeapart mode the entry named by mainname must not be
     * "NONE"; a missing entry counts as "NONE". Otherwise the check is a substring match.
     */
    private void readCameraInfo() {
        String backinfo = SystemProperties.get("persist.vendor.camera.mi.module.info", "");
        String backextinfo = SystemProperties.get("persist.vendor.camera.mi.module.infoext", "");
        String backextinfo2 = SystemProperties.get("persist.vendor.camera.mi.module.infoext2", "");
        String camerainfo = backinfo + backextinfo + backextinfo2;
        Log.d("BackTestCameraFocus", "camerainfo:" + camerainfo);
        if (Config.getParamBool("AutoTest", "isSupport_takeapart")) {
            Map<String, String> sensorMap = new HashMap<String, String>();
            String mainName = Config.getParamStrDef("AutoTest", "mainname", "");
            Log.d("BackTestCameraFocus", "mainname: " + mainName);
            String[] split = camerainfo.split(";");
            for (int i = 0; i < split.length; i++) {
                if (split[i].contains("=")) {
                    // The -1 limit keeps a trailing empty value, so "a=" splits into "a" and ""
                    // and secondary[1] exists. With "a=b=c" the stored value is "b", and a
                    // repeated key keeps its last value.
                    String[] secondary = split[i].split("=", -1);
                    sensorMap.put(secondary[0], secondary[1]);
                }
            }
            Log.d("BackTestCameraFocus", "mainname: " + mainName);

            // An empty value is not "NONE", so a pair such as "x=" still counts as present when x
            // is the main name.
            if (!sensorMap.getOrDefault(mainName, "NONE").equals("NONE")) {
                hasBack = true;
            } else {
                destroy(-1);
            }
        } else {
            // Matching is case-sensitive, so "Wide" alone does not set hasBack, while a pair such
            // as "s=back_main" does.
            if (camerainfo.contains("wide") || camerainfo.contains("WIDE")
                    || camerainfo.contains("back_main")) {
                hasBack = true;
                }
            if ((camerainfo.contains("FRONT") || camerainfo.contains("front"))) {
                hasFront = true;
            }
        }
    }

    /**
     * Finishes with the given code and an intent with no extras; callers pass 1 for pass and -1
     * for fail.
     */
    private void destroy(int result) {
        Intent intent = new Intent();
        setResult(result, intent);
        this.finish();
    }

    /**
     * Releases the camera if surfaceDestroyed has not already done so. It also cancels the timeout
     * so the timeout cannot call destroy after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        Log.d("BackTestCameraFocus", "onDestroy: ");

        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        mHandler.removeCallbacks(timeout_exit);
        super.onDestroy();
    }

    private final class SurfaceCallback implements SurfaceHolder.Callback {
        @SuppressLint("NewApi")
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d("BackTestCameraFocus", "surfaceChanged: ");
            // Initializing parameters of the camera
            try {
                Log.d("BackTestCameraFocus",
                        "readCameraInfo hasBack" + hasBack + ",hasFront:" + hasFront);
                if (hasBack) {
                    mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                } else if (!hasBack) {
                    destroy(-1);
                }
                // Rotates the preview by 90 degrees, as for a portrait screen.
                mCamera.setDisplayOrientation(90);
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(display.getWidth(), display.getHeight());
                parameters.setPreviewFrameRate(3);
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.set("jpeg-quality", 85);
                parameters.setPictureSize(display.getWidth(), display.getHeight());
                mCamera.setPreviewDisplay(mSurfaceView.getHolder());
                mCamera.startPreview();
                // The outcome arrives in mAutoFocusCallback.
                mCamera.autoFocus(mAutoFocusCallback);
            } catch (Exception e) {
                destroy(-1);
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
        }

        /**
         * Frees the camera when the surface goes away; mCamera is nulled so that onDestroy does
         * not release it a second time.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("BackTestCameraFocus", "surfaceDestroyed: ");
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        }
    };

    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d("BackTestCameraFocus", "onAutoFocus--success=" + success);
            if (success) {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                testresult = true;
                mHandler.removeCallbacks(timeout_exit);
                mHandler.postDelayed(timeout_exit, 200);
            } else {
                testresult = false;
                mFocusCount++;
                if (mFocusCount > 2) {
                    mHandler.removeCallbacks(timeout_exit);
                    mHandler.postDelayed(timeout_exit, 200);
                } else {
                    mCamera.autoFocus(mAutoFocusCallback);
                }
            }
        }
    };

    /**
     * This is the only exit path for both the timeout and the focus callback. Calling
     * removeCallbacks before each repost keeps only one copy pending.
     */
    private Runnable timeout_exit = new Runnable() {
        public void run() {
            if (testresult == false) {
                destroy(-1);
            } else {
                destroy(1);
            }
        }
    };

}
