/*
 * Subclass of zzqj built on zznl's default instance; its zzno argument is never read.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzni extends zzqj implements zzrr {
    zzni(zzno unused) {
        super(zznl.getDefaultInstance());
    }
}
