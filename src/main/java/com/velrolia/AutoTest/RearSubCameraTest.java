/*
 * Opens one camera and shows its preview for a timed check whose result depends only on whether
 * any camera step failed. initView() reads module names from Config. When a depth name is set, it
 * parses module info from system properties to pick camera id 0, 1 or 2, and it calls destroy(-1)
 * if the depth module is NONE or absent. Once the TextureView surface is available, initCamera2()
 * opens the camera, stateCallback calls takePreview(), and a repeating preview request runs on a
 * background thread. onResume posts mExitTask for 3500 ms later, which finishes with -1 if
 * isCatchException was set and 1 otherwise; onPause closes the session, device and image reader.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RearSubCameraTest extends Activity {
    private static String TAG = "RearSubCameraTest";

    protected String mCaseName;
    private TextureView textureView;
    private ImageReader mImageReader;
    private HandlerThread mBackgroundThread;
    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraCaptureSession;
    /**
     * Set by any caught camera exception, a device error or a failed session configuration, and
     * never cleared. mExitTask turns it into the -1 result.
     */
    private boolean isCatchException;
    private Handler mHandler = new Handler();
    /**
     * Camera id passed to openCamera. It stays 2 when the depthname config entry is empty;
     * otherwise initView() picks 0, 1 or 2.
     */
    protected int mCameraId = 2;
    /**
     * Created lazily by startBackgroundThread(); session callbacks and the repeating request run
     * on it.
     */
    private Handler mBackgroundHandler = null;
    /**
     * Camera state callbacks and image arrivals are delivered on the main thread through this
     * handler.
     */
    private Handler mainHandler = new Handler();
    private String cameraId[] = new String[8];

    protected Bitmap mBitmap = null;

    /**
     * Maps each display rotation constant to a degree value: 0 to 90, 90 to 0, 180 to 270 and 270
     * to 180.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView(), since requestFeature() throws once content has been
        // set.
        setFullScreen();
        setContentView(R.layout.activity_base);
        initView();
        Log.d(TAG, "onCreate: mcaseName >>" + mCaseName);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The test ends 3500 ms after each resume whether or not a frame arrived; the result
        // depends only on isCatchException.
        mHandler.postDelayed(mExitTask, 3500);
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    private void setFullScreen(){
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void initView(){
        // An empty depthname skips the module-info lookup entirely, leaving mCameraId at 2.
        String depthname = Config.getParamStrDef("AutoTest", "depthname", "");
        String mainname = Config.getParamStrDef("AutoTest", "mainname", "");
        String frontname = Config.getParamStrDef("AutoTest", "frontname", "");
        String cameraInfo ="";
        Log.d(TAG, "info"+depthname+mainname+frontname);
        Map<String, String> map = new HashMap<String,String>();

        if(!depthname.equals("")){
            cameraInfo=SystemProperties.get(
                    "persist.vendor.camera.mi.module.info",
                    "")
                    +SystemProperties.get(
                    "persist.vendor.camera.mi.module.infoext",
                    "")+SystemProperties.get(
                    "persist.vendor.camera.mi.module.infoext2",
                    "");
            Log.d(TAG, "cameraInfo"+cameraInfo);
            // Each ';'-separated entry containing '=' becomes a key and value. "k=v" maps k to v.
            // "k=" maps k to an empty value, because the -1 limit keeps the trailing empty part;
            // without it, index 1 would be out of range. "a=b=c" keeps only b. Later duplicate
            // keys overwrite earlier ones.
            String[] infoArray = cameraInfo.split(";");
            for (int i = 0; i < infoArray.length; ++i) {
                if (infoArray[i].contains("=")) {
                    map.put(infoArray[i].split("=")[0], infoArray[i].split("=", -1)[1]);
                }
            }
            if(map.getOrDefault(depthname, "NONE").equals("NONE")) {	//如果深度传感器的值是none直接判定没有AR摄像头
                destroy(-1);
            }
            // The four checks cover each main/front combination once. Main NONE with front present
            // gives 1, main present with front NONE gives 1, both NONE gives 0 and both present
            // gives 2. A name missing from the module info counts as NONE.
            if(map.getOrDefault(mainname, "NONE").equals("NONE") && !map.getOrDefault(frontname, "NONE").equals("NONE")) {	//后摄camID为none并前摄camID不为None，dual图像预览时开前
                mCameraId=1;
            }
            if(!(map.getOrDefault(mainname, "NONE").equals("NONE")) && map.getOrDefault(frontname, "NONE").equals("NONE")){
                mCameraId=1;
            }
            if(map.getOrDefault(mainname, "NONE").equals("NONE") && map.getOrDefault(frontname, "NONE").equals("NONE")){
                mCameraId=0;
            }
            if(!map.getOrDefault(mainname, "NONE").equals("NONE") && !map.getOrDefault(frontname, "NONE").equals("NONE")) {
                mCameraId=2;
            }


        }
        // The camera is opened only from the surface listener, once the TextureView has a
        // SurfaceTexture.
        textureView = findViewById(R.id.texture);
        textureView.setSurfaceTextureListener(textureListener);

    }

    /**
     * Finishes with the given result code and an empty intent: -1 for a missing depth module or
     * any camera error, 1 otherwise.
     */
    private void destroy(int ret) {
        Intent intent = new Intent();
        setResult(ret, intent);
        finish();
    }

    /**
     * Prepares a one-image 1080x1440 JPEG reader and opens the chosen camera; stateCallback then
     * starts the preview. An id the device doesn't list, such as "2" on a device with two cameras,
     * makes openCamera throw IllegalArgumentException, which is recorded in isCatchException like
     * the other failures.
     */
    protected void initCamera2(){
        startBackgroundThread();
        mImageReader = ImageReader.newInstance(1080,1440, ImageFormat.JPEG,1 );
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // When a JPEG arrives, the device is closed first, then the first plane's bytes
                // are decoded into mBitmap.
                mCameraDevice.close();
                Image image = reader.acquireNextImage();//得到照片
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Log.d(TAG, "onImageAvailable  mBitma width "  + mBitmap.getWidth() +" height "+ mBitmap.getHeight());
            }
        },mainHandler);
        try {
            mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            Log.d(TAG, "initCamera2 id:"+mCameraId);
            mCameraManager.openCamera(String.valueOf(mCameraId), stateCallback, mainHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            isCatchException = true;
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
            isCatchException = true;
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            isCatchException = true;
        }
    }

    private Runnable mExitTask = new Runnable() {
        @Override
        public void run() {
            if(isCatchException){
                destroy(-1);
            }
            else {
                destroy(1);
            }
        }
    };

    TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "textureListener  onSurfaceTextureAvailable");
            initCamera2();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "textureListener  onSurfaceTextureSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.d(TAG, "textureListener  onSurfaceTextureDestroyed");
            // Returning false tells TextureView not to release the SurfaceTexture on its own.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    protected CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored before takePreview() because that method reads mCameraDevice.
            mCameraDevice = camera;
            takePreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Nulling the field lets closeCamera() and onConfigured() see that the device is gone.
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Only flags the error; the device stays open here and is closed later by
            // closeCamera().
            isCatchException = true;
        }
    };

    /**
     * Repeated calls reuse the existing thread and handler instead of starting new ones.
     */
    protected void startBackgroundThread() {
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
        }
        if (mBackgroundHandler == null) {
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    private void takePreview() {
        try {
            final CaptureRequest.Builder captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The preview buffer is sized to 1920x1080 before the Surface is created from the
            // texture.
            Size size = new Size(1920, 1080);
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);//创建surface，创建会话的时候用到
            captureRequestBuilder.addTarget(previewSurface);
            // Both the preview and reader surfaces are configured as session outputs, while the
            // repeating request targets only the preview.
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed by closeCamera() or onDisconnected() before
                    // configuration finished; in that case no request is sent.
                    if (null == mCameraDevice) {
                        return;
                    }
                    // 会话
                    mCameraCaptureSession = session;
                    try {
                        // 自动聚焦
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        CaptureRequest captureRequest = captureRequestBuilder.build();
                        // With no capture callback, frames only feed the preview; the request
                        // repeats on the background thread until the session closes.
                        mCameraCaptureSession.setRepeatingRequest(captureRequest, null, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        isCatchException = true;
                    } catch (NullPointerException e){
                        e.printStackTrace();
                        isCatchException = true;
                    }

                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // A failed configuration sends no request and becomes -1 when mExitTask runs.
                    isCatchException = true;
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            isCatchException = true;
        }
    }

    /**
     * Closes the session, then the device, then the reader, nulling each so a second call does
     * nothing.
     */
    private void closeCamera() {
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
    }

}
