package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.util.Log;

/**
 * IVC states are ordered from IDLE (0) to PROCESSING (3). IVCSDK relies on that numeric order, so
 * new states must keep it.
 */
public class IVCState {
  private static final String TAG = "VoiceSDK:IVCState";

  // Client States
  /** Voice SDK is not running */
  public static final int IDLE = 0;
  /** Voice SDK is running, but not processing a request */
  public static final int ACTIVE_WAITING_FOR_SPEECH = 1;
  /** Voice SDK is listening for user speech */
  public static final int LISTENING = 2;
  /** Voice SDK is processing a request */
  public static final int PROCESSING = 3;

  // Voice SDK Client States
  private static final int VOICE_SDK_CLIENT_INIT_STATE = 0x00000001;
  private static final int VOICE_SDK_CLIENT_SEND_READY_STATE = 0x00000002;
  private static final int VOICE_SDK_CLIENT_SENDING_STATE = 0x00000004;
  private static final int VOICE_SDK_CLIENT_INIT_SEND_FINISH_STATE = 0x00000008;

  /**
   * @param  status The Voice SDK Client status which is being converted into an IVC State
   */
  public static int fromVoiceSDKClientState(int status) {
    switch (status) {
      case VOICE_SDK_CLIENT_INIT_STATE:
        return IVCState.IDLE;
      case VOICE_SDK_CLIENT_SEND_READY_STATE:
        return IVCState.ACTIVE_WAITING_FOR_SPEECH;
      case VOICE_SDK_CLIENT_SENDING_STATE:
        return IVCState.LISTENING;
      case VOICE_SDK_CLIENT_INIT_SEND_FINISH_STATE:
        return IVCState.PROCESSING;
      default:
        Log.w(TAG, "Invalid status change " + status);
        return IVCState.IDLE;
    }
  }
}
