/*
 * Robolectric tests that launch the camera and flash screens with the auto-mode intent from
 * PowerTest.auto and check the result code each one sets: 1 for pass, -1 for fail and -2 when the
 * front flash screen times out. Which camera modules exist is faked through the
 * persist.vendor.camera.mi.module.info system property. Per-device settings are put into Config's
 * static mParamList by config(), and dropConfig removes them after each test. The Camera1 screens
 * only go on after surfaceReady reports a surface. The Camera2 screens need a camera id registered
 * with the shadow CameraManager and a TextureView surface handed to their listener.
 */
package com.velrolia.AutoTest;

import static com.velrolia.AutoTest.PowerTest.auto;
import static com.velrolia.AutoTest.Hw.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraFlashTest {

    /**
     * Holds both a back_main and a front entry, so the back and front screens each find their
     * module. The failure tests override the property with a string that leaves one of them out.
     */
    private static final String MODULES = "back_main=s5kjn1;front=ov16a1;";

    /** The window's surface becomes ready, as the host reports it to the camera screens. */
    private static void surfaceReady(Activity a) {
        // Takes the first child of the content view as the SurfaceView; a layout with another view
        // first would make this cast throw.
        SurfaceView sv = (SurfaceView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Fires surfaceChanged on every callback registered with the holder, using RGBA_8888 and a
        // 1080x2340 size.
        shadowOf(sv).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 2340);
    }

    private static CameraManager cameras() {
        return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    }

    /** cit_config's AutoTest item with these keys and values, as a device's file gives it. */
    private static void config(String... keyValues) {
        HashMap<String, String> item = new HashMap<>();
        // Keys and values alternate, so ("mainname", "back_main") becomes one entry; an odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            item.put(keyValues[i], keyValues[i + 1]);
        }
        // Replaces the whole AutoTest item, so keys set by an earlier call in the same test are
        // dropped.
        ReflectionHelpers.<Map<String, HashMap<String, String>>>getStaticField(Config.class, "mParamList")
                .put("AutoTest", item);
    }

    @After
    public void dropConfig() {
        // Without this removal, a takeapart or depthname item would carry into a later test that
        // expects no AutoTest settings.
        ReflectionHelpers.<Map<String, ?>>getStaticField(Config.class, "mParamList").remove("AutoTest");
    }

    @Test
    public void backCameraPassesOnFocus() {
        ShadowSystemProperties.override("persist.vendor.camera.mi.module.info", MODULES);
        Activity a = Robolectric.buildActivity(BackTestCameraFocus.class, auto(BackTestCameraFocus.class)).setup().get();
        surfaceReady(a);
        // Reads the screen's private mCamera by reflection, so the test breaks if that field is
        // renamed.
        Camera cam = ReflectionHelpers.getField(a, "mCamera");
        // Id 0 is the camera the back screen opens.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Hands a successful focus to whichever callback the screen passed to autoFocus.
        shadowOf(cam).invokeAutoFocusCallback(true, cam);
        idle(200);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void backCameraFailsOnTheThirdFocusFailureOrWithoutABackModule() {
        ShadowSystemProperties.override("persist.vendor.camera.mi.module.info", MODULES);
        BackTestCameraFocus a = Robolectric.buildActivity(BackTestCameraFocus.class, auto(BackTestCameraFocus.class))
                .setup().get();
        surfaceReady(a);
        Camera cam = ReflectionHelpers.getField(a, "mCamera");
        for (int i = 0; i < 3; i++) {
            // Calls the screen's own mAutoFocusCallback directly three times with false, so the
            // third failure decides the -1 result.
            a.mAutoFocusCallback.onAutoFocus(false, cam);
        }
        idle(200);
        assertEquals(-1, shadowOf(a).getResultCode());
        // The property is changed before b is built, so b finds no back_main entry and has already
        // failed once its surface is ready.
        ShadowSystemProperties.override("persist.vendor.camera.mi.module.info", "front=ov16a1;");
        Activity b = Robolectric.buildActivity(BackTestCameraFocus.class, auto(BackTestCameraFocus.class)).setup().get();
        surfaceReady(b);
        assertEquals(-1, shadowOf(b).getResultCode());
    }

    @Test
    public void takeapartBackCameraFailsWhenTheMainEntryIsMissing() {
        // With takeapart on, mainname names the entry to look for. Here back_main is missing, so
        // the screen fails during setup, before any surface exists.
        config("isSupport_takeapart", "true", "mainname", "back_main");
        ShadowSystemProperties.override("persist.vendor.camera.mi.module.info", "front=ov16a1;");
        Activity a = Robolectric.buildActivity(BackTestCameraFocus.class, auto(BackTestCameraFocus.class)).setup().get();
        assertEquals(-1, shadowOf(a).getResultCode());
    }

    @Test
    public void frontCameraPassesWhenThePictureDecodes() throws Exception {
        ShadowSystemProperties.override("persist.vendor.camera.mi.module.info", MODULES);
        Activity a = Robolectric.buildActivity(FrontTestCamera.class, auto(FrontTestCamera.class)).setup().get();
        surfaceReady(a);
        // Id 1 is the camera the front screen opens.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // the picture is taken by a Timer 3 s after creation, in real time
        for (int i = 0; i < 50 && !a.isFinishing(); i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void takeapartFrontCameraFailsWhenTheFrontEntryIsMissing() {
        // frontname "front" names the entry the screen requires, and the property holds only
        // back_main.
        config("isSupport_takeapart", "true", "frontname", "front", "mainname", "back_main");
        ShadowSystemProperties.override("persist.vendor.camera.mi.module.info", "back_main=s5kjn1;");
        Activity a = Robolectric.buildActivity(FrontTestCamera.class, auto(FrontTestCamera.class)).setup().get();
        assertEquals(-1, shadowOf(a).getResultCode());
    }

    @Test
    public void rearSubCameraPassesWhenThePreviewRuns() {
        // Registers camera "2" with default characteristics, the id this test expects the rear sub
        // screen to open.
        shadowOf(cameras()).addCamera("2", ShadowCameraCharacteristics.newCameraCharacteristics());
        Activity a = Robolectric.buildActivity(RearSubCameraTest.class, auto(RearSubCameraTest.class)).setup().get();
        TextureView tv = a.findViewById(R.id.texture);
        // Robolectric creates no texture, so one is set and onSurfaceTextureAvailable is called by
        // hand; this is what makes the screen open its camera.
        tv.setSurfaceTexture(new SurfaceTexture(0));
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(tv.getSurfaceTexture(), 1080, 1920);
        idle(0);
        // A non-null mCameraDevice after idle(0) shows the device-opened callback has run.
        assertNotNull(ReflectionHelpers.getField(a, "mCameraDevice"));
        // The pass result is only checked after 3500 ms of preview.
        idle(3500);
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void rearSubCameraFailsWhenTheDepthEntryIsMissing() {
        // depthname "depth" names an entry that MODULES lacks, so setup alone ends in -1.
        config("depthname", "depth", "mainname", "back_main", "frontname", "front");
        ShadowSystemProperties.override("persist.vendor.camera.mi.module.info", MODULES);
        Activity a = Robolectric.buildActivity(RearSubCameraTest.class, auto(RearSubCameraTest.class)).setup().get();
        assertEquals(-1, shadowOf(a).getResultCode());
    }

    @Test
    public void rearSubCameraFailsWhenItsCameraIsMissing() {
        // Same flow as the passing case, but no camera "2" is registered, and after 3500 ms the
        // result is -1.
        Activity a = Robolectric.buildActivity(RearSubCameraTest.class, auto(RearSubCameraTest.class)).setup().get();
        TextureView tv = a.findViewById(R.id.texture);
        tv.setSurfaceTexture(new SurfaceTexture(0));
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(tv.getSurfaceTexture(), 1080, 1920);
        idle(3500);
        assertEquals(-1, shadowOf(a).getResultCode());
    }

    @Test
    public void rearFlashLightsTheTorchUntilOk() {
        // Camera "0" must exist for the shadow to track its torch mode.
        shadowOf(cameras()).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Activity a = Robolectric.buildActivity(RearFlash.class, auto(RearFlash.class)).setup().get();
        assertTrue(shadowOf(cameras()).getTorchMode("0"));
        // OK sets result 1 and turns the torch back off, as the next two asserts check.
        a.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
        assertFalse(shadowOf(cameras()).getTorchMode("0"));
    }

    @Test
    public void frontFlashTimesOutWithMinusTwo() {
        Activity a = Robolectric.buildActivity(FrontFlash.class, auto(FrontFlash.class)).setup().get();
        // No input at all for 30 s ends the front flash screen with -2.
        idle(30000);
        assertEquals(-2, shadowOf(a).getResultCode());
    }
}
