/*
 * Asks the store app's age-signal content provider for the user's age range and status, but only
 * when that app advertises provider version 1.0 or higher and a secure setting reports the TX
 * location state. The answer drives two effects: whether analytics collection is on, and whether
 * the online screen opens or a dialog explains why it cannot. Two request flags record which
 * effects callers want. runAgeCheck consumes both flags and clears them, and a verifying flag
 * makes a call that overlaps a run return early. With no usable signal, both requests fall back to
 * permissive outcomes.
 */
package app.ads.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

public class StoreManager {

    private final MainActivity activity;
    /**
     * Set by requestAgeCheck; tells the next run to decide analytics collection, and is cleared by
     * that run.
     */
    private boolean ageCheckRequested = false;
    /**
     * Set by requestOnlineAgeCheck; tells the next run to decide whether the online screen may
     * open.
     */
    private boolean onlineCheckPending = false;
    /**
     * While true, runAgeCheck returns at once and leaves both request flags set for a later run.
     */
    private boolean verifying = false;

    public StoreManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * A missing package, a failed lookup or a missing key leaves the version at 0. That fails the
     * 1.0 threshold, so the provider counts as absent.
     */
    private boolean hasAccountabilityProvider(Context context) {
        ApplicationInfo appInfo = null;
        try {
            String packageName = "com.sec.android.app.samsungapps";
            PackageManager manager = context.getPackageManager();
            appInfo = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
        }

        float appVersion = 0;
        if(appInfo != null && appInfo.metaData != null) {
            appVersion = appInfo.metaData.getFloat("com.sec.android.app.samsungapps" +
                    ".AccountabilityActProvider.version", 0);
        }
        return appVersion >= 1.0f;
    }

    /**
     * True only when the setting holds exactly "TX"; a null value or an exception during the read
     * gives false.
     */
    private boolean isTexasLocation(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try {
            String extraLocationState = Settings.Secure.getString(resolver, "gs_location_state");
            return "TX".equals(extraLocationState);
        } catch (Exception e) {
            return false;
        }
    }

    public void requestOnlineAgeCheck() {
        onlineCheckPending = true;
        runAgeCheck();
    }

    public void requestAgeCheck() {
        ageCheckRequested = true;
        runAgeCheck();
    }

    /**
     * Both request methods set their flag before calling this, so a single run can serve both
     * requests at once.
     */
    public void runAgeCheck() {
        if (verifying) {
            return;
        }
        verifying = true;

        Bundle result = null;

        // Unless both conditions hold, result stays null and the permissive fallback below
        // applies.
        if (hasAccountabilityProvider(activity) && isTexasLocation(activity)) {
            ContentResolver resolver = activity.getContentResolver();
            try {
                Uri uri = Uri.parse(
                        "content://com.sec.android.app.samsungapps.provider.ASAA/settings");
                result = resolver.call(uri, "getAgeSignalResult", null, null);
            } catch (Exception e) {
                // fail silently
            }
            // Without this reset, the return after a zero result code would leave the guard set
            // and block every later run.
            verifying = false;
        }

        if (result != null) {
            // A missing result_code defaults to 1, so only an explicit 0 counts as a valid signal.
            int result_code = result.getInt("result_code", 1);
            if (result_code == 0) {
                Integer ageUpper = null;
                try {
                    // A missing or non-numeric ageUpper leaves null, which the checks below treat
                    // as old enough.
                    ageUpper = Integer.valueOf(result.getString("ageUpper", ""));
                } catch (Exception e) {}

                if (ageCheckRequested) {
                    ageCheckRequested = false;
                    // Collection stays on unless a known upper bound is 13 or less: ageUpper 13
                    // turns it off, while 14 or null turns it on.
                    activity.analytics.setAnalyticsCollectionEnabled(ageUpper == null || ageUpper > 13);
                }

                if (onlineCheckPending) {
                    onlineCheckPending = false;
                    if (ageUpper != null && ageUpper <= 13) {
                        activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT,
                                activity.getString(R.string.age_too_young));
                    } else {
                        // A status outside the four listed, including an empty one, shows nothing
                        // and still clears the pending request.
                        String userStatus = result.getString("userStatus", "");
                        if (userStatus.equals("VERIFIED")
                                || userStatus.equals("SUPERVISED")) {
                            activity.showScreen(Screen.ONLINE);
                        } else if (userStatus.equals("SUPERVISED_APPROVAL_DENIED")
                                || userStatus.equals("SUPERVISED_APPROVAL_PENDING")) {
                            activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT,
                                    activity.getString(R.string.age_supervised));
                        } else if (userStatus.equals("UNKNOWN")) {
                            activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT,
                                    activity.getString(R.string.age_unknown));
                        }
                    }
                }
                // Returning here skips the fallback, so a valid signal never opens the online
                // screen by default.
                return;
            } else if (onlineCheckPending) {
                String message = result.getString("result_message", "");
                // Only this exact message, ignoring case, keeps the fallback below from going
                // online. Any other non-zero code falls through and is allowed.
                if (message.equalsIgnoreCase("The device is not registered SA")) {
                    activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT,
                            activity.getString(R.string.age_unknown));
                    onlineCheckPending = false;
                }
            }
        }

        // no usable age signal: allow and continue
        if (ageCheckRequested) {
            activity.analytics.setAnalyticsCollectionEnabled(true);
        }

        if (onlineCheckPending) {
            activity.showScreen(Screen.ONLINE);
        }

        // Both requests are consumed on this path too, so each request call leads to at most one
        // decision.
        ageCheckRequested = false;
        onlineCheckPending = false;
        verifying = false;
    }
}
