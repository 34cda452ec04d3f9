/*
 * Opens the back camera once the fragment is both resumed and its TextureView surface is
 * available, whichever of the two happens last. Opening reads the sensor ranges and reports them
 * to the listener, then makes a JPEG ImageReader and opens the device. The device callback creates
 * a session with the preview surface and the reader, and the session callback starts the repeating
 * preview. The setters feed updatePreview and applyMode, which rebuild each request, and every
 * capture result refreshes the actual exposure, ISO and focus. takePicture sends a still to the
 * reader, whose callback saves the file and reports its path; onPause closes everything through
 * closeCamera.
 */
package com.norrino.cameraviewplugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Shows the back camera's preview with Camera2. CameraViewPlugin hosts it by hand and drives its
 * lifecycle methods itself, so it is never attached: it works on the fallback activity, and every
 * camera callback arrives on the main thread.
 */
public class CameraFragment extends Fragment
{
    /**
     * Tag of every log line written by this fragment.
     */
    private static final String TAG = "CameraFragment";

    /**
     * Callbacks to the host: the view was made, the chosen camera's ranges were read before the
     * device opens, and a still was saved, with its path or null.
     */
    public interface Listener
    {
        void onCameraFragmentCreateView(CameraFragment fragment);
        void onCameraFragmentParamsReady(CameraFragment fragment);
        void onCameraFragmentCaptureStillPicture(CameraFragment fragment, String filename);
    }

    public static CameraFragment newInstance()
    {
        return new CameraFragment();
    }

    /**
     * Every camera, session, capture and image callback is posted here, so they run one at a time
     * on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    /**
     * Context for the view, the camera service and the files directory; it must be set before
     * onCreateView and openCamera, which use it without a null check.
     */
    private Activity mFallbackActivity;
    private TextureView mTextureView;
    /**
     * True between onResume and onPause; the surface callback opens the camera only while it is
     * set.
     */
    private boolean mResumed = false;

    /**
     * All null while the camera is closed; mImageReader is set before the device opens and marks
     * an open as under way.
     */
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    private ImageReader mImageReader;
    private Surface mPreviewSurface;
    private Size mPreviewSize;

    /**
     * Set each time openCamera finds a back camera; each stays null until then, or when the device
     * reports no such value.
     */
    private Range<Long> mExposureRange;
    private Range<Integer> mIsoRange;
    private Range<Float> mFocusRange;

    /** Read on Unity's thread, written by capture results on the main thread. */
    private volatile Long mActualExposure;
    private volatile Integer mActualIso;
    private volatile Float mActualFocus;

    /**
     * Auto mode is on from the start; the desired values stay null until set, and a null value is
     * left out of manual requests.
     */
    private boolean mIsAutoModeEnabled = true;
    private Long mDesiredExposure;
    private Integer mDesiredIso;
    private Float mDesiredFocus;

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    public void setFallbackActivity(Activity activity)
    {
        mFallbackActivity = activity;
    }

    /**
     * Null before onCreateView and after onDestroyView.
     */
    public View getViewChecked()
    {
        return mTextureView;
    }

    public Range<Long> getExposureRange() { return mExposureRange; }

    public Range<Integer> getIsoRange() { return mIsoRange; }

    public Range<Float> getFocusRange() { return mFocusRange; }

    /**
     * Null until the first capture result arrives; the last reported values remain after the
     * camera closes.
     */
    public Long getActualExposure() { return mActualExposure; }

    public Integer getActualIso() { return mActualIso; }

    public Float getActualFocus() { return mActualFocus; }

    /**
     * Each setter stores its value and replaces the repeating preview if a session exists; before
     * that, onConfigured applies the stored values.
     */
    public void setIsAutoModeEnabled(boolean isAutoModeEnabled)
    {
        mIsAutoModeEnabled = isAutoModeEnabled;
        updatePreview();
    }

    public void setDesiredExposure(long exposure)
    {
        mDesiredExposure = exposure;
        updatePreview();
    }

    public void setDesiredIso(int iso)
    {
        mDesiredIso = iso;
        updatePreview();
    }

    public void setDesiredFocus(float focus)
    {
        mDesiredFocus = focus;
        updatePreview();
    }

    /**
     * Scaling X by -1 flips the preview horizontally; a call before the view exists does nothing
     * and is not remembered.
     */
    public void setIsMirrored(boolean isMirrored)
    {
        if (mTextureView != null) {
            mTextureView.setScaleX(isMirrored ? -1 : 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is built on mFallbackActivity, so that activity must be set before this runs.
        mTextureView = new TextureView(mFallbackActivity);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                // When the surface comes first, onResume opens the camera later, because it checks
                // isAvailable.
                if (mResumed) {
                    openCamera();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
        if (mListener != null) {
            mListener.onCameraFragmentCreateView(this);
        }
        return mTextureView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mResumed = true;
        // Covers a surface that became available while the fragment was paused.
        if (mTextureView != null && mTextureView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    public void onPause()
    {
        // Cleared before closing, so a surface callback that arrives after the pause does not
        // reopen the camera.
        mResumed = false;
        closeCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // setIsMirrored and onOpened check the view for null after this.
        mTextureView = null;
        super.onDestroyView();
    }

    /**
     * Captures one JPEG still; the image arrives in the ImageReader, which saves it.
     */
    public void takePicture()
    {
        // Without a configured session the call is dropped, and no listener callback follows.
        if (mSession == null) {
            return;
        }
        try {
            // Targets only the reader, not the preview surface, and uses the same mode settings as
            // the preview so that manual values carry over.
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            applyMode(builder);
            // The capture callback updates the actual values; the JPEG itself arrives separately
            // through onImageAvailable.
            mSession.capture(builder.build(), mCaptureCallback, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "takePicture failed: " + e.getMessage());
        }
    }

    private void openCamera()
    {
        // A reader exists from the start of opening to closeCamera, so the camera opens once.
        if (mImageReader != null) {
            return;
        }
        CameraManager manager = (CameraManager) mFallbackActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            CameraCharacteristics characteristics = null;
            // Takes the first back-facing camera; because the loop breaks there, characteristics
            // holds that camera's values.
            for (String id : manager.getCameraIdList()) {
                characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            // With no back camera nothing opens, and the ranges keep whatever they held before.
            if (cameraId == null) {
                Log.e(TAG, "No back camera");
                return;
            }

            mExposureRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            mIsoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Float minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // Example: a minimum focus distance of 10 gives the range [0, 10].
            mFocusRange = minimumFocusDistance != null ? new Range<>(0f, minimumFocusDistance) : null;
            // Called before the device opens, so the ranges can be read now while the actual
            // values may still be null.
            if (mListener != null) {
                mListener.onCameraFragmentParamsReady(this);
            }

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The JPEG size has no area limit; the preview size is capped at 1920*1080 = 2,073,600
            // pixels.
            Size jpegSize = largest(map.getOutputSizes(ImageFormat.JPEG), Integer.MAX_VALUE);
            mPreviewSize = largest(map.getOutputSizes(SurfaceTexture.class), 1920 * 1080);
            // The reader holds at most 2 images at once; saveImage closes each image it takes.
            mImageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader)
                {
                    saveImage(reader);
                }
            }, mHandler);

            // The result comes to mStateCallback; the reader made above makes any second
            // openCamera call return early.
            manager.openCamera(cameraId, mStateCallback, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "openCamera failed: " + e);
            // SecurityException is what the camera service throws without the camera permission;
            // closeCamera drops the reader so a later resume can try again.
            closeCamera();
        }
    }

    /**
     * The largest size of at most maxArea pixels, or the first size when none is that small.
     */
    private static Size largest(Size[] sizes, long maxArea)
    {
        // sizes must have at least one entry; the first entry is the fallback.
        Size result = sizes[0];
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            long resultArea = (long) result.getWidth() * result.getHeight();
            // Example with maxArea 2,073,600 and sizes 4000x3000, 1920x1080, 1280x720: 4000x3000
            // starts as the result although it is too big, 1920x1080 fits and replaces it, and
            // 1280x720 fits but is smaller, so 1920x1080 is returned.
            if (area <= maxArea && (resultArea > maxArea || area > resultArea)) {
                result = size;
            }
        }
        return result;
    }

    /**
     * Closes the session before the device, then the reader and the preview surface; nulling each
     * field lets openCamera run again and makes late callbacks see the camera as closed.
     */
    private void closeCamera()
    {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera)
        {
            // Paused while the camera was opening.
            if (mImageReader == null || mTextureView == null) {
                camera.close();
                return;
            }
            mCameraDevice = camera;
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // Makes the texture's buffer the chosen preview size so that the camera's output
            // matches a size it supports.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mPreviewSurface = new Surface(texture);
            try {
                // Both surfaces join the one session, so preview and still requests can each
                // target theirs without reconfiguring.
                camera.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                        mSessionCallback, mHandler);
            } catch (CameraAccessException e) {
                Log.e(TAG, "createCaptureSession failed: " + e.getMessage());
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            // Only the device field is cleared; the reader stays, so openCamera returns early
            // until the next pause runs closeCamera.
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            Log.e(TAG, "Camera error " + error);
            camera.close();
            mCameraDevice = null;
        }
    };

    private final CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            // A session configured after closeCamera has nulled the device is ignored.
            if (mCameraDevice == null) {
                return;
            }
            mSession = session;
            updatePreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            Log.e(TAG, "Capture session configuration failed");
        }
    };

    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            // Preview frames and stills both complete here, so these follow the latest frame; each
            // value is null when the result lacks its key.
            mActualExposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            mActualIso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            mActualFocus = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        }
    };

    /**
     * Starts the repeating preview request, or replaces it with the current settings.
     */
    private void updatePreview()
    {
        // Nothing is sent before onConfigured, and onConfigured calls this again so that the
        // stored settings apply then.
        if (mSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mPreviewSurface);
            applyMode(builder);
            // setRepeatingRequest replaces any earlier repeating request on the session.
            mSession.setRepeatingRequest(builder.build(), mCaptureCallback, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "updatePreview failed: " + e.getMessage());
        }
    }

    private void applyMode(CaptureRequest.Builder builder)
    {
        // In auto mode the desired values are kept but not sent.
        if (mIsAutoModeEnabled) {
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            return;
        }
        // Turning AE and AF off is what lets the manual exposure, sensitivity and focus distance
        // apply; a value that was never set is not put in the request.
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        if (mDesiredExposure != null) {
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mDesiredExposure);
        }
        if (mDesiredIso != null) {
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, mDesiredIso);
        }
        if (mDesiredFocus != null) {
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mDesiredFocus);
        }
    }

    /**
     * Saves the JPEG in the app's files and reports its path; a failed save reports null.
     */
    private void saveImage(ImageReader reader)
    {
        String filename = null;
        // A null image means none is waiting, and then the listener is not called.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        try {
            // The JPEG data is in the first plane; all of the remaining bytes are copied.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // The millisecond time in the name keeps saves from different milliseconds apart.
            File file = new File(mFallbackActivity.getFilesDir(), "CameraViewPlugin_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream output = new FileOutputStream(file);
            output.write(bytes);
            output.close();
            filename = file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "Saving the picture failed: " + e.getMessage());
        } finally {
            image.close();
        }
        // filename is still null here if the write threw.
        if (mListener != null) {
            mListener.onCameraFragmentCaptureStillPicture(this, filename);
        }
    }
}
