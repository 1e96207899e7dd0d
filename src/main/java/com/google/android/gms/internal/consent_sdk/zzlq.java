/*
 * Companion of zzlx that starts from zzlx's default instance; zzlx builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlq extends zzqj implements zzrr {
    zzlq(zzly marker) {
        super(zzlx.getDefaultInstance());
    }
}
