/*
 * Class extending zzqm holding an int, a zzsn and a zzqr from zzqm.zzt, with a default instance
 * passed to zzqm.zzz at load. Its table for zzqm.zzw lists zzoa.class, and request 5 yields a
 * zzny.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzod extends zzqm implements zzrr {
    private static final zzod zzb = new zzod();
    private int zzd;
    private zzsn zzf;
    /**
     * This field starts from zzqm.zzt, so it is set even on a fresh instance; zzf has no
     * initializer and starts as null.
     */
    private zzqr zze = zzqm.zzt();

    static {
        zzqm.zzz(zzod.class, zzb);
    }

    private zzod() {
    }

    static zzod getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                objArr = new Object[]{"", "", zzoa.class, ""};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zzod();
            case 4:
                return new zzny(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
