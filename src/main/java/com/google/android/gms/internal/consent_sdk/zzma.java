/*
 * Companion of zzme that starts from zzme's default instance; zzme builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzma extends zzqj implements zzrr {
    zzma(zzmd marker) {
        super(zzme.getDefaultInstance());
    }
}
