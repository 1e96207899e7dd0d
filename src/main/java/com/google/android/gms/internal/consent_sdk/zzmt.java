/*
 * Companion of zzmv that starts from zzmv's default instance; zzmv builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmt extends zzqj implements zzrr {
    zzmt(zzmw marker) {
        super(zzmv.getDefaultInstance());
    }
}
