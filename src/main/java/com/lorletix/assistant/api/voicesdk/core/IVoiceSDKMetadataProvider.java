/*
 * Interface of two version getters: one for the bridge's own version and one for the client SDK's
 * version.
 */
package com.lorletix.assistant.api.voicesdk.core;

/**
 * Versions that VoiceSDKConnection writes into every message it sends.
 */
public interface IVoiceSDKMetadataProvider {
    String getCoreBridgeSDKVersion();

    String getClientSDKVersion();
}
