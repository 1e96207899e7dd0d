/*
 * Subclass of zzqj built on zzof's default instance; zzof.zzb creates one for request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzoe extends zzqj implements zzrr {
    zzoe(zzog unused) {
        super(zzof.getDefaultInstance());
    }
}
