/*
 * Drives CameraViewPlugin on a single back-facing camera with known exposure, ISO and focus
 * ranges, registered in Robolectric's CameraManager. Setup calls Init with the Unity object name
 * Sky, reaches the plugin's CameraFragment by reflection, and hands its TextureView a surface so
 * the camera opens. Capture results come from UnityHost's capture-session shadow, which also keeps
 * the last repeating request. The tests cover the reported ranges and actual values, manual
 * controls, still capture to a JPEG file, mirroring and teardown.
 */
package com.norrino.cameraviewplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;

import com.norrino.UnityHost;
import com.norrino.applicationactivity.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UnityHost.ShadowCaptureSession.class, UnityHost.ShadowJpegImage.class})
public class CameraViewPluginTest {
    private MainActivity activity;
    private CameraViewPlugin plugin;
    private CameraFragment fragment;

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.start();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Exposure times are in nanoseconds: 1000 to 100,000,000, that is 1 µs to 0.1 s.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(1000L, 100_000_000L));
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        Size size = new Size(640, 480);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21, size).addOutputSize(size).build());
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", characteristics);

        plugin = new CameraViewPlugin();
        // Before Init no camera is open, and the getters report -1.
        assertEquals(-1, plugin.GetMaxExposure());
        assertEquals(-1, plugin.GetActualIso());
        plugin.Init("Sky");
        // The fragment is private to the plugin, so it is read by reflection through the field
        // helper.
        fragment = (CameraFragment) field(plugin, "mCamFragment");
        TextureView view = (TextureView) fragment.getViewChecked();
        view.setSurfaceTexture(new SurfaceTexture(0));
        // Firing onSurfaceTextureAvailable by hand is what lets the fragment open the camera and
        // start the preview; idling the main looper then runs the queued camera callbacks.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Reads a private field declared directly on the owner's own class, not on a superclass, by
    // name.
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void rangesComeFromTheCameraAndActualValuesFromItsResults() {
        // The first message sent to Unity after setup is the parameters-ready notice addressed to
        // the Sky object.
        assertEquals("Sky.CameraViewPlugin_OnParamsReady()", UnityHost.logs(UnityPlayer.TAG).get(0));
        assertEquals(1000L, plugin.GetMinExposure());
        assertEquals(100_000_000L, plugin.GetMaxExposure());
        assertEquals(100, plugin.GetMinIso());
        assertEquals(3200, plugin.GetMaxIso());
        // The focus range runs from 0 up to LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10 here.
        assertEquals(0f, plugin.GetMinFocus(), 0f);
        assertEquals(10f, plugin.GetMaxFocus(), 0f);

        // Actual values come from the latest capture result, which the session shadow fills with
        // UnityHost's RESULT_* constants.
        assertEquals(UnityHost.RESULT_EXPOSURE, plugin.GetActualExposure());
        assertEquals(UnityHost.RESULT_ISO, plugin.GetActualIso());
        assertEquals(UnityHost.RESULT_FOCUS, plugin.GetActualFocus(), 0f);
    }

    @Test
    public void manualModeSetsTheRepeatingRequest() {
        // Before manual mode the preview request has auto exposure on.
        assertEquals(CameraMetadata.CONTROL_AE_MODE_ON, (int) UnityHost.lastRepeatingRequest.get(CaptureRequest.CONTROL_AE_MODE));
        plugin.SetIsAutoModeEnabled(false);
        plugin.SetExposure(5_000_000L);
        plugin.SetIso(800);
        plugin.SetFocus(1.5f);

        // Each setter must rebuild the repeating request; only the last one is checked, so it has
        // to carry all four manual settings together.
        CaptureRequest request = UnityHost.lastRepeatingRequest;
        assertEquals(CameraMetadata.CONTROL_AE_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CameraMetadata.CONTROL_AF_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(5_000_000L, (long) request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(800, (int) request.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(1.5f, request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0f);
    }

    @Test
    public void aStillPictureIsSavedAsJpeg() throws Exception {
        plugin.CaptureStillImage();
        shadowOf(Looper.getMainLooper()).idle();

        // The capture message is the second Unity message, after the parameters-ready one.
        String message = UnityHost.logs(UnityPlayer.TAG).get(1);
        String prefix = "Sky.CameraViewPlugin_OnCaptureStillPicture(";
        assertTrue(message, message.startsWith(prefix));
        // The argument between the prefix and the closing parenthesis is the saved file's path.
        File file = new File(message.substring(prefix.length(), message.length() - 1));
        // The file must hold exactly the bytes the JPEG image shadow supplies.
        assertArrayEquals(UnityHost.JPEG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void mirroringAndDestroy() throws Exception {
        TextureView view = (TextureView) fragment.getViewChecked();
        plugin.SetIsMirrored(true);
        // Mirroring flips the view horizontally with a negative X scale.
        assertEquals(-1f, view.getScaleX(), 0f);

        CameraDevice camera = (CameraDevice) field(fragment, "mCameraDevice");
        // The camera is kept before Destroy so it can be probed once the plugin lets go of it.
        plugin.Destroy();
        assertNull(view.getParent());
        // After Destroy the getters are back to -1, as before Init.
        assertEquals(-1, plugin.GetMaxIso());
        try {
            // A closed CameraDevice throws IllegalStateException from createCaptureRequest, so
            // reaching the next line means the camera stayed open.
            camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            throw new AssertionError("the camera is still open");
        } catch (IllegalStateException closed) {
            // closed
        }
    }
}
