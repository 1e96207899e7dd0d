/*
 * Message type with ints, two zzte references and an Object field, listed by zzmx on request 3; it
 * registers one shared default instance at class load and answers numbered requests like the
 * others.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmo extends zzqm implements zzrr {
    private static final zzmo zzb = new zzmo();
    private int zzd;
    /**
     * Declared as Object, so it can hold values of different types.
     */
    private Object zzf;
    private zzte zzg;
    private zzte zzh;
    private int zzi;
    /**
     * Explicit 0, equal to Java's default for int fields.
     */
    private int zze = 0;

    static {
        zzqm.zzz(zzmo.class, zzb);
    }

    private zzmo() {
    }

    static zzmo getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Eight entries, the last a class reference, zzqa.class, rather than a value.
                Object[] objects = {"", "", "", "", "", "", l0_2.a, zzqa.class};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzmo();
            case 4:
                return new zzmm(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
