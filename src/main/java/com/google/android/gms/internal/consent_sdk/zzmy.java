/*
 * Companion of zznb that starts from zznb's default instance; zznb builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmy extends zzqj implements zzrr {
    zzmy(zzna marker) {
        super(zznb.getDefaultInstance());
    }
}
