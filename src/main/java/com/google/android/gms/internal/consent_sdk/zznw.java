/*
 * Subclass of zzqj built on zznx's default instance; its zzog parameter goes unused.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznw extends zzqj implements zzrr {
    zznw(zzog unused) {
        super(zznx.getDefaultInstance());
    }
}
