/*
 * Subclass of zzqj built on zzoa's default instance; zzoa.zzb creates one for request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznz extends zzqj implements zzrr {
    zznz(zzog unused) {
        super(zzoa.getDefaultInstance());
    }
}
