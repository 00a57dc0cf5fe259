/*
 * Wraps any IVCEventsListener and forwards each callback unchanged, with the same arguments, to
 * the wrapped listener. It adds no filtering, buffering or thread switching, so every callback
 * runs on whatever thread invoked it.
 */
package com.lorletix.assistant.api.unity.immersivevoicecommands;

import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCEventsListener;

public class UnityIVCListenerBinding implements IVCEventsListener {
    /**
     * Must be non-null, since every callback dereferences it without a check.
     */
    private final IVCEventsListener mEventListener;

    public UnityIVCListenerBinding(IVCEventsListener eventListener) {
        mEventListener = eventListener;
    }


    @Override
    public void onResponse(String response) {
        mEventListener.onResponse(response);
    }

    @Override
    public void onPartialResponse(String partialResponse) {
        mEventListener.onPartialResponse(partialResponse);
    }

    @Override
    public void onError(String error, String errorMessage, String response) {
        // The three strings are passed on in the order they arrive; nothing here checks or merges
        // them.
        mEventListener.onError(error, errorMessage, response);
    }

    @Override
    public void onAborted() {
        mEventListener.onAborted();
    }

    @Override
    public void onRequestCompleted() {
        mEventListener.onRequestCompleted();
    }

    @Override
    public void onMicLevelChanged(float level) {
        mEventListener.onMicLevelChanged(level);
    }

    @Override
    public void onRequestCreated() {
        mEventListener.onRequestCreated();
    }

    @Override
    public void onStartListening() {
        mEventListener.onStartListening();
    }

    /**
     * The reason code is passed through as is; this class gives it no meaning.
     */
    @Override
    public void onStoppedListening(int reason) {
        mEventListener.onStoppedListening(reason);
    }

    @Override
    public void onMicDataSent() {
        mEventListener.onMicDataSent();
    }

    @Override
    public void onMinimumWakeThresholdHit() {
        mEventListener.onMinimumWakeThresholdHit();
    }

    @Override
    public void onPartialTranscription(String partialTranscription) {
        mEventListener.onPartialTranscription(partialTranscription);
    }

    @Override
    public void onFullTranscription(String fullTranscription) {
        mEventListener.onFullTranscription(fullTranscription);
    }

    @Override
    public void onServiceNotAvailable(String error, String message) {
        mEventListener.onServiceNotAvailable(error, message);
    }

    /**
     * The boxed Long and Double are forwarded without unboxing, so null values reach the wrapped
     * listener untouched.
     */
    @Override
    public void onAudioDurationTrackerFinished(Long finishTimestamp, Double duration) {
        mEventListener.onAudioDurationTrackerFinished(finishTimestamp, duration);
    }
}
