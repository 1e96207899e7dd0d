// Stand-in for Google Mobile Ads' AdRequest (not served by any registry): a request with no options.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
