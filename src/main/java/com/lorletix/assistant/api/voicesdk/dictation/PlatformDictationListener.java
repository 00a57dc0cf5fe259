/*
 * Callbacks a dictation session reports, each tagged with the interaction id the platform gave at
 * start. In DictationTest a session yields onStart, mic levels mixed with growing partial
 * transcriptions, one final transcription, and onStopped after stopDictation. Refused or failed
 * requests come through onError instead.
 */
package com.lorletix.assistant.api.voicesdk.dictation;

/**
 * Receives the events of PlatformDictationSDK. Errors that belong to no interaction carry an empty
 * interactionId.
 */
public interface PlatformDictationListener {
  void onStart(String interactionId);

  void onStopped(String interactionId);

  void onPartialTranscription(String interactionId, String transcription);

  void onFinalTranscription(String interactionId, String transcription);

  void onError(String interactionId, String errorCode, String errorMessage);

  void onMicAudioLevel(String interactionId, int level);

  void onServiceNotAvailable(String error, String message);
}
