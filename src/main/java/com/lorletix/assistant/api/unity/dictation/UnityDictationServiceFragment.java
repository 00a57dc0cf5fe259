/*
 * Keeps one dictation service object alive for a Unity activity by hosting it in a headless
 * fragment that is found or added under a tag. createAndAttach either adds a new fragment, whose
 * service onAttach connects later, or takes an existing one: it shuts the old service down, builds
 * and connects a fresh one, and re-attaches the fragment. onDetach and detach both release the
 * service through shutdownService, so getService returns null until the fragment is attached
 * again. The client SDK version is static state. Every createAndAttach call sets it, and onAttach
 * reads it whenever it has to build the service itself.
 */
package com.lorletix.assistant.api.unity.dictation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;

public class UnityDictationServiceFragment extends Fragment {

    private static String sClientSDKVersion = "";
    /**
     * Includes the clock reading taken when the class is loaded, so the default tag differs
     * between process runs but stays the same within one.
     */
    private static final String FRAGMENT_TAG = "Assistant:UDSF:" + SystemClock.elapsedRealtime();
    private static final String TAG = "Assistant:UDSF";
    private PlatformDictationSDK mDictationService;

    public static UnityDictationServiceFragment createAndAttach(
            Activity activity,
            String clientSDKVersion) {
        return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
    }

     public static UnityDictationServiceFragment createAndAttach(
            Activity activity,
            String tag,
            String clientSDKVersion) {
        // The cast throws ClassCastException if a fragment of another type already holds this tag.
        UnityDictationServiceFragment fragment =
                (UnityDictationServiceFragment) activity.getFragmentManager().findFragmentByTag(tag);

        sClientSDKVersion = clientSDKVersion;
        if (fragment == null) {
            Log.d(TAG, "Creating and adding service fragment.");
            fragment = new UnityDictationServiceFragment();
            // The service is only created here, not connected; the add commit runs asynchronously,
            // and onAttach connects the service once the fragment attaches.
            fragment.mDictationService = new PlatformDictationSDK(
                    activity, sClientSDKVersion);
            activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
        } else {
            Log.d(TAG, "Re-attaching service fragment");
            if (fragment.mDictationService != null) {
                fragment.mDictationService.shutdown();
                fragment.mDictationService = null;
            }

            fragment.mDictationService = new PlatformDictationSDK(
                    activity, sClientSDKVersion);

            // attach() doesn't call onAttach again, so the new service is connected here.
            fragment.mDictationService.connect(activity);
            activity.getFragmentManager().beginTransaction().attach(fragment).commit();
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mDictationService != null) {
            Log.d(TAG, "Assistant Dictation Fragment is attached.");
            mDictationService.connect(getActivity());
        } else {
            Log.d(TAG, "onAttach: Instantiating");
            mDictationService = new PlatformDictationSDK(
                    getActivity(), sClientSDKVersion);
            mDictationService.connect(getActivity());
        }
    }

    @Override
    public void onDetach() {
        // The service is shut down before super.onDetach runs, while getActivity still returns the
        // old activity.
        Log.d(TAG, "Assistant Dictation Fragment is deattached.");
        shutdownService();
        super.onDetach();
    }

    private void shutdownService() {
        if (mDictationService != null) {
            mDictationService.shutdown();
            mDictationService = null;
        }
    }

    public void detach() {
        // A detach transaction doesn't call onDetach, so the service is shut down here.
        shutdownService();
        getFragmentManager().beginTransaction().detach(this).commit();
    }

    public PlatformDictationSDK getService() {
        return mDictationService;
    }
}
