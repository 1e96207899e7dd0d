/*
 * Companion of zzmi that starts from zzmi's default instance; zzmi builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmg extends zzqj implements zzrr {
    zzmg(zzmw marker) {
        super(zzmi.getDefaultInstance());
    }
}
