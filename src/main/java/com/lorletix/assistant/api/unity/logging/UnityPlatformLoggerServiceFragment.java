/*
 * Keeps one logger service object alive for a Unity activity inside a headless fragment kept under
 * a tag. createAndAttach adds a new fragment, whose logger onAttach connects once attached. If a
 * fragment already exists, it shuts the old logger down, builds and connects a new one, and
 * re-attaches the fragment. onDetach and detach both release the logger through shutdownService,
 * leaving getService returning null until the next attach. The client SDK version is static, so
 * the latest createAndAttach call decides the version used when onAttach builds the logger itself.
 */
package com.lorletix.assistant.api.unity.logging;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.logging.PlatformLogger;

public class UnityPlatformLoggerServiceFragment extends Fragment {

    private static String sClientSDKVersion = "";
    /**
     * Includes the clock reading taken at class load, so the default tag stays fixed within a
     * process but changes on the next run.
     */
    private static final String FRAGMENT_TAG =
            "Assistant:UVSDKLogger:" + SystemClock.elapsedRealtime();
    private static final String TAG = "Assistant:UVSDKLogger";
    private PlatformLogger mVoiceSDKLogger;

    public static UnityPlatformLoggerServiceFragment createAndAttach(
            Activity activity,
            String clientSDKVersion) {
        return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
    }

    public static UnityPlatformLoggerServiceFragment createAndAttach(
            Activity activity,
            String tag,
            String clientSDKVersion) {
        // The cast throws ClassCastException if another fragment type already uses this tag.
        UnityPlatformLoggerServiceFragment fragment =
                (UnityPlatformLoggerServiceFragment)
                        activity.getFragmentManager().findFragmentByTag(tag);

        sClientSDKVersion = clientSDKVersion;
        if (fragment == null) {
            fragment = new UnityPlatformLoggerServiceFragment();
            // Not connected here; onAttach connects it after the asynchronous add commit attaches
            // the fragment.
            fragment.mVoiceSDKLogger = new PlatformLogger(activity, sClientSDKVersion);
            Log.d(TAG, "Creating and adding service fragment.");
            activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
        } else {
            Log.d(TAG, "Re-attaching fragment");
            if (fragment.mVoiceSDKLogger != null) {
                fragment.mVoiceSDKLogger.shutdown();
                fragment.mVoiceSDKLogger = null;
            }

            fragment.mVoiceSDKLogger = new PlatformLogger(activity, sClientSDKVersion);

            // attach() doesn't call onAttach again, so the new service is connected here.
            fragment.mVoiceSDKLogger.connect(activity);
            activity.getFragmentManager().beginTransaction().attach(fragment).commit();
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A null logger means it was released by a detach, so it is rebuilt using the last stored
        // client SDK version.
        if (mVoiceSDKLogger != null) {
            Log.d(TAG, "VoiceSDK logger Fragment is attached.");
            mVoiceSDKLogger.connect(getActivity());
        } else {
            Log.d(TAG, "onAttach: Instantiating");
            mVoiceSDKLogger = new PlatformLogger(getActivity(), sClientSDKVersion);
            mVoiceSDKLogger.connect(getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        shutdownService();
    }

    private void shutdownService() {
        if (mVoiceSDKLogger != null) {
            Log.d(TAG, "VoiceSDK logger Fragment is detached.");
            mVoiceSDKLogger.shutdown();
            mVoiceSDKLogger = null;
        }
    }

    public void detach() {
        // A detach transaction doesn't call onDetach, so the service is shut down here.
        shutdownService();
        getFragmentManager().beginTransaction().detach(this).commit();
    }

    /**
     * Returns null between a detach and the next attach.
     */
    public PlatformLogger getService() {
        return mVoiceSDKLogger;
    }
}
