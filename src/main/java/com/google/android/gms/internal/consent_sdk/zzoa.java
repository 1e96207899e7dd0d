/*
 * Class extending zzqm with three int fields, whose class object appears in zzod's table. Its
 * default instance goes to zzqm.zzz at load, and zzb returns it, a new zzoa, a zznz, or a table
 * with y0_2.a and z0_2.a.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzoa extends zzqm implements zzrr {
    private static final zzoa zzb = new zzoa();
    private int zzd;
    private int zze;
    private int zzf;

    static {
        zzqm.zzz(zzoa.class, zzb);
    }

    private zzoa() {
    }

    static zzoa getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                objArr = new Object[]{"", "", y0_2.a, "", z0_2.a};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zzoa();
            case 4:
                return new zznz(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
