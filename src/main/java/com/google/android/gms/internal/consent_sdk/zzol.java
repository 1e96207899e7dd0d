/*
 * Subclass of zzqj built on zzoo's default instance; zzoo.zzb creates one for request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzol extends zzqj implements zzrr {
    zzol(zzon unused) {
        super(zzoo.getDefaultInstance());
    }
}
