/*
 * Companion of zzmx that starts from zzmx's default instance; zzmx builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmf extends zzqj implements zzrr {
    zzmf(zzmw marker) {
        super(zzmx.getDefaultInstance());
    }
}
