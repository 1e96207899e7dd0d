/*
 * Subclass of zzqj built on zzod's default instance; zzod.zzb creates one for request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzny extends zzqj implements zzrr {
    zzny(zzog unused) {
        super(zzod.getDefaultInstance());
    }
}
