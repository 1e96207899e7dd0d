/*
 * Loads and shows full-screen interstitial ads, acting as its own load callback. loadAds reads the
 * ad unit ids from remote config and, with consent, loads one. onAdLoaded caches it in ad, and
 * onAdFailedToLoad moves on to the next id. showAd shows the cached ad once and clears it, so
 * loadAds has to run again before the next show.
 */
package app.ads.audio;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.cyvanor.valratix.MainActivity;

public class InterstitialAdManager extends InterstitialAdLoadCallback {
   private MainActivity activity;

   /**
    * The loaded ad waiting to be shown; null when none is ready.
    */
   public InterstitialAd ad;

   private int index;
   private String[] adIds;

   private int showCount;

   private final boolean ratingEnabled;

   private boolean hasAd() {
      return ad != null;
   }

   private void loadAt(int adIndex) {
      index = adIndex;
      String adId = adIds[adIndex];

      if (activity == null) {
         return;
      }

      // This manager is the callback, so the result arrives at onAdLoaded or onAdFailedToLoad.
      InterstitialAd.load(activity, adId, new AdRequest.Builder().build(), this);
   }

   public InterstitialAdManager(Activity activity) {
      showCount = 0;
      ratingEnabled = false;
      this.activity = (MainActivity)activity;
   }

   public void detach() {
      activity = null;
   }

   public void loadAds() {
      if (ratingEnabled) {
         MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder().setMaxAdContentRating(showCount >= 3 ? "MA" : "T").build());
      }

      adIds = activity.getRemoteConfig().getString("adInterstitialIDs").split(",");

      // Starts a load only with consent and with no ad waiting, so a ready ad is not replaced.
      // Sound is unmuted for interstitials.
      if (activity.consentManager.requestInterstitial(this) && !hasAd()) {
         try {
            MobileAds.setAppMuted(false);
         } catch (Exception ignored) {}

         // Starts at the third id from the end, or at 0 when there are fewer than three.
         loadAt(Math.max(0, adIds.length - 3));
      }
   }

   @Override
   public void onAdLoaded(InterstitialAd ad) {
      this.ad = ad;
   }

   public void showAd() {
      showCount++;

      if (!hasAd()) {
         // With no ad ready, asks the consent manager without a callback and shows the consent
         // form if it declines.
         if (!activity.consentManager.requestInterstitial(null)) {
            activity.consentManager.showConsentForm();
         }

         return;
      }

      ad.show(activity);
      // The reference is dropped after showing, so loadAds must fetch another ad.
      ad = null;
   }

   @Override
   public void onAdFailedToLoad(LoadAdError loadAdError) {
      if (adIds.length <= 1) {
         return;
      }

      // Tries the next id until the last one fails; no retry follows.
      if (index < adIds.length - 1) {
         loadAt(index + 1);
      }
   }
}
