/*
 * Callbacks IVCSDK invokes from its message handler, one per incoming service message type, plus
 * onServiceNotAvailable for a denied bind or denied access. All run only while a listener is
 * registered.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

/**
 * Describes a Class that is observing Immersive Voice Commands events
 */
public interface IVCEventsListener {
    void onRequestCreated();
    void onMinimumWakeThresholdHit();
    void onStartListening();
    void onMicLevelChanged(float level);
    void onMicDataSent();
    /**
     * The reason is one of the IVCContract stop-reason codes, 0 when the message carries none.
     */
    void onStoppedListening(int reason);
    void onAborted();
    void onRequestCompleted();
    void onPartialResponse(String response);
    void onResponse(String response);
    void onServiceNotAvailable(String error, String message);
    void onError(String error, String message, String response);
    void onFullTranscription(String transcription);
    void onPartialTranscription(String transcription);
    void onAudioDurationTrackerFinished(Long finishTimestamp, Double duration);
}
