/*
 * Outermost message type of the zzl group shown here, holding a nested zzlx, a zzej, an int and a
 * string; it registers one shared default instance at class load and hands out zzlp companions on
 * request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlz extends zzqm implements zzrr {
    private static final zzlz zzb = new zzlz();
    private int zzd;
    private zzlx zze;
    private zzej zzf;
    /**
     * Initialized, so a new instance never holds a null string here.
     */
    private String zzg = "";

    static {
        zzqm.zzz(zzlz.class, zzb);
    }

    private zzlz() {
    }

    static zzlz getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Four entries go to zzw along with the shared default instance.
                Object[] objects = {"", "", "", ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzlz();
            case 4:
                return new zzlp(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
