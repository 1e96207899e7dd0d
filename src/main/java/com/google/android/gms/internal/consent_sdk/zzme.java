/*
 * Message type with four ints, a nested zzmc, a zzqq value and a string; it registers a shared
 * default instance at class load, and its request-3 array lists four values taken from zzos, zzow,
 * zzou and zzoq.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzme extends zzqm implements zzrr {
    private static final zzme zzb = new zzme();
    private int zzd;
    private int zze;
    private int zzf;
    private int zzg;
    private int zzh;
    private zzmc zzk;
    /**
     * Set from zzqm.zzs() at construction, so even the default instance holds a non-null value
     * here.
     */
    private zzqq zzi = zzqm.zzs();
    private String zzj = "";

    static {
        zzqm.zzz(zzme.class, zzb);
    }

    private zzme() {
    }

    static zzme getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Twelve entries; the zzos.zza() value here also appears in zznb, and zzoq.zza()
                // also appears in zzmx.
                Object[] objects = {"", "", "", zzos.zza(), "", zzow.zza(), "", zzou.zza(), "", zzoq.zza(),
                        "", ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzme();
            case 4:
                return new zzma(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
