/*
 * Class extending zzqm with two int fields and a default instance passed to zzqm.zzz at load. Its
 * zzb returns that instance, a new zzok, a zzoi, a byte, or a zzqm.zzw result.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzok extends zzqm implements zzrr {
    private static final zzok zzb = new zzok();
    private int zzd;
    private int zze;

    static {
        // This call needs zzb to be set first, and source-order static initialization makes sure
        // it is.
        zzqm.zzz(zzok.class, zzb);
    }

    private zzok() {
    }

    static zzok getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                objArr = new Object[]{"", ""};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zzok();
            case 4:
                return new zzoi(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
