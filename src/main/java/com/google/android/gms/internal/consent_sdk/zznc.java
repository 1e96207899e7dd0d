/*
 * Subclass of zzqj built on zznp's default instance; zznp.zzb creates one for request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznc extends zzqj implements zzrr {
    zznc(zzno unused) {
        super(zznp.getDefaultInstance());
    }
}
