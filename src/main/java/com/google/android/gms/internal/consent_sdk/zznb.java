/*
 * Message type holding three ints that registers its shared default instance at class load and
 * answers numbered requests through zzb(int, Object, Object).
 */
package com.google.android.gms.internal.consent_sdk;

public final class zznb extends zzqm implements zzrr {
    private static final zznb zzb = new zznb();
    private int zzd;
    private int zze;
    private int zzf;

    static {
        zzqm.zzz(zznb.class, zzb);
    }

    private zznb() {
    }

    static zznb getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Five entries; zzos.zza() is also used in zzme's array.
                Object[] objects = {"", "", zzos.zza(), "", p0_2.a};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zznb();
            case 4:
                return new zzmy(null);
            case 5:
                return zzb;
            default:
                // Any request not matched above raises NullPointerException through throw null.
                throw null;
        }
    }
}
