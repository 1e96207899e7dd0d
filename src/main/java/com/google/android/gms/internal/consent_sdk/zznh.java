/*
 * Class extending zzqm with one shared default instance, zzb, which is passed to zzqm.zzz at class
 * load. Its zzb method answers numbered requests with a byte, a table passed to zzqm.zzw, a new
 * zznh, a new zznf, or the default instance.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznh extends zzqm implements zzrr {
    private static final zznh zzb = new zznh();
    private int zzd;
    private Object zzf;
    private int zzg;
    private int zzh;
    private zzte zzi;
    private zzte zzj;
    private int zzk;
    private int zze = 0;

    static {
        zzqm.zzz(zznh.class, zzb);
    }

    private zznh() {
    }

    static zznh getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        // Requests count from 1, so request 1 hits case 0. Request 2 and any unlisted value fall
        // to default and throw NullPointerException.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                objArr = new Object[]{"", "", "", "", r0_2.a, "", s0_2.a, "", "", "", t0_2.a, zzqa.class};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zznh();
            case 4:
                return new zznf(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
