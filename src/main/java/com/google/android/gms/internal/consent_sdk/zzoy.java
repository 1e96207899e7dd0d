package com.google.android.gms.internal.consent_sdk;

/**
 * Exposes F0_2.a as a zzqp; zznp puts this value into its zzqm.zzw table.
 */
public final class zzoy {
    public static zzqp zza() {
        return F0_2.a;
    }
}
