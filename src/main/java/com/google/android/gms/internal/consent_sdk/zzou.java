package com.google.android.gms.internal.consent_sdk;

/**
 * Static accessor that exposes D0_2.a as a zzqp, with no other logic.
 */
public final class zzou {
    public static zzqp zza() {
        return D0_2.a;
    }
}
