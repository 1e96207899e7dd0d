package com.google.android.gms.internal.consent_sdk;

import android.app.Application;

/**
 * Factory that builds M1_2 from ten providers; only eight are kept, since the handler and executor
 * come from static zzav and zzax calls.
 */
public final class zzx implements zzth {
    private final zztk a;
    private final zztk b;
    private final zztk c;
    private final zztk d;
    private final zztk e;
    private final zztk f;
    private final zztk g;
    private final zztk h;

    @Override
    public final M1_2 zzb() {
        // Argument order must match the M1_2 constructor; each provider is asked on every call, so
        // a new M1_2 is built each time.
        return new M1_2(
                (Application) this.a.zzb(),
                (zzad) this.b.zzb(),
                zzav.zza(),
                zzax.zza(),
                (zzaq) this.c.zzb(),
                (zzbq) this.d.zzb(),
                ((zzq) this.e).zzb(),
                ((zzac) this.f).zzb(),
                (zze) this.g.zzb(),
                (zzcr) this.h.zzb()
        );
    }

    // The handler and executor are obtained directly, so their providers are not stored.
    private zzx(zztk applicationProvider, zztk consentInfoProvider, zztk handlerProvider,
                zztk executorProvider, zztk storeProvider, zztk loaderProvider,
                zztk formProvider, zztk resultProvider, zztk requestProvider,
                zztk responseProvider) {
        this.a = applicationProvider;
        this.b = consentInfoProvider;
        this.c = storeProvider;
        this.d = loaderProvider;
        this.e = formProvider;
        this.f = resultProvider;
        this.g = requestProvider;
        this.h = responseProvider;
    }

    /**
     * Static factory taking all ten providers so callers keep one fixed argument order even though
     * two are dropped.
     */
    public static zzx zzc(zztk applicationProvider, zztk consentInfoProvider, zztk handlerProvider,
                          zztk executorProvider, zztk storeProvider, zztk loaderProvider,
                          zztk formProvider, zztk resultProvider, zztk requestProvider,
                          zztk responseProvider) {
        return new zzx(applicationProvider, consentInfoProvider, handlerProvider, executorProvider, storeProvider,
                loaderProvider, formProvider, resultProvider, requestProvider, responseProvider);
    }
}
