/*
 * Wraps two Google Mobile Ads calls: one applies a test device list to later ad requests, and the
 * other sizes an anchored adaptive banner for the current orientation from a given width.
 */
package app.ads.audio;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Collections;

public abstract class AdsHelper {

    /**
     * The configuration covers only requests made after it is set, so this must run before any ads
     * load.
     */
    public static void setTestDevices() {
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        builder.setTestDeviceIds(Collections.singletonList("YOUR_TEST_DEVICE_ID"));

        MobileAds.setRequestConfiguration(builder.build());
    }

    public static AdSize getAdaptiveBannerSize(Context context, int adWidth) {
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }
}
