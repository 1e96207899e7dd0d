/*
 * Message type with an Object field and four ints whose request-3 array names five classes from
 * this group: zzmi, zzml, zzmv, zzmo and zzms; it registers one shared default instance at class
 * load and hands out zzmf companions on request 5.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzmx extends zzqm implements zzrr {
    private static final zzmx zzb = new zzmx();
    private int zzd;
    /**
     * Declared as Object, so it can refer to any of several value types.
     */
    private Object zzf;
    private int zzg;
    private int zzh;
    private int zzi;
    private int zze = 0;

    static {
        zzqm.zzz(zzmx.class, zzb);
    }

    private zzmx() {
    }

    static zzmx getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Thirteen entries; the five trailing class references are exactly the message
                // types whose companions take a zzmw marker.
                Object[] objects = {"", "", "", "", "", zzoq.zza(), "", m0.a, zzmi.class, zzml.class,
                        zzmv.class, zzmo.class, zzms.class};
                return zzqm.zzw(zzb, "", objects);
            case 3:
                return new zzmx();
            case 4:
                return new zzmf(null);
            case 5:
                return zzb;
            default:
                throw null;
        }
    }
}
