/*
 * start clears the call record and nulls each static field named in SINGLETONS, then builds
 * MainActivity, so every test begins with fresh plugin state. The shadows below take the place of
 * the plugins' native methods and add a line to calls for each one. The camera shadows complete
 * every request with fixed result values and push a frame into ImageReader targets, and images
 * read from a reader yield the JPEG bytes. logs and openHandles let tests check log output and
 * whether a file was left open.
 */
package com.norrino;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.norrino.applicationactivity.ApplicationActivity;
import com.norrino.applicationactivity.MainActivity;
import com.norrino.aulvl.AULVLPlugin;
import com.norrino.calendarplugin.CalendarPlugin;
import com.norrino.calendarplugin.Localization;
import com.norrino.calendarplugin.PlatformApi;
import com.norrino.speechrecognition.SpeechRecognitionPlugin;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * The host's part for tests and the example: starts the project's activity as Unity would and
 * plays the native side (Unity's and the calendar engine's) with shadows that record each call.
 * The native shadows are registered for every test in robolectric.properties.
 */
public class UnityHost {
    /** Each native call, in order, as "name(arguments)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** Plugin singletons and shared overlays, which outlive one activity. */
    private static final String[][] SINGLETONS = {
            {"com.norrino.applicationactivity.ApplicationActivity", "mInstance"},
            {"com.norrino.speechrecognition.SpeechRecognitionPlugin", "mInstance"},
            {"com.norrino.common.TextToSpeechPlugin", "instance"},
            {"com.norrino.common.GooglePlayBilling", "instance"},
            {"com.norrino.common.obbaccesspermissionplugin.ObbPermissionFragment", "instance"},
            {"com.norrino.aulvl.AULVLPlugin", "mInstance"},
            {"com.norrino.edittext.EditTextPlugin", "layout"},
            {"com.norrino.cameraviewplugin.CameraViewPlugin", "layout"},
    };

    /**
     * setup() drives the activity through create, start, post-create, resume and visible before it
     * is returned.
     */
    public static MainActivity start() {
        calls.clear();
        try {
            for (String[] singleton : SINGLETONS) {
                // Each entry must name a static field; a missing class or field fails the test
                // with AssertionError.
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Log messages of one tag, in order; UnityPlayer.TAG gives what UnitySendMessage received. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** How many of this process's open file descriptors point at the file (read from Linux's /proc). */
    public static long openHandles(File file) throws IOException {
        // toRealPath resolves links so the path compares equal to the descriptor targets; the file
        // must exist, or this throws.
        Path target = file.toPath().toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            // A descriptor that closes between listing and reading throws, and it is counted as
            // not pointing at the file.
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException gone) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Every shadow records through here; the synchronized list keeps calls made from other threads
     * in the order they were added.
     */
    static void record(String call) {
        calls.add(call);
    }

    @Implements(ApplicationActivity.class)
    public static class ShadowApplicationActivity {
        @Implementation
        protected void OnTakeScreenshot(String button) {
            record("OnTakeScreenshot(" + button + ")");
        }
    }

    @Implements(SpeechRecognitionPlugin.class)
    public static class ShadowSpeechRecognitionPlugin {
        @Implementation
        protected void OnRecognitionResult(String[] text) {
            record("OnRecognitionResult" + Arrays.toString(text));
        }

        @Implementation
        protected void OnPartialRecognitionResult(String[] text) {
            record("OnPartialRecognitionResult" + Arrays.toString(text));
        }

        @Implementation
        protected void OnRecognitionError(int what, String message) {
            // Only the error code is recorded; the message is dropped.
            record("OnRecognitionError(" + what + ")");
        }
    }

    @Implements(AULVLPlugin.class)
    public static class ShadowAULVLPlugin {
        @Implementation
        protected void OnLVLResult(int resultcode, String msg) {
            record("OnLVLResult(" + resultcode + ", " + msg + ")");
        }
    }

    @Implements(CalendarPlugin.class)
    public static class ShadowCalendarPlugin {
        /**
         * Records whether the call ran on the main looper, so tests can check the thread.
         */
        @Implementation
        protected static void updateNotifications() {
            record("updateNotifications on main: " + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @Implements(Localization.class)
    public static class ShadowLocalization {
        @Implementation
        protected static void setApplicationContext(android.content.Context context) {
            record("Localization.setApplicationContext");
        }
    }

    @Implements(PlatformApi.class)
    public static class ShadowPlatformApi {
        @Implementation
        protected static void downloadCallback(int callbackId, int status) {
            record("downloadCallback(" + callbackId + ", " + status + ")");
        }
    }

    // The camera is a device: these two shadows play it for the camera tests.

    /** Values of every capture result that the played camera reports. */
    public static final long RESULT_EXPOSURE = 20_000_000L;
    public static final int RESULT_ISO = 400;
    public static final float RESULT_FOCUS = 2.5f;
    public static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    /**
     * Not reset by start, so it can still hold a request from an earlier test.
     */
    public static CaptureRequest lastRepeatingRequest;

    /** Completes each request with a result, and fills an ImageReader target with a frame. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // A repeating request completes once, like a single capture, so each preview update
            // gives one result.
            lastRepeatingRequest = request;
            return capture(request, callback, handler);
        }

        @Implementation
        protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Posting keeps the result asynchronous: it runs only when the handler's looper is
            // idled.
            handler.post(() -> {
                callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.SENSOR_EXPOSURE_TIME, RESULT_EXPOSURE)
                        .set(CaptureResult.SENSOR_SENSITIVITY, RESULT_ISO)
                        .set(CaptureResult.LENS_FOCUS_DISTANCE, RESULT_FOCUS).build());
                for (Surface target : request.getTargets()) {
                    // Only reader surfaces get a frame; locking and posting a canvas on the fake
                    // surface queues a new image in the shadow reader.
                    if (target.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
                        target.unlockCanvasAndPost(target.lockCanvas(null));
                    }
                }
            });
            // Returns a fixed sequence id of 1.
            return 1;
        }
    }

    /** A JPEG image holds one plane with the played camera's bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowJpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // Zero strides are enough here because only the buffer is read; each call wraps the
            // same JPEG array.
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(JPEG); }
            }};
        }
    }
}
