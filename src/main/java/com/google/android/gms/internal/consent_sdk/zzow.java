package com.google.android.gms.internal.consent_sdk;

/**
 * Static accessor that exposes E0_2.a as a zzqp, with no other logic.
 */
public final class zzow {
    public static zzqp zza() {
        return E0_2.a;
    }
}
