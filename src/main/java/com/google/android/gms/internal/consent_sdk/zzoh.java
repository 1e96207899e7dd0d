/*
 * Class extending zzqm that nests a zzod, a zznx and a zzof, with a default instance passed to
 * zzqm.zzz at load. Its zzb serves callers with that instance, a new zzoh, a zznv, or a table from
 * zzqm.zzw.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzoh extends zzqm implements zzrr {
    private static final zzoh zzb = new zzoh();
    private int zzd;
    private zzod zze;
    private zznx zzf;
    private zzof zzg;

    static {
        zzqm.zzz(zzoh.class, zzb);
    }

    private zzoh() {
    }

    static zzoh getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                objArr = new Object[]{"", "", "", ""};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zzoh();
            case 4:
                return new zznv(null);
            case 5:
                return zzb;
            // throw null raises NullPointerException for any request not listed above.
            default:
                throw null;
        }
    }
}
