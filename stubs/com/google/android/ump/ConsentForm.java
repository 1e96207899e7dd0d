// Stand-in for the User Messaging Platform's ConsentForm (not served by any registry): its dismiss callback.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
