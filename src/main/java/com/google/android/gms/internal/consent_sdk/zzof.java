/*
 * Class extending zzqm holding an int and a long, with a default instance passed to zzqm.zzz at
 * load. Its zzb returns that instance, a new zzof, a zzoe, or a zzqm.zzw result.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzof extends zzqm implements zzrr {
    private static final zzof zzb = new zzof();
    private int zzd;
    private long zze;

    static {
        zzqm.zzz(zzof.class, zzb);
    }

    private zzof() {
    }

    static zzof getDefaultInstance() {
        return zzb;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        Object[] objArr;
        switch (i - 1) {
            // Request 1 yields the byte 1; request 2 has no case and throws.
            case 0:
                return (byte) 1;
            case 2:
                objArr = new Object[]{"", ""};
                return zzqm.zzw(zzb, "", objArr);
            case 3:
                return new zzof();
            case 4:
                return new zzoe(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
