/*
 * Lets a Unity script show a camera preview over the Unity activity and control it by method
 * calls, reporting events back by sending messages to a named game object. Each public method
 * posts its work to the UI thread and acts on mCamFragment, which it hosts by hand inside a
 * full-screen FrameLayout and whose lifecycle methods it calls itself. Init must run first with a
 * non-empty name, and Destroy tears the fragment down. The pending margin, visibility and alpha
 * fields let settings made before the view exists be replayed once it is created. An inner
 * lifecycle listener forwards activity pause and resume to the fragment.
 */
package com.norrino.cameraviewplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Range;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class CameraViewPlugin
{
    private static final String TAG = "CameraViewPlugin";
    /**
     * Static, so it is shared by every instance; Init creates and attaches it only once, and
     * Destroy removes the fragment's view from it but leaves the container itself in the activity.
     */
    private static FrameLayout layout;

    private ActivityLifecycleListener mActivityLifecycleListener;
    /**
     * Null until the UI-thread part of Init runs and again after Destroy; every UI-thread action
     * checks it and quietly does nothing when it is null.
     */
    private CameraFragment mCamFragment;
    /**
     * Set once by Init and never cleared, so Init returns early after Destroy as well as on a
     * repeat call.
     */
    private String mGameObject;

    /**
     * These are stored on the caller's thread before posting, and null means never requested;
     * onCameraFragmentCreateView replays them, so settings made before the view exists are not
     * lost.
     */
    private Integer mLeftMarginToSet = null;
    private Integer mTopMarginToSet = null;
    private Integer mRightMarginToSet = null;
    private Integer mBottomMarginToSet = null;
    private Boolean mVisibilityToSet = null;
    private Float mAlphaToSet = null;

    /* *********************************************************************************************
     * **                                                                                         **
     * **                                    C# interface                                         **
     * **                                                                                         **
     * ********************************************************************************************* */

    public void CaptureStillImage()
    {
        // Runs later on the UI thread; if Init has not reached the UI thread yet or Destroy has
        // run, the capture request is dropped.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment == null) {
                    return;
                }
                mCamFragment.takePicture();
            }
        });
    }

    public void Destroy()
    {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment == null) {
                    return;
                }

                // Unregistering comes before the field is cleared because the listener calls
                // mCamFragment without a null check.
                activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleListener);
                mActivityLifecycleListener = null;

                // Teardown reverses Init's order: pause, detach the view, destroy the view, then
                // drop the listener and activity references.
                mCamFragment.onPause();

                layout.removeView(mCamFragment.getViewChecked());
                mCamFragment.onDestroyView();

                mCamFragment.setFallbackActivity(null);
                mCamFragment.setListener(null);

                mCamFragment = null;
            }
        });
    }

    public long GetActualExposure()
    {
        // Unlike the setters, the getters run on the caller's thread, so the field is read once
        // into a local; Destroy nulling it on the UI thread cannot then fail between the check and
        // the call. -1 means there is no fragment or no value yet.
        CameraFragment fragment = mCamFragment;
        if (fragment != null) {
            Long exposure = fragment.getActualExposure();
            if (exposure != null) {
                return exposure;
            }
        }

        return -1;
    }

    public float GetActualFocus()
    {
        CameraFragment fragment = mCamFragment;
        if (fragment != null) {
            Float focus = fragment.getActualFocus();
            if (focus != null) {
                return focus;
            }
        }

        return -1;
    }

    public int GetActualIso()
    {
        CameraFragment fragment = mCamFragment;
        if (fragment != null) {
            Integer iso = fragment.getActualIso();
            if (iso != null) {
                return iso;
            }
        }

        return -1;
    }

    public long GetMaxExposure()
    {
        CameraFragment fragment = mCamFragment;
        if (fragment != null) {
            Range<Long> range =  fragment.getExposureRange();
            if (range != null) {
                // A range of, say, 100 to 1600 makes the max getter return 1600 and the min getter
                // 100; a null range gives -1.
                return range.getUpper();
            }
        }

        return -1;
    }

    public float GetMaxFocus()
    {
        CameraFragment fragment = mCamFragment;
        if (fragment != null) {
            Range<Float> range =  fragment.getFocusRange();
            if (range != null) {
                return range.getUpper();
            }
        }

        return -1;
    }

    public int GetMaxIso()
    {
        CameraFragment fragment = mCamFragment;
        if (fragment != null) {
            Range<Integer> range =  fragment.getIsoRange();
            if (range != null) {
                return range.getUpper();
            }
        }

        return -1;
    }

    public long GetMinExposure()
    {
        CameraFragment fragment = mCamFragment;
        if (fragment != null) {
            Range<Long> range =  fragment.getExposureRange();
            if (range != null) {
                return range.getLower();
            }
        }

        return -1;
    }

    public float GetMinFocus()
    {
        CameraFragment fragment = mCamFragment;
        if (fragment != null) {
            Range<Float> range =  fragment.getFocusRange();
            if (range != null) {
                return range.getLower();
            }
        }

        return -1;
    }

    public int GetMinIso()
    {
        CameraFragment fragment = mCamFragment;
        if (fragment != null) {
            Range<Integer> range =  fragment.getIsoRange();
            if (range != null) {
                return range.getLower();
            }
        }

        return -1;
    }

    public void Init(String gameObject)
    {
        // Null or empty names and every call after the first are ignored; because mGameObject is
        // set here on the caller's thread, a second Init is rejected even before the first
        // runnable has run.
        if (mGameObject != null || gameObject == null || gameObject.isEmpty()) {
            return;
        }

        mGameObject = gameObject;

        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment != null) {
                    return;
                }

                mCamFragment = CameraFragment.newInstance();
                // The listener is set before the lifecycle calls below, so callbacks they trigger
                // already have a receiver.
                mCamFragment.setListener(new CameraFragmentListener());

                if (layout == null) {
                    layout = new FrameLayout(activity);
                    // The container covers the whole activity and is made focusable so that
                    // SetVisibility can move focus into it.
                    activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    layout.setFocusable(true);
                    layout.setFocusableInTouchMode(true);
                    layout.setId(View.generateViewId());
                }

                mActivityLifecycleListener = new ActivityLifecycleListener();
                // Once registered, the activity's pause and resume reach the fragment through
                // ActivityLifecycleListener.
                activity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleListener);

                mCamFragment.setFallbackActivity(activity);

                // The fragment is hosted manually, so its lifecycle methods are driven by hand
                mCamFragment.onCreateView(null, layout, null);
                mCamFragment.onViewCreated(mCamFragment.getViewChecked(), null);
                mCamFragment.onActivityCreated(null);

                // Layout params the view already has are kept; otherwise it fills the container.
                ViewGroup.LayoutParams params = mCamFragment.getViewChecked().getLayoutParams();
                if (params == null) {
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                }
                layout.addView(mCamFragment.getViewChecked(), params);

                // Resume runs last, only after the view is in the layout.
                mCamFragment.onResume();
            }
        });
    }

    public void SetAlpha(final float alpha)
    {
        // Stored first so that a call made before the view exists is replayed when it is created.
        mAlphaToSet = alpha;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment == null) {
                    return;
                }

                View view = mCamFragment.getViewChecked();
                if (view != null) {
                    view.setAlpha(alpha);
                }
            }
        });
    }

    /**
     * Exposure, focus, ISO, auto mode and mirroring are not stored, so calls made before Init
     * finishes are lost.
     */
    public void SetExposure(final long exposure)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment == null) {
                    return;
                }
                mCamFragment.setDesiredExposure(exposure);
            }
        });
    }

    public void SetFocus(final float focus)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment == null) {
                    return;
                }
                mCamFragment.setDesiredFocus(focus);
            }
        });
    }

    public void SetIsAutoModeEnabled(final boolean autoMode)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment == null) {
                    return;
                }
                mCamFragment.setIsAutoModeEnabled(autoMode);
            }
        });
    }

    public void SetIsMirrored(final boolean isMirrored)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment == null) {
                    return;
                }
                mCamFragment.setIsMirrored(isMirrored);
            }
        });
    }

    public void SetIso(final int iso)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment == null) {
                    return;
                }
                mCamFragment.setDesiredIso(iso);
            }
        });
    }

    public void SetMargins(final int left, final int top, final int right, final int bottom)
    {
        mLeftMarginToSet = left;
        mTopMarginToSet = top;
        mRightMarginToSet = right;
        mBottomMarginToSet = bottom;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment == null) {
                    return;
                }

                View view = mCamFragment.getViewChecked();
                if (view != null) {
                    // Fresh params replace any earlier ones, so every call sets all four margins;
                    // margins of 0, 0, 0, 200 leave a 200-pixel strip at the bottom uncovered.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                    layoutParams.setMargins(left, top, right, bottom);
                    view.setLayoutParams(layoutParams);
                }
            }
        });
    }

    public void SetVisibility(final boolean visibility)
    {
        mVisibilityToSet = visibility;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mCamFragment == null) {
                    return;
                }

                View view = mCamFragment.getViewChecked();
                if (view != null) {
                    // Focus goes to the container first, then to the preview view inside it.
                    if (visibility == true) {
                        view.setVisibility(View.VISIBLE);
                        layout.requestFocus();
                        view.requestFocus();
                    } else {
                        // GONE also removes the view from layout, not just from sight.
                        view.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /* *********************************************************************************************
     * **                                                                                         **
     * **                               Activity lifecycle listener                               **
     * **                                                                                         **
     * ********************************************************************************************* */

    private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks
    {
        /**
         * Only pause and resume are forwarded, and they arrive for any activity in the
         * application, not only the one Init used.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity)
        {
            // This has no null check; it relies on Destroy unregistering the listener before
            // clearing the field.
            mCamFragment.onPause();
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            mCamFragment.onResume();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}
    }

    /* *********************************************************************************************
     * **                                                                                         **
     * **                                  Fragment listener                                      **
     * **                                                                                         **
     * ********************************************************************************************* */

    private class CameraFragmentListener implements CameraFragment.Listener
    {
        @Override
        public void onCameraFragmentCaptureStillPicture(CameraFragment fragment, String filename)
        {
            // A null filename is sent as an empty string, so the script gets "" rather than null.
            UnityPlayer.UnitySendMessage(mGameObject, "CameraViewPlugin_OnCaptureStillPicture", filename != null ? filename : "");
        }

        @Override
        public void onCameraFragmentCreateView(CameraFragment fragment)
        {
            View view = fragment.getViewChecked();
            if (view != null) {
                // The view starts hidden and focusable; it only appears once a visibility of true
                // is set, now or through the replay below.
                view.setVisibility(View.GONE);
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                // Re-apply settings that were requested before the view existed
                if (mLeftMarginToSet != null && mTopMarginToSet != null && mRightMarginToSet != null && mBottomMarginToSet != null) {
                    // The replay goes through the public methods, which store the same values
                    // again and post their own runnables, so they take effect after this callback
                    // returns.
                    SetMargins(mLeftMarginToSet, mTopMarginToSet, mRightMarginToSet, mBottomMarginToSet);
                }
                if (mVisibilityToSet != null) {
                    SetVisibility(mVisibilityToSet);
                }
                if (mAlphaToSet != null) {
                    SetAlpha(mAlphaToSet);
                }
            }
        }

        @Override
        public void onCameraFragmentParamsReady(CameraFragment fragment)
        {
            // The message has no payload; its name alone carries the event to the script.
            UnityPlayer.UnitySendMessage(mGameObject, "CameraViewPlugin_OnParamsReady", "");
        }
    }
}
