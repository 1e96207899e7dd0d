/*
 * Message type that joins a zzlu and a zzlw with an int, itself nested in zzlz's zze; it registers
 * its shared default instance at class load and answers numbered requests like its nested types.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlx extends zzqm implements zzrr {
    private static final zzlx zzb = new zzlx();
    private int zzd;
    private zzlu zze;
    /**
     * Together with zze, this makes the chain zzlx → zzlu → zzlt plus zzlx → zzlw.
     */
    private zzlw zzf;

    static {
        zzqm.zzz(zzlx.class, zzb);
    }

    private zzlx() {
    }

    static zzlx getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        // Request 3 reaches case 2 and returns what zzw builds from the three-entry array.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"", "", ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzlx();
            case 4:
                return new zzlq(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
