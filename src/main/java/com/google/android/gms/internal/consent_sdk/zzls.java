/*
 * Companion of zzlt that starts from zzlt's default instance; zzlt builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzls extends zzqj implements zzrr {
    zzls(zzly marker) {
        super(zzlt.getDefaultInstance());
    }
}
