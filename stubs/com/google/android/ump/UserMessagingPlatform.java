// Stand-in for the User Messaging Platform (not served by any registry): no consent server and no
// form. The consent status is kept in the app's default preferences; an update finds nothing to
// ask (NOT_REQUIRED), and the forms are dismissed at once without changing it.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * One Info, made on first call from the application context, serves every caller. Callbacks are
 * posted to the main looper, so they run after the calling method returns. Privacy options read
 * UNKNOWN until an update has run and NOT_REQUIRED after it, and the failure listener is never
 * called.
 */
public final class UserMessagingPlatform {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Info info;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) {
            info = new Info(context.getApplicationContext().getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE));
        }
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        handler.post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        handler.post(() -> listener.onConsentFormDismissed(null));
    }

    private static final class Info implements ConsentInformation {
        private final SharedPreferences prefs;
        private boolean updated;

        Info(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override
        public int getConsentStatus() {
            return prefs.getInt("ump_consent_status", ConsentStatus.UNKNOWN);
        }

        @Override
        public synchronized PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return updated ? PrivacyOptionsRequirementStatus.NOT_REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
            handler.post(() -> {
                synchronized (this) {
                    updated = true;
                }
                prefs.edit().putInt("ump_consent_status", ConsentStatus.NOT_REQUIRED).apply();
                success.onConsentInfoUpdateSuccess();
            });
        }
    }
}
