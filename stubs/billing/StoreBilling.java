// Stand-in for the app store's in-app billing service: no store is contacted, and every purchase
// answers unpaid. Only a test's own call to setOwnedForTest may record a product as owned.
package billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class StoreBilling {
    public interface Listener {
        void onPurchaseResult(String productId, boolean owned);
    }

    private static final Set<String> owned = new HashSet<>();
    private final Listener listener;
    private boolean connected = true;

    public StoreBilling(Listener listener) {
        this.listener = listener;
    }

    public static synchronized void setOwnedForTest(String productId, boolean isOwned) {
        if (isOwned) {
            owned.add(productId);
        } else {
            owned.remove(productId);
        }
    }

    private static synchronized boolean isOwned(String productId) {
        return owned.contains(productId);
    }

    public boolean isReady() {
        return connected;
    }

    /** Reports whether the product is owned. */
    public void queryPurchases(String productId) {
        if (connected) {
            listener.onPurchaseResult(productId, isOwned(productId));
        }
    }

    /** There is no store to pay in, so the flow ends at once with the product still not bought. */
    public void launchPurchase(Activity activity, String productId) {
        queryPurchases(productId);
    }

    public void endConnection() {
        connected = false;
    }
}
