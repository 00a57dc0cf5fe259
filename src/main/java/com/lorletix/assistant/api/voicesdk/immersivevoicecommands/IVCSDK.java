/*
 * Binds to the Immersive Voice Commands service through VoiceSDKConnection and translates between
 * app calls and service messages. Each outgoing message carries the runtime configuration bundle
 * under "config", then any per-call extras. Incoming messages are dispatched by what code to the
 * registered listener, while microphone and service state are tracked locally for the getters.
 * setRuntimeConfig has to be called before any activate or deactivate call, because every send
 * reads the stored configuration.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point for developer to interact with the Immersive Voice Commands (IVC) APK.
 */
public class IVCSDK {
  private static final String TAG = "VoiceSDK:IVCSDK";

  /**
   * ComponentName of the service to communicate with.
   */
  private static final String SERVICE_IVC =
                                         "com.lorletix.assistant.service.voicesdk.immersivevoicecommands.IVCService";

  /**
   * Time to wait for the service to respond (in milliseconds).
   */
  private static final int WAITING_TIMEOUT_MS = 8000;

  /**
   * Interface used for receiving results from IVC API.
   */
  private IVCEventsListener mListener;
  /**
   * Set by a start-listening message and cleared by a stopped-listening message only.
   */
  private boolean mIsMicActive;
  private boolean mIsSupported = true;
  /**
   * Last state reported by the service, starting at 0 (IDLE); the active getters compare it
   * against IVCState levels.
   */
  private int mCurrentState;
  private WitRuntimeConfiguration mConfig;
  private String mClientSDKVersion = "";
  private Context mContext;
  /**
   * Stays false until setRuntimeConfig decides otherwise, so partial responses are dropped until
   * then.
   */
  private boolean shouldSendPartialResponses = false;
  private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);
  private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider =
      new IVoiceSDKMetadataProvider() {
        public String getCoreBridgeSDKVersion() {
          return IVCContract.IVCSDK_BRIDGE_SDK_VERSION;
        }

        public String getClientSDKVersion() {
          return mClientSDKVersion;
        }
      };

  private final VoiceSDKConnection mVoiceSDKConnection;

  public IVCSDK(Context context, String clientSDKVersion) {
    mContext = context;
    mClientSDKVersion = clientSDKVersion;
    mVoiceSDKConnection = new VoiceSDKConnection(mContext, SERVICE_IVC, mIVoiceSDKMetadataProvider) {
      public void onHandleMessage(Message msg) {
        IVCSDK.this.onHandleMessage(msg);
      }
    };
  }

  private void onHandleMessage(Message msg) {
    // With no listener every message is dropped, including state changes, so mCurrentState and
    // mIsMicActive stay stale.
    if (mListener == null) {
      Log.w(TAG, "No listener added to receive responses from system service.");
      return;
    }
    switch(msg.what) {
      case IVCContract.MSG_REQUEST_CREATED:
        mListener.onRequestCreated();
        break;
      case IVCContract.MSG_START_LISTENING:
        onStartListening();
        break;
      case IVCContract.MSG_STOPPED_LISTENING:
        int reason = msg.getData().getInt(IVCContract.EXTRA_STOP_REASON, 0);
        mIsMicActive = false;
        mListener.onStoppedListening(reason);
        break;
      case IVCContract.MSG_MIC_DATA_SENT:
        mListener.onMicDataSent();
        break;
      case IVCContract.MSG_REQUEST_COMPLETED:
        mListener.onRequestCompleted();
        break;
      // service access denied
      case 2:
        String error = msg.getData().getString("error", "ServiceAccessDenied");
        // The denial message is read with defaults, so the listener always gets non-null strings.
        String errorMessage = msg.getData().getString(IVCContract.EXTRA_ERROR_MESSAGE, "Unknown Reason");
        mListener.onServiceNotAvailable(error, errorMessage);
        break;
      case IVCContract.MSG_MIC_LEVEL_CHANGED:
        // getFloat yields 0.0 when the level key is missing.
        float level = msg.getData().getFloat(IVCContract.EXTRA_MIC_LEVEL);
        mListener.onMicLevelChanged(level);
        break;
      case IVCContract.MSG_RESPONSE_PARTIAL:
        if (shouldSendPartialResponses) {
          String partialJson = msg.getData().getString(IVCContract.EXTRA_JSON, "{}");
          mListener.onPartialResponse(partialJson);
        }
        break;
      case IVCContract.MSG_RESPONSE_FINAL:
        String json = msg.getData().getString(IVCContract.EXTRA_JSON, "{}");
        mListener.onResponse(json);
        break;
      // service error
      case 1:
        // These locals were declared in the access-denied case and share the switch block's scope,
        // so they are reassigned here rather than declared.
        error = msg.getData().getString("error", "");
        errorMessage = msg.getData().getString(IVCContract.EXTRA_ERROR_MESSAGE, "");
        json = msg.getData().getString(IVCContract.EXTRA_JSON, "");
        mListener.onError(error, errorMessage, json);
        Log.e(TAG, "Platform returned an error: " + error + " - " + errorMessage + "\n" + json);
        break;
      case IVCContract.MSG_MIN_WAKE_THRESHOLD_HIT:
        mListener.onMinimumWakeThresholdHit();
        break;
      case IVCContract.MSG_PARTIAL_TRANSCRIPTION:
        String transcription = msg.getData().getString(IVCContract.EXTRA_TEXT, "");
        mListener.onPartialTranscription(transcription);
        break;
      case IVCContract.MSG_FULL_TRANSCRIPTION:
        transcription = msg.getData().getString(IVCContract.EXTRA_TEXT, "");
        mListener.onFullTranscription(transcription);
        break;
      case IVCContract.MSG_STATE_CHANGED:
          // Stored without validation; codes with no case are ignored silently, since the switch
          // has no default.
          mCurrentState = msg.getData().getInt(IVCContract.EXTRA_STATE, IVCState.IDLE);
        break;
      case IVCContract.MSG_ABORTED:
        mListener.onAborted();
        break;
      case IVCContract.MSG_AUDIO_DURATION_TRACKER_FINISHED:
        // Both values are boxed to match the listener signature and default to 0 when absent.
        Long finishTimestamp = msg.getData().getLong(IVCContract.ADT_FINISHED_TIMESTAMP, 0);
        Double duration = msg.getData().getDouble(IVCContract.ADT_DURATION, 0);
        mListener.onAudioDurationTrackerFinished(finishTimestamp, duration);
        break;
    }
  }

  private void onStartListening() {
    mIsMicActive = true;
    mListener.onStartListening();
  }

  /**
   * True whenever a context is stored, even if the bind was denied; isSupported reports the
   * denial.
   */
  public boolean connect() {
    if (mContext != null) {
      connect(mContext);
      return true;
    }
    return false;
  }

  /**
   * Unlike the no-argument form, this does not store the context.
   */
  public void connect(Context context) {
    try {
      mVoiceSDKConnection.bind(context);
      mIsBoundToService.set(true);
    } catch (SecurityException e) {
      mIsSupported = false;
      if (mListener != null) {
        mListener.onServiceNotAvailable("SecurityException", e.getMessage());
      }
    }
  }

  /**
   * Only unbinds; listener, configuration and tracked state are kept for a later connect.
   */
  public void shutdown() {
    if (mIsBoundToService.get()) {
      mVoiceSDKConnection.unbind();
      mIsBoundToService.set(false);
    }
  }

  /* Setters */

  /**
   * Register an observer to listen to IVC events
   *
   * @param listener listener to be added
   */
  public void setListener(IVCEventsListener listener) {
    this.mListener = listener;
  }

  /* Getters */

  public boolean isActive() {
    // Examples: ACTIVE_WAITING_FOR_SPEECH (1) and LISTENING (2) count as active but not as a
    // request; PROCESSING (3) counts as both.
    return this.mCurrentState > IVCState.IDLE;
  }

  public boolean isRequestActive() {
    return this.mCurrentState >= IVCState.PROCESSING;
  }

  public boolean isMicActive() {
    return mIsMicActive;
  }

  public boolean isSupported() {
    return mIsSupported;
  }

  /* Methods */

  public void setRuntimeConfig(WitRuntimeConfiguration config) {
    Log.d(TAG, "Runtime configuration has been set.");
    mConfig = config;
    // Example: a client version "44.2" gives substring "44", which parses to 44 and enables
    // partials; with no '.', substring(0, -1) throws, is caught, and the flag keeps its previous
    // value.
    if (mConfig.clientName.equals("wit-unity")) {
      try {
        shouldSendPartialResponses = Integer.parseInt(
            mClientSDKVersion.substring(0, mClientSDKVersion.indexOf('.'))) >= 44;
      } catch (IndexOutOfBoundsException e) {
        Log.w(TAG, "Invalid clientSDKVersion format.", e);
      } catch (NumberFormatException e) {
        Log.w(TAG, "Invalid clientSDKVersion format.", e);
      }
    } else {
      // Every other client name always receives partial responses.
      shouldSendPartialResponses = true;
    }
  }

  /**
   * Send an action event to the service.
   */
  private void send(int messageType) {
    send(messageType, null);
  }

  /**
   * Send an action event with a listener to the service.
   */
  private void send(int messageType, VoiceSDKConnection.ISending listener) {
    mVoiceSDKConnection.send(messageType, data -> {
      // The configuration is written first and the per-call extras after it, in the order each
      // call supplies them.
      data.putBundle(IVCContract.EXTRA_CONFIG, mConfig.toBundle());
      if (listener != null) {
        listener.onSend(data);
      }
    });
  }

  /**
   * Start an IVC interaction with the current configuration
   */
  public void activate() {
    send(IVCContract.MSG_ACTIVATE);
  }

  /**
   * Start an IVC interaction with specific dynamic entity/intent options
   *
   * @param dynamicOptions dynamic options for the interaction
   */
  public void activate(String dynamicOptions) {
    // The options string is passed through as given, without parsing.
    send(IVCContract.MSG_ACTIVATE, data -> data.putString(IVCContract.EXTRA_OPTIONS, dynamicOptions));
  }

  /**
   * Start an IVC interaction immediately with the current configuration
   */
  public void activateImmediately() {
    send(IVCContract.MSG_ACTIVATE, data -> data.putBoolean(IVCContract.EXTRA_IMMEDIATELY, true));
  }

  /**
   * Start an IVC interaction with specific dynamic entity/intent options, immediately
   *
   * @param dynamicOptions dynamic options for the interaction
   */
  public void activateImmediately(String dynamicOptions) {
    send(IVCContract.MSG_ACTIVATE, data -> {
      data.putString(IVCContract.EXTRA_OPTIONS, dynamicOptions);
      data.putBoolean(IVCContract.EXTRA_IMMEDIATELY, true);
    });
  }

  /**
   * Sends a transcription to the system service for processing. Ignores whether there's an open
   * mic/request.
   *
   * @param transcription The transcription to be sent.
   * @param dynamicOptions dynamic options for the interaction
   */
  public void activate(String transcription, String dynamicOptions) {
    // Uses the send-message code instead of activate, carrying the text and options together.
    send(
        IVCContract.MSG_SEND_MESSAGE,
        data -> {
          data.putString(IVCContract.EXTRA_TEXT, transcription);
          data.putString(IVCContract.EXTRA_OPTIONS, dynamicOptions);
        });
  }

  /**
   * Deactivates any active Voice Request.
   */
  public void deactivate() {
    send(IVCContract.MSG_DEACTIVATE);
  }

  /**
   * Deactivates any active Voice Request. Fully abort the Wit request.
   */
  public void deactivateAndAbortRequest() {
    // Plain deactivate leaves the abort key absent; this variant sets it to true.
    send(IVCContract.MSG_DEACTIVATE, data -> data.putBoolean(IVCContract.EXTRA_ABORT, true));
  }
}
