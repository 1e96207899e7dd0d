/*
 * Subclass of zzqj built on zzok's default instance; zzok.zzb creates one for request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzoi extends zzqj implements zzrr {
    zzoi(zzoj unused) {
        super(zzok.getDefaultInstance());
    }
}
