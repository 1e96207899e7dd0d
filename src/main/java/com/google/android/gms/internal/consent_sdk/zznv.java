/*
 * Subclass of zzqj built on zzoh's default instance; zzoh.zzb creates one for request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznv extends zzqj implements zzrr {
    zznv(zzog unused) {
        super(zzoh.getDefaultInstance());
    }
}
