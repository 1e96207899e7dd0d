/*
 * Message type holding an int, an empty zzlt and a zzhl, nested in zzlx's zze; it registers one
 * shared default instance at class load and hands out zzlr companions on request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlu extends zzqm implements zzrr {
    private static final zzlu zzb = new zzlu();
    private int zzd;
    private zzlt zze;
    private zzhl zzf;

    static {
        zzqm.zzz(zzlu.class, zzb);
    }

    private zzlu() {
    }

    static zzlu getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Three entries go to zzw, the same count as in zzlw and zzlx.
                Object[] objects = {"", "", ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzlu();
            case 4:
                return new zzlr(null);
            case 5:
                return zzb;
            default:
                // Requests such as 2 or 7 reach here and raise NullPointerException.
                throw null;
        }
    }
}
