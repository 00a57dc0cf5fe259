/*
 * Holds the client name for voice command requests and packs it into a Bundle under "clientName",
 * which the stub echoes back as "client" in its response JSON.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.os.Bundle;

/**
 * Runtime configuration that Unity sets on IVCSDK; every message carries it under
 * IVCContract.EXTRA_CONFIG.
 */
public class WitRuntimeConfiguration {
  public String clientName;

  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("clientName", clientName);
    return bundle;
  }
}
