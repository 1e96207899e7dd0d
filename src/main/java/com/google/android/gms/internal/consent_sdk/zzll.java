/*
 * Companion of zzlm that starts from zzlm's default instance; zzlm builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzll extends zzqj implements zzrr {
    zzll(zzln marker) {
        super(zzlm.getDefaultInstance());
    }
}
