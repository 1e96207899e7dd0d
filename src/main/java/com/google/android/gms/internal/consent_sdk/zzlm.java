/*
 * Message type with an int, four booleans and two strings, nested inside zzlo's zze field; it
 * shares one default instance through zzb and answers numbered requests from zzqm in zzb(int,
 * Object, Object).
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlm extends zzqm implements zzrr {
    private static final zzlm zzb = new zzlm();
    private int zzd;
    private boolean zzg;
    private boolean zzh;
    private boolean zzi;
    private boolean zzj;
    /**
     * Initialized here, so an instance made by request 4 holds non-null strings from the start.
     */
    private String zze = "";
    private String zzf = "";

    static {
        zzqm.zzz(zzlm.class, zzb);
    }

    private zzlm() {
    }

    static zzlm getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Seven entries are passed to zzqm.zzw together with the shared default instance.
                Object[] objects = {"", "", "", "", "", "", ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzlm();
            case 4:
                return new zzll(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
