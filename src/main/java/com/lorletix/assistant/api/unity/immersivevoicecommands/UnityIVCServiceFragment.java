/*
 * Keeps one voice-command service object alive for a Unity activity by hosting it in a headless
 * fragment that is found or added under a tag. A new fragment gets an unconnected service, which
 * onAttach connects. An existing fragment has its old service shut down and replaced by a new one
 * that is connected right away before the attach commit. onDetach calls super first and then
 * releases the service, while detach releases it before committing; either way getService returns
 * null afterwards. The static client SDK version is overwritten on each createAndAttach call.
 */
package com.lorletix.assistant.api.unity.immersivevoicecommands;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCSDK;

public class UnityIVCServiceFragment extends Fragment {

    private static String sClientSDKVersion = "";
    /**
     * Includes the clock reading taken at class load, so the default tag stays fixed within a
     * process but changes on the next run.
     */
    private static final String FRAGMENT_TAG = "Assistant:UVSDKSF:" + SystemClock.elapsedRealtime();
    private static final String TAG = "Assistant:UVSDKSF";
    private IVCSDK mVoiceCommandService;

    public static UnityIVCServiceFragment createAndAttach(
            Activity activity,
            String clientSDKVersion) {
        return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
    }

    public static UnityIVCServiceFragment createAndAttach(
            Activity activity,
            String tag,
            String clientSDKVersion) {
        // The cast throws ClassCastException if the tag belongs to a fragment of another type.
        UnityIVCServiceFragment fragment =
                (UnityIVCServiceFragment) activity.getFragmentManager().findFragmentByTag(tag);

        sClientSDKVersion = clientSDKVersion;
        if (fragment == null) {
            Log.d(TAG, "Creating and adding service fragment.");
            fragment = new UnityIVCServiceFragment();
            // Not connected here; the add commit is asynchronous, and onAttach sees this non-null
            // service and connects it.
            fragment.mVoiceCommandService = new IVCSDK(
                    activity, sClientSDKVersion);
            activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
        } else {
            Log.d(TAG, "Re-attaching fragment");
            if (fragment.mVoiceCommandService != null) {
                fragment.mVoiceCommandService.shutdown();
                fragment.mVoiceCommandService = null;
            }

            fragment.mVoiceCommandService = new IVCSDK(
                    activity, sClientSDKVersion);

            // attach() doesn't call onAttach again, so the new service is connected here.
            fragment.mVoiceCommandService.connect(activity);
            activity.getFragmentManager().beginTransaction().attach(fragment).commit();
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A null service means it was released by a detach, so it is rebuilt using the most
        // recently stored client SDK version.
        if (mVoiceCommandService != null) {
            Log.d(TAG, "Assistant VoiceCommand Fragment is attached.");
            mVoiceCommandService.connect(getActivity());
        } else {
            Log.d(TAG, "onAttach: Instantiating");
            mVoiceCommandService = new IVCSDK(
                    getActivity(), sClientSDKVersion);
            mVoiceCommandService.connect(getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        shutdownService();
    }

    private void shutdownService() {
        if (mVoiceCommandService != null) {
            Log.d(TAG, "Assistant VoiceCommand Fragment is deattached.");
            mVoiceCommandService.shutdown();
            mVoiceCommandService = null;
        }
    }

    /**
     * A later createAndAttach with the same tag finds this detached fragment and gives it a new
     * service.
     */
    public void detach() {
        // A detach transaction doesn't call onDetach, so the service is shut down here.
        shutdownService();
        getFragmentManager().beginTransaction().detach(this).commit();
    }

    public IVCSDK getService() {
        return mVoiceCommandService;
    }
}
