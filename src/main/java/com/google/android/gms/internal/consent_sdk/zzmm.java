/*
 * Companion of zzmo that starts from zzmo's default instance; zzmo builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmm extends zzqj implements zzrr {
    zzmm(zzmw marker) {
        super(zzmo.getDefaultInstance());
    }
}
