/*
 * Runs a card game inside a single activity. onCreate builds the helper objects, which other code
 * reaches through the public fields, sets remote-config defaults, lays out the game frame and
 * posts the menu screen. Lifecycle callbacks forward to those helpers: pause and resume toggle the
 * paused flag, the banner and the sound, and both pause and destroy save the game. The three
 * showScreen methods all hand their screen to the navigator's postAction. Memory-trim levels map
 * to cache-trim flags, and analytics events are built from alternating key and value arguments.
 */
package com.cyvanor.valratix;

import androidx.lifecycle.ViewTreeLifecycleOwner;

import androidx.lifecycle.LifecycleDispatcher;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ads.audio.AssetLoader;
import app.ads.audio.ConsentManager;
import app.ads.audio.GameLoop;
import app.ads.audio.GameSurfaceView;
import app.ads.audio.LifecycleManager;
import app.ads.audio.Screen;
import app.ads.audio.ScreenNavigator;
import app.ads.audio.SoundManager;
import app.ads.audio.StoreManager;

import app.bitmap.CardImageLoader;
import app.bitmap.GameStats;
import app.bitmap.Round;
import app.bitmap.SaveManager;

import app.valratix.table.LobbyConnection;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.cyvanor.valratix.utils.CrashFilterHandler;
import com.cyvanor.valratix.utils.Dismissable;
import com.cyvanor.valratix.utils.EmulatorDetector;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity implements ComponentCallbacks2 {
    public boolean ready = false;
    /**
     * Set true in onPause and false in onResume, and read through isPaused.
     */
    public boolean paused = false;
    /**
     * Set true when a back press closes the activity and again in onDestroy.
     */
    public boolean finishing = false;
    public GameLoop layoutManager;
    public ScreenNavigator navigationManager;
    public GameSurfaceView screenController;
    public AssetLoader assetLoader;
    public GameStats ratedStats;
    public GameStats friendlyStats;
    public GameStats offlineStats;
    public LobbyConnection sessionManager;
    public FirebaseAnalytics analytics;
    public CardImageLoader cacheManager;
    public SoundManager feedbackManager;
    public SaveManager gameManager;
    public LifecycleManager lifecycleManager;
    public Round gameController;
    /**
     * Starts as the same Round object as gameController. onResume only touches gameController.
     */
    public Round mainGameController;
    public StoreManager storeManager;
    public ConsentManager consentManager;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Holds the earliest time of the next allowed fetch, not the time of the last one. It starts
     * at zero, so the first getRemoteConfig call always fetches.
     */
    private long lastFetchTime;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The navigator receives every activity result after the framework has handled it.
        navigationManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The click sound plays on every back press, even one a fragment consumes.
        feedbackManager.playEffect(R.raw.button2);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.screenContainer);
        if (current != null) {
            // A visible Dismissable fragment in the screen container gets the first chance, and
            // close() returning true consumes the press.
            if (current.isVisible() && current instanceof Dismissable) {
                if (((Dismissable)current).close()) {
                    return;
                }
            }
        }
        // The activity saves and finishes only when the back stack is empty.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
        else {
            gameManager.save();
            finishing = true;
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        try {
            // Loads and initialises AsyncTask on the calling thread before anything else uses it.
            // Any failure is ignored.
            Class.forName("android.os.AsyncTask");
        }
        catch (Throwable ignore) {}

        // Replaces the default uncaught-exception handler only on API levels 31 to 33.
        if (Build.VERSION.SDK_INT>=31 && Build.VERSION.SDK_INT<=33)
            Thread.setDefaultUncaughtExceptionHandler(new CrashFilterHandler());

        // Passing null instead of the saved bundle means fragments from an earlier instance are
        // not restored, so every start shows the menu posted below.
        super.onCreate(null);
        // Must be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        layoutManager = new GameLoop(this);
        navigationManager = new ScreenNavigator(this);
        screenController = new GameSurfaceView(this);
        assetLoader = new AssetLoader(this);
        cacheManager = new CardImageLoader(this);
        feedbackManager = new SoundManager(this);
        lifecycleManager = new LifecycleManager(this);
        GameStats.createAll(this);
        mainGameController = gameController = new Round(this);
        sessionManager = new LobbyConnection(this);
        storeManager = new StoreManager(this);
        LifecycleDispatcher.init(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // These values apply until a fetched config is activated in getRemoteConfig.
        Map<String, Object> configDefaults = new HashMap<>();
        configDefaults.put("adTimeout", 0);
        configDefaults.put("adBannerIDs","ca-app-pub-0000000000000000/0000000000");
        configDefaults.put("adInterstitialIDs","ca-app-pub-0000000000000000/1111111111");
        configDefaults.put("adBannerAccelerated",true);
        configDefaults.put("adBannerReuse",true);
        configDefaults.put("gamesToAskRating",3);
        configDefaults.put("serverSSL",true);
        configDefaults.put("serverURL","cardgame-server.example");
        configDefaults.put("ageCheckerIgnoreErrors",true);
        remoteConfig.setDefaultsAsync(configDefaults);
        consentManager = new ConsentManager(this);
        analytics = FirebaseAnalytics.getInstance(this);
        gameManager = new SaveManager(this);
        navigationManager.enableEdgeToEdge();
        setContentView(R.layout.activity_main);
        // Lets views under the game frame find this activity as their lifecycle owner through the
        // view tree.
        ViewTreeLifecycleOwner.set(findViewById(R.id.game_frame), this);
        // The navigator is told of every layout pass. onDestroy removes the listener again.
        findViewById(R.id.game_frame).getViewTreeObserver().addOnGlobalLayoutListener(navigationManager);
        showScreen(Screen.MENU);
        // The remote-config fetch and the consent request run only when the lifecycle manager
        // allows initialisation. The menu is already posted either way.
        if (lifecycleManager.canInitialize()) {
            getRemoteConfig();
            consentManager.requestConsentInfo();
        }
        EmulatorDetector.runChecks(this);
        androidx.emoji2.text.EmojiCompat.init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        View v = findViewById(R.id.game_frame);
        // findViewById returns null if the content view was never set, so the listener is only
        // removed when the frame exists.
        if (v != null)
            findViewById(R.id.game_frame).getViewTreeObserver().removeOnGlobalLayoutListener(navigationManager);
        sessionManager.closeConnection();
        navigationManager.release();
        lifecycleManager.release();
        feedbackManager.release();
        // Saves again, and pause has also saved, so exit writes the state at least once more.
        gameManager.save();
        finishing = true;
        screenController = null;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isMultiWindow) {
        super.onMultiWindowModeChanged(isMultiWindow);
        // Reapplies the fullscreen flag because entering or leaving multi-window changes the
        // window's layout.
        navigationManager.applyFullscreenFlag();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        navigationManager.pauseBanner();
        feedbackManager.suspend();
        // Saves on every pause, since the process may be killed while in the background.
        gameManager.save();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int len = permissions.length;
        for (int i=0; i<len; ++i) {
            // A RECORD_AUDIO denial for which no rationale can be shown means the system will not
            // ask again. The need-permission screen is shown once, and the return stops the scan.
            if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) && grantResults[i] == PackageManager.PERMISSION_DENIED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                showScreen(Screen.SHOW_NEED_PERMISSION);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        navigationManager.resumeBanner();
        feedbackManager.resume();
        lifecycleManager.resume();
        // Clears canRetry on whichever Round is current each time the activity returns to the
        // foreground.
        if (gameController != null)
            gameController.canRetry = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Maps each level to cache-trim flags. RUNNING_MODERATE gives (true,false,false),
        // RUNNING_LOW and RUNNING_CRITICAL give (true,true,false), MODERATE gives
        // (true,false,true) and COMPLETE gives (true,true,true). Any other level, such as
        // UI_HIDDEN, trims nothing.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                cacheManager.trimCache(true, false, false);
                break;

            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                cacheManager.trimCache(true, true, false);
                break;

            case TRIM_MEMORY_MODERATE:
                cacheManager.trimCache(true, false, true);
                break;

            case TRIM_MEMORY_COMPLETE:
                cacheManager.trimCache(true, true, true);
                break;
        }
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        // Fetches at most once every 14,400,000 ms, which is four hours. For example, a first call
        // fetches and sets the deadline to now plus four hours, and a call one hour later skips
        // the fetch.
        if (System.currentTimeMillis() > lastFetchTime) {
            remoteConfig.fetch();
            lastFetchTime = System.currentTimeMillis() + 14400000;
        }
        // Runs on every call. Because fetch works asynchronously, this usually activates values
        // from an earlier completed fetch rather than the one just started.
        remoteConfig.activate();
        return remoteConfig;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Parameters must alternate key and value, so callers must pass an even count. For example,
     * ("win","score",5,"mode","rated") stores int score=5 and string mode="rated". A pair with a
     * non-String key or a value that is not a String, Integer or Double is skipped, and no
     * parameters gives a null bundle.
     */
    public void logEvent(String name, Object ...parameters) {
        int len = parameters.length;
        Bundle bundle;
        if (len > 0) {
            bundle = new Bundle();
            for (int i = 0; i<len; i+=2) {
                if (parameters[i] instanceof String)
                    if (parameters[i+1] instanceof String || parameters[i+1] instanceof Integer || parameters[i+1] instanceof Double) {
                        if (parameters[i+1] instanceof String)
                            bundle.putString((String)parameters[i], (String)parameters[i+1]);
                        else if (parameters[i+1] instanceof Integer)
                            bundle.putInt((String)parameters[i], (Integer)parameters[i+1]);
                        else if (parameters[i+1] instanceof Double)
                            bundle.putDouble((String)parameters[i], (Double)parameters[i+1]);
                    }
            }
        } else
            bundle = null;
        analytics.logEvent(name, bundle);
    }

    public void showScreen(Screen screen) {
        // Plain screen requests use code 0.
        navigationManager.postAction(screen, 0);
    }

    public void showScreenWithCode(Screen screen, int code) {
        navigationManager.postAction(screen, code);
    }

    public void showScreenWithMessage(Screen screen, String message) {
        navigationManager.postAction(screen, message);
    }

    public void vibrate() {
        // Vibration depends on the vibrate setting.
        if (SaveManager.vibrate) {
            // Vibrates for 150 ms. On API 26 and above it uses the overload that also takes audio
            // attributes.
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                if (Build.VERSION.SDK_INT >= 26)
                    v.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE), new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());
                else
                    v.vibrate(150);
            }
        }
    }
}
