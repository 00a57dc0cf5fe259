package com.lorletix.ovrmonitormetricsservice.sdk;

public final class R {
    private R() {
    }
}
