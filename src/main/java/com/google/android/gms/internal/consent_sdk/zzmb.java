/*
 * Companion of zzmc that starts from zzmc's default instance; zzmc builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmb extends zzqj implements zzrr {
    zzmb(zzmd marker) {
        super(zzmc.getDefaultInstance());
    }
}
