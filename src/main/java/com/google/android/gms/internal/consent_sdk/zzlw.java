/*
 * Message type holding an int and two booleans, nested in zzlx's zzf; it registers one shared
 * default instance when the class loads and hands out zzlv companions on request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlw extends zzqm implements zzrr {
    private static final zzlw zzb = new zzlw();
    private int zzd;
    private boolean zze;
    private boolean zzf;

    static {
        // zzb is assigned by the line above before this block runs, so zzz never receives null.
        zzqm.zzz(zzlw.class, zzb);
    }

    private zzlw() {
    }

    static zzlw getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"", "", ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                // Each request 4 builds a separate instance, unlike request 6, which returns the
                // shared zzb.
                return new zzlw();
            case 4:
                return new zzlv(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
