/*
 * Companion of zzml that starts from zzml's default instance; zzml builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmk extends zzqj implements zzrr {
    zzmk(zzmw marker) {
        super(zzml.getDefaultInstance());
    }
}
