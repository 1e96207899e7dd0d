/*
 * Shows a banner ad inside a frame layout, working through a comma-separated list of ad unit ids
 * from remote config and refreshing on a timer. loadConfiguredAds reads the config and calls
 * loadAd, which prepares pendingAd while shownAd stays on screen. The shared listener then swaps
 * the pending view in on success, or moves to the next id on failure. The timer state lives in
 * remainingDelay and refreshStart: detaching keeps the unspent delay, and attaching, becoming
 * visible or resuming restarts the countdown. Window insets plus an optional horizontal offset
 * become the view's own layout margins.
 */
package app.ads.audio;

import androidx.core.graphics.Insets;

import androidx.core.view.WindowInsetsCompat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import app.bitmap.SaveManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.cyvanor.valratix.MainActivity;

public class BannerAdView extends FrameLayout {
   /**
    * Every AdView this banner creates shares this listener, so each callback acts on whatever
    * pendingAd and index hold at that moment.
    */
   private class AdLoadListener extends AdListener {
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
         // A failure on the only id or the last id ends the failover chain. With refresh on, a
         // retry of the whole chain is scheduled instead.
         if (adIds.length <= 1 || index >= adIds.length - 1) {
            if (refreshSeconds > 0) {
               loadCount++;
               remainingDelay = 30000; // 30 seconds
               scheduleRefresh();
            }
         } else if (!activity.paused && isShown()) {
            loadAd(index + 1);
         }
      }

      @Override
      public void onAdLoaded() {
         // Stops any pending refresh so a late timer cannot start another load over the ad that
         // just arrived.
         cancelRefresh();
         super.onAdLoaded();

         loadCount++;

         // Locks the banner as loadAd and swapPendingAd do, so the swap cannot interleave with a
         // new load.
         synchronized (BannerAdView.this) {
            if (pendingAd != null) {
               try {
                  swapPendingAd();
                  // An exception from the swap or layout is swallowed, so the refresh below is
                  // still scheduled.
                  shownAd.requestLayout();
               } catch (Exception ignored) {}

               if (refreshSeconds > 0) {
                  // The adTimeout config value is in seconds, so a value of 60 gives a 60000 ms
                  // refresh.
                  remainingDelay = refreshSeconds * 1000;
                  scheduleRefresh();
               }
            }
         }
      }
   }

   private final MainActivity activity;
   private AdSize adSize;
   private long refreshSeconds;
   private String[] adIds;
   private int index;
   private boolean reuse;
   private boolean accelerated;
   /**
    * The view attached as this layout's child; it can be the same object as pendingAd when a view
    * is reused.
    */
   private AdView shownAd;
   /**
    * The view being loaded; it replaces shownAd after its load succeeds, unless loadAd swaps it in
    * at once.
    */
   private AdView pendingAd;
   /**
    * Acceleration mode of shownAd, compared by loadAd before it reuses that view.
    */
   private boolean lastAccelerated;
   private int loadCount;
   private int xOffset = 0;

   private final boolean ratingEnabled;

   /**
    * Milliseconds still to wait before the next refresh; cancelRefresh shrinks it by the time
    * already spent.
    */
   private long remainingDelay;
   /**
    * Uptime when the refresh was last posted; 0 means no countdown is running.
    */
   private long refreshStart;

   private final Handler handler;
   private final Runnable refreshTask;
   private final AdLoadListener adListener;

   public BannerAdView(Context context) {
      super(context);
      loadCount = 0;
      accelerated = true;
      lastAccelerated = true;
      reuse = true;
      ratingEnabled = false;
      handler = new Handler(Looper.getMainLooper());
      refreshTask = new Runnable() {
         @Override
         public void run() {
            // A refreshStart of 0 means the refresh was cancelled after posting, so the task must
            // not load anything.
            if (refreshStart == 0 || activity.paused || !isShown()) {
               return;
            }

            synchronized (BannerAdView.this) {
               // Skips the refresh while an earlier request is still loading, so a second request
               // does not start over one in flight.
               if (pendingAd == null || !pendingAd.isLoading()) {
                  loadConfiguredAds();
               }
            }
         }
      };

      activity = (MainActivity)context;
      adListener = new AdLoadListener();
   }

   private synchronized void loadAd(int adIndex) {
      index = adIndex;

      String adId = adIds[adIndex];

      // A view is bound to one unit id, so a pending view for another id is dropped. The shown
      // view is not destroyed because it is still on screen.
      if (pendingAd != null && !pendingAd.getAdUnitId().equals(adId)) {
         if (pendingAd != shownAd) {
            pendingAd.destroy();
         }

         pendingAd = null;
      }

      if (pendingAd == null) {
         // Reuses the on-screen view only when config allows it, for the same unit and the same
         // acceleration mode; a new view gets the application context.
         if (reuse && shownAd != null && shownAd.getAdUnitId().equals(adId) && lastAccelerated == accelerated) {
            pendingAd = shownAd;
         } else {
            pendingAd = new AdView(activity.getApplicationContext());
            pendingAd.setAdUnitId(adId);
            pendingAd.setAdSize(adSize);
         }
      }

      AdRequest request = new AdRequest.Builder().build();

      // Reuse requires a matching mode, so a reused view already has the right layer type.
      if (!accelerated) {
         pendingAd.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }

      pendingAd.setAdListener(adListener);
      pendingAd.loadAd(request);

      // With nothing shown, or with a single id, the loading view is attached at once instead of
      // after onAdLoaded; on a first load the empty view fills when the ad arrives.
      if (shownAd == null || adIds.length == 1) {
         swapPendingAd();
      }
   }

   private synchronized void swapPendingAd() {
      // Set before the early return so that a reused view also counts as having the current mode.
      lastAccelerated = accelerated;

      if (shownAd == pendingAd) {
         return;
      }

      if (shownAd != null) {
         // All children are removed and the old view destroyed before the new one is added at
         // index 0.
         removeAllViews();
         shownAd.destroy();
      }

      shownAd = pendingAd;
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
      addView(shownAd, 0, layoutParams);
   }

   private void scheduleRefresh() {
      // Restarts the countdown from now with remainingDelay and replaces any earlier post, so one
      // refresh is pending.
      refreshStart = SystemClock.uptimeMillis();
      handler.removeCallbacks(refreshTask);
      handler.postDelayed(refreshTask, Math.max(0, remainingDelay));
   }

   private void cancelRefresh() {
      handler.removeCallbacks(refreshTask);

      if (refreshStart > 0) {
         // Example: a 60000 ms refresh cancelled 20000 ms after posting leaves 40000 ms, which the
         // next scheduleRefresh waits.
         remainingDelay -= Math.max(0, SystemClock.uptimeMillis() - refreshStart);
      }

      refreshStart = 0;
   }

   public AdSize getAdSize() {
      return adSize;
   }

   public void applyInsetMargins(FrameLayout.LayoutParams layoutParams) {
      if (layoutParams == null) {
         return;
      }

      WindowInsets windowInsets = getRootWindowInsets();

      // A view that is not yet attached has no insets, so the activity's screen controller
      // supplies them.
      if (windowInsets == null) {
         windowInsets = activity.screenController.getRootWindowInsets();
      }

      // Covers system bars and the display cutout together. Example: left gravity, a 24 px left
      // inset and an xOffset of 10 give a left margin of 34.
      Insets insets = windowInsets == null ? null : WindowInsetsCompat.toWindowInsetsCompat(windowInsets, this).getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      // The x offset is added only on the side the view is gravitated to, even when there are no
      // insets.
      layoutParams.leftMargin = (insets == null ? 0 : insets.left) + ((layoutParams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? xOffset : 0);
      layoutParams.rightMargin = (insets == null ? 0 : insets.right) + ((layoutParams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? xOffset : 0);
      layoutParams.topMargin = insets == null ? 0 : insets.top;
      layoutParams.bottomMargin = insets == null ? 0 : insets.bottom;
   }

   @Override
   public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
      applyInsetMargins(layoutParams);
      // Consuming the system window insets keeps children from applying them again on top of these
      // margins.
      return windowInsets.consumeSystemWindowInsets();
   }

   @Override
   public synchronized void onAttachedToWindow() {
      super.onAttachedToWindow();

      // Resumes the countdown that cancelRefresh left when the banner returns to a window.
      if (shownAd != null && refreshSeconds > 0) {
         scheduleRefresh();
      }

      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
      applyInsetMargins(layoutParams);
   }

   @Override
   public void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      cancelRefresh();
   }

   @Override
   public synchronized void onVisibilityChanged(View changedView, int visibility) {
      // Hiding does not cancel the timer here, but refreshTask does nothing while the banner is
      // not shown.
      if (visibility == View.VISIBLE && shownAd != null && refreshSeconds > 0) {
         scheduleRefresh();
      }
   }

   public synchronized void destroyAds() {
      cancelRefresh();

      if (shownAd != null) {
         shownAd.destroy();
         // Clears pendingAd when it is the same object, so the block below does not destroy it a
         // second time.
         if (shownAd == pendingAd) {
            pendingAd = null;
         }
         shownAd = null;
      }

      if (pendingAd != null) {
         pendingAd.destroy();
         pendingAd = null;
      }

      removeAllViews();
   }

   public boolean isAdHidden() {
      // Having no ad view, or one 2 px tall or less, counts as hidden.
      return shownAd == null || shownAd.getHeight() <= 2;
   }

   public void loadConfiguredAds() {
      if (ratingEnabled) {
         MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder().setMaxAdContentRating(loadCount >= 20 || SaveManager.roundCount < 0 ? "MA" : "T").build());
      }

      // Config is read on every call, so a changed id list, period or flag takes effect on the
      // next load; a refreshSeconds of 0 or less turns refresh off.
      refreshSeconds = activity.getRemoteConfig().getLong("adTimeout");
      adIds = activity.getRemoteConfig().getString("adBannerIDs").split(",");
      reuse = activity.getRemoteConfig().getBoolean("adBannerReuse");
      accelerated = activity.getRemoteConfig().getBoolean("adBannerAccelerated");

      // Loads only when the consent manager approves this banner, and first reports the app as
      // muted to the ads SDK.
      if (activity.consentManager.requestBanner(this)) {
         try {
            MobileAds.setAppMuted(true);
         } catch (Exception ignored) {}

         // Starts at the third id from the end and fails over toward the last. Five ids start at
         // index 2; two ids start at index 0.
         loadAd(Math.max(0, adIds.length - 3));
      }
   }

   public void setAdSize(AdSize adSize) {
      this.adSize = adSize;
   }

   public void setXOffset(int xOffset) {
      this.xOffset = xOffset;

      // Reapplies the margins at once so the new offset shows without waiting for an insets pass.
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
      applyInsetMargins(layoutParams);
   }

   public synchronized void pauseAds() {
      if (shownAd != null) {
         shownAd.pause();
      }
   }

   public synchronized void resumeAds() {
      if (shownAd != null) {
         shownAd.resume();
      }

      // Restarts the refresh countdown from remainingDelay.
      if (shownAd != null && refreshSeconds > 0) {
         scheduleRefresh();
      }
   }
}
