/*
 * Subclass of zzqj built on zznu's default instance; zznu.zzb creates one for request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznq extends zzqj implements zzrr {
    zznq(zznt unused) {
        super(zznu.getDefaultInstance());
    }
}
