/*
 * Message type with two ints and a boolean, one of the classes zzmx lists on request 3; it
 * registers a shared default instance at class load and hands out zzmk companions on request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzml extends zzqm implements zzrr {
    private static final zzml zzb = new zzml();
    private int zzd;
    private int zze;
    private boolean zzf;

    static {
        zzqm.zzz(zzml.class, zzb);
    }

    private zzml() {
    }

    static zzml getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Four entries, with k0_2.a shared with zzmi.
                Object[] objects = {"", "", k0_2.a, ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                // A new instance on every request 4; request 6 returns the shared zzb instead.
                return new zzml();
            case 4:
                return new zzmk(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
