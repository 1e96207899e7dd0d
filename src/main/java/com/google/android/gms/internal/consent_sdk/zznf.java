/*
 * Subclass of zzqj built on zznh's default instance; zznh.zzb creates one for request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznf extends zzqj implements zzrr {
    zznf(zzno unused) {
        super(zznh.getDefaultInstance());
    }
}
