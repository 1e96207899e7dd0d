package com.google.android.gms.internal.consent_sdk;

import android.app.Application;

public final class zzm implements zzth {
    private final zztk a;
    private final zztk b;

    private zzm(zztk applicationProvider, zztk storageProvider) {
        this.a = applicationProvider;
        this.b = storageProvider;
    }

    public static zzm zza(zztk applicationProvider, zztk storageProvider) {
        return new zzm(applicationProvider, storageProvider);
    }

    @Override
    public final Object zzb() {
        Application application = (Application) this.a.zzb();
        zzam storage = (zzam) this.b.zzb();
        return new zzl(application, storage);
    }
}
