// Stand-in for play-services-instantapps' InstantApps (not served by any registry): the cookie goes
// through the platform PackageManager.
package com.google.android.gms.instantapps;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Wraps the context's PackageManager and passes both cookie calls straight to it.
 */
public final class InstantApps {
    private InstantApps() {
    }

    public static PackageManagerCompat getPackageManagerCompat(Context context) {
        return new PackageManagerCompat(context.getPackageManager());
    }

    public static final class PackageManagerCompat {
        private final PackageManager packageManager;

        PackageManagerCompat(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        public byte[] getInstantAppCookie() {
            return packageManager.getInstantAppCookie();
        }

        public void setInstantAppCookie(byte[] cookie) {
            packageManager.updateInstantAppCookie(cookie);
        }
    }
}
