/*
 * Builds an M1_2 object from provider objects. The static zzc creates an instance from ten
 * providers, and the constructor keeps eight of them. zzb then pulls one value from each stored
 * provider, adds the results of the static zzav.zza() and zzax.zza(), and passes all ten in a
 * fixed order to the M1_2 constructor.
 */
package com.google.android.gms.internal.consent_sdk;

import android.app.Application;

public final class zzx implements zzth {
    private final zztk applicationProvider;
    private final zztk consentInfoProvider;
    private final zztk storeProvider;
    private final zztk loaderProvider;
    private final zztk formProvider;
    private final zztk resultProvider;
    private final zztk requestProvider;
    private final zztk responseProvider;

    /**
     * Calls zzb on every stored provider and builds a new M1_2 on each call. The form and result
     * providers are cast to their concrete provider classes before zzb is called on them.
     */
    @Override
    public final M1_2 zzb() {
        // The argument order must match the M1_2 constructor parameters one for one.
        return new M1_2(
                (Application) this.applicationProvider.zzb(),
                (zzad) this.consentInfoProvider.zzb(),
                zzav.zza(),
                zzax.zza(),
                (zzaq) this.storeProvider.zzb(),
                (zzbq) this.loaderProvider.zzb(),
                ((zzq) this.formProvider).zzb(),
                ((zzac) this.resultProvider).zzb(),
                (zze) this.requestProvider.zzb(),
                (zzcr) this.responseProvider.zzb()
        );
    }

    // The handler and executor are obtained directly, so their providers are not stored.
    private zzx(zztk applicationProvider, zztk consentInfoProvider, zztk handlerProvider,
                zztk executorProvider, zztk storeProvider, zztk loaderProvider,
                zztk formProvider, zztk resultProvider, zztk requestProvider,
                zztk responseProvider) {
        this.applicationProvider = applicationProvider;
        this.consentInfoProvider = consentInfoProvider;
        this.storeProvider = storeProvider;
        this.loaderProvider = loaderProvider;
        this.formProvider = formProvider;
        this.resultProvider = resultProvider;
        this.requestProvider = requestProvider;
        this.responseProvider = responseProvider;
    }

    /**
     * The only way other code can create an instance, because the constructor is private.
     */
    public static zzx zzc(zztk applicationProvider, zztk consentInfoProvider, zztk handlerProvider,
                          zztk executorProvider, zztk storeProvider, zztk loaderProvider,
                          zztk formProvider, zztk resultProvider, zztk requestProvider,
                          zztk responseProvider) {
        return new zzx(applicationProvider, consentInfoProvider, handlerProvider, executorProvider, storeProvider,
                loaderProvider, formProvider, resultProvider, requestProvider, responseProvider);
    }
}
