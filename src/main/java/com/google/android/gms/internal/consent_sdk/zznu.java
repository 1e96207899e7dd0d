/*
 * Class extending zzqm with three int fields and a default instance passed to zzqm.zzz at load.
 * Its zzb returns that instance, a new zznu, a zznq, or a zzqm.zzw result built with w0_2.a and
 * x0_2.a.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznu extends zzqm implements zzrr {
    private static final zznu zzb = new zznu();
    private int zzd;
    private int zze;
    private int zzf;

    static {
        zzqm.zzz(zznu.class, zzb);
    }

    private zznu() {
    }

    static zznu getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                objArr = new Object[]{"", "", w0_2.a, "", x0_2.a};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zznu();
            case 4:
                // Passing null works because the zznq constructor ignores its argument.
                return new zznq(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
