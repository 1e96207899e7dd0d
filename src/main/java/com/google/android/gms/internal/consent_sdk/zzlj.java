/*
 * Message type with two ints and references to zzlh and zzlf; its single shared instance zzb is
 * registered at class load, and zzb(int, Object, Object) answers numbered requests from zzqm.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlj extends zzqm implements zzrr {
    private static final zzlj zzb = new zzlj();
    private int zzd;
    private int zze;
    private zzlh zzf;
    private zzlf zzg;

    static {
        // Static initializers run in textual order, so zzb is already built when it is handed to
        // zzqm.zzz.
        zzqm.zzz(zzlj.class, zzb);
    }

    private zzlj() {
    }

    static zzlj getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        // Subtracting one makes request 1 hit case 0 and request 6 hit case 5.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"", "", h0_2.a, "", ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzlj();
            case 4:
                return new zzlb(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
