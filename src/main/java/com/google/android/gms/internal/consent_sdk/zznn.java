/*
 * Class extending zzqm whose only field is a zzqq obtained from zzqm.zzs. Its zzb serves callers
 * with the default instance, a new zznn, a zznm, or a zzqm.zzw result built with r0_2.a.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznn extends zzqm implements zzrr {
    private static final zznn zzb = new zznn();
    private zzqq zzd = zzqm.zzs();

    static {
        zzqm.zzz(zznn.class, zzb);
    }

    private zznn() {
    }

    static zznn getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        switch (i - 1) {
            case 0:
                // Request 1 gives the byte 1. Requests 0, 2, and 7 or higher fall to default and
                // throw.
                return (byte) 1;
            case 2:
                objArr = new Object[]{"", r0_2.a};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zznn();
            case 4:
                return new zznm(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
