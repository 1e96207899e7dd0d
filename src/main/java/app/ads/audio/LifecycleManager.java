package app.ads.audio;

import billing.StoreBilling;

import com.cyvanor.valratix.MainActivity;

/**
 * The "remove ads" purchase: until it is bought, ads, consent and the other-games bar run and the
 * BUY item is offered; the purchase itself goes through the store's billing service.
 */
public class LifecycleManager implements StoreBilling.Listener {
    private static final String REMOVE_ADS = "remove_ads";
    private final MainActivity activity;
    private final StoreBilling billing;
    /**
     * False until the billing query answers, so ads are allowed at start.
     */
    private boolean purchased = false;

    public LifecycleManager(MainActivity activity) {
        this.activity = activity;
        billing = new StoreBilling(this);
        billing.queryPurchases(REMOVE_ADS);
    }

    @Override
    public void onPurchaseResult(String productId, boolean owned) {
        // Results for other products are ignored.
        if (REMOVE_ADS.equals(productId)) {
            // A result of not owned also clears an earlier purchase.
            purchased = owned;
        }
    }

    /** Remote config and consent start only while ads may be shown. */
    public boolean canInitialize() {
        return isAdsAllowed();
    }

    public boolean isAdsAllowed() {
        return !purchased;
    }

    /** Ads are running, so their privacy options apply. */
    public boolean isActive() {
        return !purchased;
    }

    public boolean showsOtherGames() {
        return !purchased;
    }

    public boolean canPurchase() {
        // Buying is offered only once billing is ready.
        return !purchased && billing.isReady();
    }

    public void startPurchase() {
        billing.launchPurchase(activity, REMOVE_ADS);
    }

    /** Purchases may have changed while the app was in the background. */
    public void resume() {
        billing.queryPurchases(REMOVE_ADS);
    }

    public void release() {
        billing.endConnection();
    }
}
