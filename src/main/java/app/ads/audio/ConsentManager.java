/*
 * Gates ad loading on Google UMP consent. A banner or interstitial calls requestBanner or
 * requestInterstitial, which return true at once when ads may already be requested; otherwise they
 * park the ad and start a consent info update. One ConsentListener receives the update result and
 * any form dismissal, applies the analytics choice and then gives the parked ads their load call.
 * Forms are shown at most once per minute after lastRequestTime unless forceRequest is set, and a
 * delayed retry on the main looper covers that wait.
 */
package app.ads.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.cyvanor.valratix.MainActivity;

import app.bitmap.SaveManager;

public class ConsentManager {
    private final int retryIntervalMs = 60000;
    public MainActivity activity;
    public ConsentInformation consentInfo;
    private BannerAdView pendingBanner;
    private InterstitialAdManager pendingInterstitial;
    private ConsentListener listener;
    private boolean forceRequest = false;
    private long lastRequestTime;
    /**
     * adPending lets the success callback show a form for a waiting banner; dismissed makes both
     * request methods grant ads after a form error; loading stops a second banner request from
     * starting another form; initialized makes initAds run once.
     */
    private boolean adPending = false, dismissed = false, loading = false, initialized = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper; clearing loading when the form cannot be shown lets a later
     * requestBanner start over.
     */
    private final Runnable retryRunnable = new Runnable() {
        public void run() {
            if (!activity.paused && pendingBanner.isShown()) {
                showConsentForm();
            } else {
                loading = false;
            }
        }
    };

    public ConsentManager(MainActivity activity) {
        this.activity = activity;
    }

    private void initAds() {
        if (initialized) return;
        initialized = true;
        MobileAds.initialize(activity.getApplicationContext());
        AdsHelper.setTestDevices();
        MobileAds.setAppVolume(SoundManager.toVolume(SaveManager.effectsVolume));
    }

    /**
     * initAds runs on the calling thread when an ad is waiting, so the SDK is set up before that
     * ad loads, and on a new thread otherwise. Each parked ad is cleared before its load call so a
     * later callback cannot release it a second time.
     */
    private void releasePendingAds() {
        if (this.consentInfo.canRequestAds()) {
            if (this.pendingBanner != null || this.pendingInterstitial != null) {
                initAds();
            } else {
                new Thread(this::initAds).start();
            }
        }
        loading = false;
        if (this.pendingBanner != null) {
            BannerAdView banner = this.pendingBanner;
            this.pendingBanner = null;
            banner.loadConfiguredAds();
        }
        if (this.pendingInterstitial != null) {
            InterstitialAdManager ad = this.pendingInterstitial;
            this.pendingInterstitial = null;
            ad.loadAds();
        }
    }

    /**
     * Calls requestAgeCheck and leaves analytics as they are when consent is not required, or when
     * it was obtained and the stored string has at least 10 characters with '1' at positions 7, 8
     * and 9: "00000001110" passes, "0000000110" fails. Any other case turns analytics collection
     * off.
     */
    private void applyAnalyticsConsent() {
        if (consentInfo != null && consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
            // Checks the stored publisher consent bits starting at index 7
            String purposeConsents = activity.getSharedPreferences(activity.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("IABTCF_PublisherConsent", null);
            if (purposeConsents != null && purposeConsents.length() >= 10 && purposeConsents.substring(7).startsWith("111")) {
                activity.storeManager.requestAgeCheck();
                return;
            }
        } else if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            activity.storeManager.requestAgeCheck();
            return;
        }
        activity.analytics.setAnalyticsCollectionEnabled(false);
    }

    /**
     * Waits whatever remains of the minute since lastRequestTime: requested at 0 and called at
     * 20000 gives a 40000 ms delay. A clock that moved backwards clamps elapsed to 0, giving the
     * full 60000 ms. Removing the old callback first keeps one retry pending.
     */
    private void scheduleRetry() {
        mainHandler.removeCallbacks(retryRunnable);
        long elapsed = Math.max(0L, System.currentTimeMillis() - lastRequestTime);
        long delay = Math.max(0L, retryIntervalMs - elapsed);
        mainHandler.postDelayed(retryRunnable, delay);
    }

    private void cancelRetry() {
        mainHandler.removeCallbacks(retryRunnable);
    }

    /**
     * Does nothing inside the one-minute window unless forceRequest is set. With status REQUIRED
     * the consent form is loaded and shown; in any other status the privacy options form is shown,
     * and both report back through onConsentFormDismissed.
     */
    public void showConsentForm() {
        if (forceRequest || lastRequestTime + retryIntervalMs <= System.currentTimeMillis()) {
            if (this.consentInfo != null && this.consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener);
            } else {
                UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
            }
        }
    }

    /**
     * Returns true when ads may load now. Otherwise the newest banner replaces any parked one, and
     * only the first call while loading starts the flow. With no consent info yet,
     * requestConsentInfo stamps lastRequestTime to now, so unless forceRequest is set the form
     * waits for a retry about 60000 ms later, which the update callbacks cancel.
     */
    public boolean requestBanner(BannerAdView ad) {
        if (dismissed || (this.consentInfo != null && this.consentInfo.canRequestAds())) {
            return true;
        }
        this.pendingBanner = ad;
        if (loading) return false;
        loading = true;
        adPending = true;
        if (this.consentInfo == null) requestConsentInfo();
        if (forceRequest || lastRequestTime + retryIntervalMs <= System.currentTimeMillis()) {
            showConsentForm();
        } else {
            scheduleRetry();
        }
        return false;
    }

    /**
     * Never shows a form itself; when it starts the first info request it clears adPending, so the
     * success callback releases ads instead of showing a form.
     */
    public boolean requestInterstitial(InterstitialAdManager ad) {
        if (dismissed || (this.consentInfo != null && this.consentInfo.canRequestAds())) {
            return true;
        }
        this.pendingInterstitial = ad;
        if (this.consentInfo == null) {
            adPending = false;
            requestConsentInfo();
        }
        return false;
    }

    /**
     * Each call replaces the listener and restamps lastRequestTime, restarting the one-minute
     * window. When stored consent already allows ads, SDK setup starts on a background thread
     * without waiting for the update.
     */
    public void requestConsentInfo() {
        this.lastRequestTime = System.currentTimeMillis();
        this.listener = new ConsentListener();
        this.consentInfo = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        this.consentInfo.requestConsentInfoUpdate(activity, params, this.listener, this.listener);
        if (this.consentInfo.canRequestAds()) {
            new Thread(this::initAds).start();
        }
    }

    public boolean isPrivacyOptionsRequired() {
        return activity.lifecycleManager.isActive()
                && (this.consentInfo != null
                && this.consentInfo.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
    }

    private class ConsentListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener, ConsentInformation.OnConsentInfoUpdateFailureListener, ConsentForm.OnConsentFormDismissedListener {

        public void onConsentFormDismissed(FormError formError) {
            if (formError != null) dismissed = true;
            applyAnalyticsConsent();
            releasePendingAds();
        }

        /**
         * After a failed update forms are no longer rate limited, and parked ads are released
         * according to the consent already stored.
         */
        public void onConsentInfoUpdateFailure(FormError formError) {
            cancelRetry();
            forceRequest = true;
            dismissed = false;
            loading = false;
            applyAnalyticsConsent();
            releasePendingAds();
        }

        public void onConsentInfoUpdateSuccess() {
            cancelRetry();
            forceRequest = true;
            dismissed = false;
            loading = false;
            // With a form needed and a banner waiting, the form is shown instead of
            // releasing ads; if the banner is not visible, nothing is released yet.
            if (adPending && consentInfo.isConsentFormAvailable() && consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                if (pendingBanner.isShown()) {
                    loading = true;
                    showConsentForm();
                }
                return;
            }
            applyAnalyticsConsent();
            releasePendingAds();
        }
    }
}
