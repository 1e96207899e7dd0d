/*
 * Class extending zzqm with three int fields and a shared default instance passed to zzqm.zzz at
 * load. Its zzb returns that instance, a new zznl, a zzni, or a zzqm.zzw result whose table lists
 * u0_2.a and v0_2.a.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznl extends zzqm implements zzrr {
    private static final zznl zzb = new zznl();
    private int zzd;
    private int zze;
    private int zzf;

    static {
        // zzb is already set here because static initializers run in source order, so zzqm.zzz
        // never receives null.
        zzqm.zzz(zznl.class, zzb);
    }

    private zznl() {
    }

    static zznl getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                objArr = new Object[]{"", "", u0_2.a, "", v0_2.a};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zznl();
            case 4:
                return new zzni(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
