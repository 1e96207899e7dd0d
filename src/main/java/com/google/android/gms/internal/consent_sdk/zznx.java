/*
 * Class extending zzqm holding an int and a String, with a shared default instance passed to
 * zzqm.zzz at load. Its zzb returns that instance, a new zznx, a zznw, or a zzqm.zzw result.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznx extends zzqm implements zzrr {
    private static final zznx zzb = new zznx();
    private int zzd;
    private String zze = "";

    static {
        zzqm.zzz(zznx.class, zzb);
    }

    private zznx() {
    }

    static zznx getDefaultInstance() {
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
                // Each request 4 creates a separate object rather than returning zzb.
                return new zznx();
            case 4:
                return new zznw(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
