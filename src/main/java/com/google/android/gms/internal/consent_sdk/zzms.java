/*
 * Message type with two ints, listed by zzmx on request 3; it registers one shared default
 * instance at class load and hands out zzmr companions on request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzms extends zzqm implements zzrr {
    private static final zzms zzb = new zzms();
    private int zzd;
    private int zze;

    static {
        zzqm.zzz(zzms.class, zzb);
    }

    private zzms() {
    }

    static zzms getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Three entries, the last being n0_2.a.
                Object[] objects = {"", "", n0_2.a};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzms();
            case 4:
                return new zzmr(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
