/*
 * Companion of zzlw that starts from zzlw's default instance; zzlw builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlv extends zzqj implements zzrr {
    zzlv(zzly marker) {
        super(zzlw.getDefaultInstance());
    }
}
