/*
 * Companion of zzlz that starts from zzlz's default instance; zzlz builds it with a null marker.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlp extends zzqj implements zzrr {
    zzlp(zzly marker) {
        super(zzlz.getDefaultInstance());
    }
}
