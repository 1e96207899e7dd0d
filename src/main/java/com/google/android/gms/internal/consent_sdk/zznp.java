/*
 * Class extending zzqm that nests a zznl, a zznn and a zznh alongside two ints, with one default
 * instance passed to zzqm.zzz at load. Its table for zzqm.zzw includes the zzqp returned by
 * zzoy.zza, and request 5 yields a zznc.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznp extends zzqm implements zzrr {
    private static final zznp zzb = new zznp();
    private int zzd;
    private zznl zze;
    private zznn zzf;
    private zznh zzg;
    private int zzh;

    static {
        zzqm.zzz(zznp.class, zzb);
    }

    private zznp() {
    }

    static zznp getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // A new array is built on every request 3 call, so nothing from it is kept between
                // calls.
                objArr = new Object[]{"", "", "", "", "", zzoy.zza()};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zznp();
            case 4:
                return new zznc(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
