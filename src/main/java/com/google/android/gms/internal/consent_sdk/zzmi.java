/*
 * Message type with three ints and two booleans that zzmx lists among its classes on request 3; it
 * registers one shared default instance at class load and hands out zzmg companions on request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmi extends zzqm implements zzrr {
    private static final zzmi zzb = new zzmi();
    private int zzd;
    private int zze;
    private int zzf;
    private boolean zzg;
    private boolean zzh;

    static {
        zzqm.zzz(zzmi.class, zzb);
    }

    private zzmi() {
    }

    static zzmi getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Seven entries; k0_2.a also appears in zzml's array.
                Object[] objects = {"", "", j0_2.a, "", k0_2.a, "", ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzmi();
            case 4:
                return new zzmg(null);
            case 5:
                return zzb;
            default:
                // Requests outside the handled set, request 2 among them, end here with
                // NullPointerException.
                throw null;
        }
    }
}
