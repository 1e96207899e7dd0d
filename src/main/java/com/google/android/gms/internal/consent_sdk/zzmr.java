/*
 * Companion of zzms that starts from zzms's default instance; zzms builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmr extends zzqj implements zzrr {
    zzmr(zzmw marker) {
        super(zzms.getDefaultInstance());
    }
}
