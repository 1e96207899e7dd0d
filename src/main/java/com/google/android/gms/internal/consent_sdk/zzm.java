/*
 * Factory that builds a new zzl on every zzb() call from the values of two zztk providers.
 */
package com.google.android.gms.internal.consent_sdk;

import android.app.Application;

public final class zzm implements zzth {
    private final zztk applicationProvider;
    private final zztk storageProvider;

    private zzm(zztk applicationProvider, zztk storageProvider) {
        this.applicationProvider = applicationProvider;
        this.storageProvider = storageProvider;
    }

    /**
     * Only creation path, since the constructor is private; both providers are stored as given.
     */
    public static zzm zza(zztk applicationProvider, zztk storageProvider) {
        return new zzm(applicationProvider, storageProvider);
    }

    @Override
    public final Object zzb() {
        // Each call asks the providers again; a provider value of another type fails these casts
        // with ClassCastException.
        Application application = (Application) this.applicationProvider.zzb();
        zzam storage = (zzam) this.storageProvider.zzb();
        return new zzl(application, storage);
    }
}
