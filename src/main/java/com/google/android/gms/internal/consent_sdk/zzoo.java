/*
 * Class extending zzqm with two ints and a zzqq from zzqm.zzs, sharing a default instance passed
 * to zzqm.zzz at load. Its zzb returns that instance, a new zzoo, a zzol, or a zzqm.zzw result.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzoo extends zzqm implements zzrr {
    private static final zzoo zzb = new zzoo();
    private int zzd;
    private int zze;
    private int zzf;
    private zzqq zzg = zzqm.zzs();

    static {
        zzqm.zzz(zzoo.class, zzb);
    }

    private zzoo() {
    }

    static zzoo getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // The same verifier is used for two entries.
                zzqp verifier = A0_2.a;
                objArr = new Object[]{"", "", "", verifier, "", verifier};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zzoo();
            case 4:
                return new zzol(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
