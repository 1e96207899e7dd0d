/*
 * Message type holding an int and a nested zzlm, with one shared default instance registered when
 * the class loads; request 5 returns a fresh zzlk companion.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlo extends zzqm implements zzrr {
    private static final zzlo zzb = new zzlo();
    private int zzd;
    /**
     * No default zzlm is put here by this class, so a new instance holds null until it is set
     * elsewhere.
     */
    private zzlm zze;

    static {
        zzqm.zzz(zzlo.class, zzb);
    }

    private zzlo() {
    }

    static zzlo getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Two entries are passed, fewer than in the other message types here.
                Object[] objects = {"", ""};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzlo();
            case 4:
                return new zzlk(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
