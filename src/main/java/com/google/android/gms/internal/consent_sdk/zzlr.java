/*
 * Companion of zzlu that starts from zzlu's default instance; zzlu builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlr extends zzqj implements zzrr {
    zzlr(zzly marker) {
        super(zzlu.getDefaultInstance());
    }
}
