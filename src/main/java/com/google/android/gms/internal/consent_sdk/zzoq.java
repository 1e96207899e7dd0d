package com.google.android.gms.internal.consent_sdk;

/**
 * Static accessor that exposes B0_2.a as a zzqp, with no other logic.
 */
public final class zzoq {
    public static zzqp zza() {
        return B0_2.a;
    }
}
