/*
 * Runs one dictation session at a time against a bound platform service and forwards its messages
 * to a PlatformDictationListener. Starting a session marks a request active, arms an 8-second
 * timeout, then sends a register message (3009) followed by a start message (3001) carrying the
 * optional configuration. Incoming messages are accepted only when their "session" value equals
 * this instance's random subscriber id, and most are further filtered by the current interaction
 * id. Every stop, error, timeout and shutdown path goes through cleanup, which cancels the timeout
 * and sends the unregister message (3010) at most once per request.
 */
package com.lorletix.assistant.api.voicesdk.dictation;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlatformDictationSDK {
  private static final String TAG = "PlatformDictationSDK";
  private static final String SERVICE_PLATFORM_DICTATION =
      "com.lorletix.assistant.service.voicesdk.dictation.PlatformDictationService";

  /**
   * The same window is armed by a start and again by stopDictation, and each reset restarts the
   * full 8000 ms.
   */
  private static final int WAITING_TIMEOUT_MS = 8000;

  private Context mContext;
  private PlatformDictationListener mListener;

  /**
   * Set only by a LISTENING state; a message without "interactionId" reads as "", so it also
   * matches this initial value.
   */
  private String mCurrentInteractionId = "";
  /**
   * Not reset between sessions, so a new session whose first level equals the last one seen gets
   * no callback.
   */
  private int mLastVolume = 0;

  private Timer mTimeoutTimer;
  private TimerTask mTimeoutTimerTask;

  /**
   * Set by a start and cleared only by cleanup, so it spans from the start request to the end of
   * the session.
   */
  private final AtomicBoolean mIsRequestActive = new AtomicBoolean(false);
  /**
   * Set on LISTENING and cleared only on IDLE or INACTIVE for the current interaction; error and
   * timeout paths leave it as it is.
   */
  private final AtomicBoolean mIsDictationActive = new AtomicBoolean(false);
  private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);

  /**
   * Turns false when binding throws SecurityException; nothing sets it back.
   */
  private boolean mIsSupported = true;
  /**
   * A fresh random UUID per instance, handed to the connection and compared with the "session"
   * value of every incoming message.
   */
  private final String mSubscriberID;
  private String mClientSDKVersion = "";

  private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider =
      new IVoiceSDKMetadataProvider() {
        public String getClientSDKVersion() {
          return mClientSDKVersion;
        }

        public String getCoreBridgeSDKVersion() {
          return "platformDictation_v0.0.1";
        }
      };

  private final VoiceSDKConnection mServiceConnection;

  public PlatformDictationSDK(Context context, String clientSDKVersion) {
    mContext = context;
    mClientSDKVersion = clientSDKVersion;
    mSubscriberID = UUID.randomUUID().toString();
    // The anonymous subclass routes each message the connection receives into this instance's
    // handler.
    mServiceConnection = new VoiceSDKConnection(
        mContext,
        SERVICE_PLATFORM_DICTATION,
        mSubscriberID,
        mIVoiceSDKMetadataProvider) {
      public void onHandleMessage(Message msg) {
        PlatformDictationSDK.this.onHandleMessage(msg);
      }
    };
  }

  /**
   * Keeps at most one pending task: the timer is created once until shutdown, and the previous
   * task is cancelled before scheduling the new one. The task runs on the Timer thread, not the
   * message thread.
   */
  private void resetTimeoutTimer() {
    if (mTimeoutTimer == null) {
      mTimeoutTimer = new Timer();
    }

    if (mTimeoutTimerTask != null) {
      mTimeoutTimerTask.cancel();
    }

    mTimeoutTimerTask =
        new TimerTask() {
          @Override
          public void run() {
            // A task that starts running after the request has already ended reports nothing.
            if (mIsRequestActive.get()) {
              if (mListener != null) {
                mListener.onError(
                    "",
                    "ClientTimeout",
                    "Client timed out while waiting for the platform dictation service to respond");
              }
              cleanup();
            }
          }
        };
    // One-shot: a timeout fires once, 8000 ms after the last reset, unless cancelled first.
    mTimeoutTimer.schedule(mTimeoutTimerTask, WAITING_TIMEOUT_MS);
  }

  private void cancelTimeoutTask() {
    if (mTimeoutTimerTask != null) {
      mTimeoutTimerTask.cancel();
      mTimeoutTimerTask = null;
    }
  }

  private void onHandleMessage(Message msg) {
    Log.d(TAG, "Message received of type: " + msg.what);

    final String messageSubscriberId = msg.getData().getString("session");
    // Messages for another subscriber, or with no "session" value, are dropped before any state
    // changes.
    if (messageSubscriberId == null || !messageSubscriberId.equals(mSubscriberID)) {
      Log.e(
          TAG,
          "Subscriber ID mismatch. Expected: " + mSubscriberID + " received: "
              + messageSubscriberId);
      return;
    }

    // With no listener the message is dropped whole, so the interaction id, the flags and cleanup
    // are not updated either.
    if (mListener == null) {
      Log.e(TAG, "No listener registered.");
      return;
    }

    Bundle data = msg.getData();
    switch (msg.what) {
      // dictation state changed
      case 3007: {
        String interactionId = data.getString("interactionId", "");
        // Uppercasing with a fixed English locale makes "listening" match regardless of the device
        // locale.
        String state = data.getString("transcriptionState", "").toUpperCase(Locale.ENGLISH);
        Log.d(TAG, "DictationStateMessage with state " + state
                + ", interaction id " + interactionId);
        switch (state) {
          case "LISTENING": {
            // LISTENING adopts the incoming id without checking it; later messages must carry this
            // id to be delivered.
            mCurrentInteractionId = interactionId;
            mIsDictationActive.set(true);
            mListener.onStart(interactionId);
            // The timeout is cancelled only here or by transcriptions, so a start that never
            // reaches LISTENING ends in a ClientTimeout after 8 s.
            cancelTimeoutTask();
            break;
          }

          case "IDLE":
          case "INACTIVE": {
            // A stop for any other interaction is ignored and leaves the session running.
            if (mCurrentInteractionId.equals(interactionId)) {
              mIsDictationActive.set(false);
              mListener.onStopped(interactionId);
              cleanup();
            }
            break;
          }
        }
        break;
      }
      // partial transcription
      case 3004: {
        String interactionId = data.getString("interactionId", "");
        if (mCurrentInteractionId.equals(interactionId)) {
          mListener.onPartialTranscription(
              interactionId, data.getString("transcriptionResponse", ""));
          // Each transcription also cancels the timeout that stopDictation may have re-armed.
          cancelTimeoutTask();
        }
        break;
      }
      // final transcription
      case 3005: {
        String interactionId = data.getString("interactionId", "");
        if (mCurrentInteractionId.equals(interactionId)) {
          mListener.onFinalTranscription(
              interactionId, data.getString("transcriptionResponse", ""));
          cancelTimeoutTask();
        }
        break;
      }

      // dictation error
      case 3008: {
        String interactionId = data.getString("interactionId", "");
        if (mCurrentInteractionId.equals(interactionId)) {
          String errorCode = data.getString("errorType", "UNKNOWN");
          String errorMessage = data.getString("errorMessage", "");
          mListener.onError(interactionId, errorCode, errorMessage);
          cleanup();
        }
        break;
      }

      // microphone audio level
      case 3006: {
        String interactionId = data.getString("interactionId", "");
        if (mCurrentInteractionId.equals(interactionId)) {
          // A missing "micVolume" defaults to the last level and so triggers no callback; for
          // example, last 0 then 40 reports 40 and stores it, and a second 40 is skipped.
          int currentVolume = data.getInt("micVolume", mLastVolume);
          if (currentVolume != mLastVolume) {
            mListener.onMicAudioLevel(interactionId, currentVolume);
            mLastVolume = currentVolume;
          }
        }
        break;
      }

      // service access denied
      case 2: {
        // Access-denied and service-error messages skip the interaction-id check and end any
        // active request.
        String errorMessage = data.getString("error", "ServiceDenied");
        mListener.onError("", "ServiceDenied", errorMessage);
        Log.e(TAG, "Service access denied. Error: " + errorMessage);
        cleanup();
        break;
      }

      // service error
      case 1: {
        String errorMessage = data.getString("error", "");
        mListener.onError("", "Unknown", errorMessage);
        Log.e(TAG, "Error: " + errorMessage);
        cleanup();
        break;
      }

      default: {
        Log.e(TAG, "Unknown msg type received: "
                            + msg.what);
        break;
      }
    }
  }

  private static Message obtainMessage(int what, Bundle data) {
    // Message.obtain takes a recycled Message from the platform pool instead of allocating one.
    Message msg = Message.obtain();
    msg.what = what;
    msg.setData(data);
    return msg;
  }

  private void cleanup() {
    cancelTimeoutTask();
    // getAndSet lets only the first caller unregister, so error followed by IDLE, or a timeout
    // followed by shutdown, sends 3010 once.
    if (mIsRequestActive.getAndSet(false)) {
      unregisterClient();
    }
  }

  private void registerClient() {
    mServiceConnection.send(obtainMessage(3009, new Bundle()));
  }

  private void unregisterClient() {
    mServiceConnection.send(obtainMessage(3010, new Bundle()));
  }

  private void startDictationInternal(PlatformDictationConfiguration configuration) {
    // A second start while a request is active is rejected with DuplicateRequest and changes
    // nothing.
    if (mIsRequestActive.get()) {
      if (mListener != null) {
        mListener.onError("", "DuplicateRequest", "A dictation session is already active");
      }
      Log.e(TAG, "A dictation session is already active");
      return;
    }

    // The flag is set before any message is sent, so an immediate second start is already
    // rejected.
    mIsRequestActive.set(true);
    resetTimeoutTimer();
    registerClient();

    Bundle configurationBundle = new Bundle();
    // With a null configuration the start message carries an empty bundle with no "configuration"
    // key.
    if (configuration != null) {
      configurationBundle.putBundle("configuration", configuration.toBundle());
    }

    mServiceConnection.send(
        obtainMessage(3001, configurationBundle));
  }

  /**
   * Returns true whenever a context is stored, even when the bind inside was denied; check
   * isSupported for that.
   */
  public boolean connect() {
    if (mContext != null) {
      connect(mContext);
      return true;
    }
    return false;
  }

  public void connect(Context context) {
    try {
      // Replaces the stored context, so the no-argument connect later reuses this one.
      mContext = context;
      mServiceConnection.bind(context);
      mIsBoundToService.set(true);
    } catch (SecurityException e) {
      Log.e(TAG, e.getMessage(), e);
      mIsSupported = false;
      if (mListener != null) {
        mListener.onServiceNotAvailable("ServiceDenied", "Cannot connect to the service");
      }
    }
  }

  public void shutdown() {
    // Cleanup runs first so the unregister message is sent while the service is still bound.
    cleanup();
    // The Timer's thread isn't a daemon, so it is ended here; a later start makes a new one.
    if (mTimeoutTimer != null) {
      mTimeoutTimer.cancel();
      mTimeoutTimer = null;
    }
    if (mIsBoundToService.get()) {
      mServiceConnection.unbind();
      mIsBoundToService.set(false);
    }
  }

  // Getters

  public boolean isSupported() {
    return mIsSupported;
  }

  public boolean isActive() {
    return mIsDictationActive.get();
  }

  public boolean isRequestActive() {
    return mIsRequestActive.get();
  }

  // Setters

  public void setListener(PlatformDictationListener listener) {
    mListener = listener;
  }

  // Methods

  public void startDictation() {
    startDictation(null);
  }

  public void startDictation(PlatformDictationConfiguration configuration) {
    startDictationInternal(configuration);
  }

  public void stopDictation() {
    // Without an active request the stop is only logged and no message is sent.
    if (!mIsRequestActive.get()) {
      Log.e(TAG, "No active dictation session");
      return;
    }

    mServiceConnection.send(obtainMessage(3002, new Bundle()));
    // After a stop, if no IDLE, INACTIVE, error or transcription arrives within 8 s, the timeout
    // reports ClientTimeout and cleans up.
    resetTimeoutTimer();
  }
}
