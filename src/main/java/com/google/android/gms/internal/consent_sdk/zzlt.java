/*
 * Message type with no fields, nested in zzlu's zze field; it still registers its default instance
 * at class load and answers the same numbered requests as the other message types.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzlt extends zzqm implements zzrr {
    private static final zzlt zzb = new zzlt();

    static {
        zzqm.zzz(zzlt.class, zzb);
    }

    private zzlt() {
    }

    static zzlt getDefaultInstance() {
        return zzb;
    }

    // Dispatches message operations: initialized flag, message info, new instance, builder, default instance.
    @Override
    protected final Object zzb(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // This class has no fields, so null goes to zzw in place of an Object[] array.
                return zzqm.zzw(zzb, "", null);
            case 3:
                return new zzlt();
            case 4:
                return new zzls(null);
            case 5:
                return zzb;
            default:
                // Any request outside 1 and 3 to 6 throws NullPointerException, since throw null
                // raises one.
                throw null;
        }
    }
}
