/*
 * Settings for starting dictation; toBundle returns a new, empty Bundle on each call, and that
 * Bundle is still sent, so the "configuration" key is present.
 */
package com.lorletix.assistant.api.voicesdk.dictation;

import android.os.Bundle;

/**
 * Configuration of a dictation session, sent under "configuration" in the start message.
 */
public class PlatformDictationConfiguration {
  public PlatformDictationConfiguration() {
  }

  public Bundle toBundle() {
    return new Bundle();
  }
}
