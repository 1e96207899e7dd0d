/*
 * Companion of zzlo that starts from zzlo's default instance; zzlo builds it with a null, ignored
 * marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlk extends zzqj implements zzrr {
    zzlk(zzln marker) {
        super(zzlo.getDefaultInstance());
    }
}
