/*
 * Subclass of zzqj built on zznn's default instance; zznn.zzb makes one for request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznm extends zzqj implements zzrr {
    zznm(zzno unused) {
        super(zznn.getDefaultInstance());
    }
}
