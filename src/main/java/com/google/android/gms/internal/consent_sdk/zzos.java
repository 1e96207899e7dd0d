package com.google.android.gms.internal.consent_sdk;

/**
 * Static accessor that exposes C0_2.a as a zzqp, with no other logic.
 */
public final class zzos {
    public static zzqp zza() {
        return C0_2.a;
    }
}
