/*
 * Constants shared by IVCSDK and the service it talks to: Bundle keys for message extras,
 * stop-reason codes, and the Message.what codes in each direction, 1001 to 1003 outgoing and 1005
 * to 1019 incoming. IVCSDK reads and writes bundles with these keys, so a key here and in the
 * service must match exactly.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

public class IVCContract {
  /**
   * Reported as the bridge version by IVCSDK's metadata provider.
   */
  public static final String IVCSDK_BRIDGE_SDK_VERSION = "platformVoiceCommands_v0.0.1";
  public static final String EXTRA_ABORT = "abort";
  public static final String EXTRA_ERROR_CODE = "errorCode";
  public static final String EXTRA_ERROR_MESSAGE = "errorMessage";
  public static final String EXTRA_JSON = "json";
  /**
   * Holds the runtime configuration bundle that IVCSDK adds to every outgoing message.
   */
  public static final String EXTRA_CONFIG = "config";
  public static final String EXTRA_IMMEDIATELY = "immediately";
  public static final String EXTRA_OPTIONS = "options";
  public static final String EXTRA_MIC_LEVEL = "level";
  public static final String EXTRA_TEXT = "text";
  public static final String EXTRA_STATE = "state";
  public static final String EXTRA_STOP_REASON = "stopReason";
  /**
   * This key and the next are read as a long and a double from the audio duration tracker message,
   * each defaulting to 0.
   */
  public static final String ADT_FINISHED_TIMESTAMP = "finishTimestamp";
  public static final String ADT_DURATION = "duration";
  // IVC request stopped for no particular reason
  public static final int STOP_REASON_NO_REASON_PROVIDED = 0;
  // IVC request stopped because of inactivity
  public static final int STOP_REASON_INACTIVITY = 1;
  // IVC request reached a timeout
  public static final int STOP_REASON_TIMEOUT = 2;
  // IVC request was deactivated
  public static final int STOP_REASON_DEACTIVATION = 3;

  /* Messages to service */
  public static final int MSG_ACTIVATE = 1001;
  public static final int MSG_DEACTIVATE = 1002;
  /**
   * Carries a transcription under EXTRA_TEXT and options under EXTRA_OPTIONS instead of opening
   * the microphone.
   */
  public static final int MSG_SEND_MESSAGE = 1003;

  /* Messages from service */
  public static final int MSG_ABORTED = 1006;
  public static final int MSG_RESPONSE_PARTIAL = 1007;
  public static final int MSG_RESPONSE_FINAL = 1008;
  public static final int MSG_REQUEST_COMPLETED = 1009;
  public static final int MSG_MIC_LEVEL_CHANGED = 1010;
  public static final int MSG_REQUEST_CREATED = 1011;
  public static final int MSG_START_LISTENING = 1012;
  public static final int MSG_STOPPED_LISTENING = 1013;
  public static final int MSG_MIC_DATA_SENT = 1014;
  public static final int MSG_MIN_WAKE_THRESHOLD_HIT = 1015;

  public static final int MSG_PARTIAL_TRANSCRIPTION = 1016;
  public static final int MSG_FULL_TRANSCRIPTION = 1017;
  /**
   * Carries an int under EXTRA_STATE that IVCSDK compares against the IVCState levels.
   */
  public static final int MSG_STATE_CHANGED = 1018;
  public static final int MSG_AUDIO_DURATION_TRACKER_FINISHED = 1019;
  public static final int MSG_ERROR = 1005;
}
