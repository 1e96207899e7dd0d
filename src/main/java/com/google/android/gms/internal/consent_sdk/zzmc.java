/*
 * Message type holding an int and a boolean, nested in zzme's zzk; it registers one shared default
 * instance at class load and answers numbered requests through zzb(int, Object, Object).
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmc extends zzqm implements zzrr {
    private static final zzmc zzb = new zzmc();
    private int zzd;
    private boolean zze;

    static {
        // Runs once at class load, after zzb exists, because static initializers run in textual
        // order.
        zzqm.zzz(zzmc.class, zzb);
    }

    private zzmc() {
    }

    static zzmc getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"", ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzmc();
            case 4:
                // The marker argument is null; zzmb's constructor ignores it.
                return new zzmb(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
