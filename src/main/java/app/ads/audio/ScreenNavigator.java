/*
 * Routes the app's navigation and UI actions through one switch in handleAction, keyed by the
 * Screen enum: showing and replacing screens, stacking fragments and dialogs, toasts, the
 * permission popup, the in-game popup, banner and interstitial ads, and the light or dark
 * system-bar icons. Callers go through postAction, which runs an action at once on the main thread
 * or posts it to ActionHandler on the main looper, with the enum ordinal as the message code.
 * Either way handleAction runs on the UI thread. Screens are placed in the screenContainer layout:
 * showScreen replaces what is there, while pushFragment stacks on top. Dialogs are tracked in
 * dialogStack so they can be dismissed together. release undoes the ad, file and message state
 * this object builds up.
 */
package app.ads.audio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.common.StatsFragment;
import com.cyvanor.valratix.common.StatsView;
import com.cyvanor.valratix.utils.AvatarPickerFragment;
import com.cyvanor.valratix.utils.BaseFragment;
import com.cyvanor.valratix.utils.ColorPickerFragment;
import com.cyvanor.valratix.utils.ContactDialog;
import com.cyvanor.valratix.utils.HelpDialog;
import com.cyvanor.valratix.utils.NewGameDialog;
import com.cyvanor.valratix.utils.RateDialog;
import com.cyvanor.valratix.utils.ThemeColorProvider;
import com.cyvanor.valratix.utils.TextUtils;
import com.cyvanor.valratix.utils.SafeContext;
import com.cyvanor.valratix.utils.MessageDialogFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.invitation.Invitation;

import app.bitmap.Constants;
import app.bitmap.Round;
import app.bitmap.MenuDialog;
import app.bitmap.SaveManager;
import app.bitmap.SettingsFragment;
import app.bitmap.TableFragment;
import app.bitmap.TermsFragment;

import app.valratix.table.PlayerRecord;

import app.ui.AfterGameDialog;
import app.ui.AvatarCropFragment;
import app.ui.AvatarFragment;
import app.ui.BuddyListFragment;
import app.ui.ChatDialog;
import app.ui.ChatFragment;
import app.ui.ConnectingFragment;
import app.ui.ContactFragment;
import app.ui.DurationDialog;
import app.ui.EntryDialog;
import app.ui.FindFriendsFragment;
import app.ui.GameSetupFragment;
import app.ui.InfoDialog;
import app.ui.InvitationDialog;
import app.ui.LanguagePickerFragment;
import app.ui.LeaderboardFragment;
import app.ui.LoginFragment;
import app.ui.LogoutDialog;
import app.ui.PlayerActionDialog;
import app.ui.PlayerListFragment;
import app.ui.PlayerPanelView;
import app.ui.PlayerSeatFragment;
import app.ui.PositionListener;
import app.ui.RatedRoomsFragment;
import app.ui.ResourceMessageDialog;
import app.ui.RoomDialog;
import app.ui.RoomFragment;
import app.ui.RoomListFragment;
import app.ui.RoomUpdateListener;
import app.ui.SitOutDialog;
import app.ui.StartRatedGameDialog;
import app.ui.StringMessageDialog;
import app.ui.TakeSeatDialog;
import app.ui.VolumeDialog;

/**
 * Registered as a global layout listener elsewhere, it turns each layout pass into a queued
 * UPDATE_POPUP so the game popup follows the table.
 */
public class ScreenNavigator implements ViewTreeObserver.OnGlobalLayoutListener {
    public MainActivity activity;

    private final boolean reserved;

    public Typeface typeface;
    /**
     * Sizes cached by applyTypeface the first time a trick counter is styled; 0 means not measured
     * yet. They are shared by every later trick counter.
     */
    private int fitTextSize = 0, smallTextWidth = 0, largeTextWidth = 0;

    /**
     * Last light-icon state applied to the window. updateSystemBars changes window flags only when
     * one of these flips. The navigation value starts true, matching the LIGHT_NAVIGATION_BAR flag
     * that enableEdgeToEdge sets.
     */
    private boolean lightStatusBar = false, lightNavigationBar = true;

    /**
     * Banner views keyed by their AdSize, so going back to a size reuses an already loaded view.
     * Created on first use, emptied and destroyed when it grows past five entries, and dropped in
     * release.
     */
    public HashMap adCache;
    /**
     * The banner currently placed in screenContainer, or null when none is shown.
     */
    public BannerAdView bannerAd;
    /**
     * Horizontal/vertical gravity of the placed banner; -1 means none, which makes the next
     * showBannerAd rebuild the view.
     */
    int adGravity = -1;

    /**
     * Coalesces ROOM_CHANGES posts for room id 0: set by the first such post and cleared by
     * notifyRoomChanges(0), so further posts in between are dropped. Volatile because postAction
     * may be called from other threads.
     */
    private volatile boolean roomChangesPending;
    /**
     * Incremented by handleAction on the UI thread and read through getStateId, possibly from
     * another thread, hence volatile.
     */
    private volatile int stateId;

    /**
     * Bound to the main looper so queued actions and the delayed hiding of the permission popup
     * run on the UI thread.
     */
    private final ActionHandler handler;
    private PopupWindow permissionPopup;
    private Toast toast;
    private InterstitialAdManager adManager;
    /**
     * Dialogs shown through showDialogInTransaction, oldest first. Every access locks on the list
     * itself.
     */
    private final ArrayList dialogStack;

    /**
     * Builds the interstitial manager and the shared typeface. If the font.ttf asset is missing or
     * can't be read, it falls back to the bold default typeface.
     */
    public ScreenNavigator(MainActivity activity) {
        reserved = false;
        this.activity = activity;
        adManager = new InterstitialAdManager(activity);

        try {
            typeface = Typeface.createFromAsset(activity.getAssets(), "font.ttf");
        } catch (Exception e) {
            typeface = Typeface.DEFAULT_BOLD;
        }

        handler = new ActionHandler(Looper.getMainLooper());
        dialogStack = new ArrayList();
    }

    /**
     * Opens this app's own store page through the same VIEW intent used for other games.
     */
    private void rateApp() {
        openStoreListing(activity.getPackageName());
    }

    /**
     * Dismisses and forgets every tracked dialog, oldest first.
     */
    private void dismissAllDialogs() {
        synchronized (dialogStack) {
            while (dialogStack.size() > 0) {
                try {
                    ((DialogFragment) dialogStack.get(0)).dismissAllowingStateLoss();
                } catch (Exception ignored) {
                }
                // The entry is removed even when the dismissal threw, so the loop always shrinks
                // the list and ends.
                dialogStack.remove(0);
            }
        }
    }

    /**
     * Removes the popup shown over the game table and tells the table to hide its player list.
     * Each part is skipped if its fragment is not present.
     */
    private void removePopup() {
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("POPUP");
        Fragment game = activity.getSupportFragmentManager().findFragmentByTag("GAME");
        if (popup != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(popup);
            transaction.commitAllowingStateLoss();
        }
        if (game != null) {
            ((TableFragment) game).hidePlayerList();
        }
    }

    /**
     * Reuses an open chat if there is one. A positive type opens it with no room name. Type 0
     * shows the current room, or the pending login's title when there is no room yet. Only without
     * a chat is a new one pushed, tagged CHAT so findFragment can find it.
     */
    private void openChat(int type) {
        ChatFragment fragment = (ChatFragment) findFragment("CHAT");
        if (fragment != null) {
            if (type > 0) fragment.showRoom(null, type);
            else
                fragment.showRoom(activity.sessionManager.currentRoom != null ? activity.sessionManager.currentRoom.getName() : activity.sessionManager.pendingLogin.title, 0);
            return;
        }
        fragment = new ChatFragment(type);
        pushFragmentWithTag(fragment, "CHAT");
    }

    /**
     * Each dialog gets the app dialog theme before it is tracked. It is committed with state loss
     * allowed, so it can be shown even after the activity saved its state.
     */
    private void showDialogInTransaction(DialogFragment dialog, FragmentTransaction transaction) {
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Dialog);
        synchronized (dialogStack) {
            for (int i = 0; i < dialogStack.size(); i++) {
                // Only visible dialogs stay tracked. The i-- keeps the index on the element that
                // shifted down: for [A hidden, B], A is removed at 0, i becomes 0 again, and B is
                // checked next.
                if (!((DialogFragment) dialogStack.get(i)).isVisible()) dialogStack.remove(i--);
            }
            // A dialog of the same class as the newest tracked one is dropped, so a repeated
            // trigger shows one dialog. A same-class dialog further down the list does not block
            // it.
            if (dialogStack.size() > 0 && dialogStack.get(dialogStack.size() - 1).getClass().equals(dialog.getClass())) {
                return;
            } else dialogStack.add(dialog);
        }
        try {
            // showDialog passes null and gets a fresh transaction. showMenu passes its own, so the
            // menu screen and the what's-new dialog commit together.
            if (transaction == null) transaction = activity.getSupportFragmentManager().beginTransaction();
            // Added with no container id and no tag, as DialogFragments are when shown in their
            // own window.
            transaction.add(dialog, null);
            transaction.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces whatever sits in screenContainer with the given screen. The touch-blocking overlay
     * is shown for BaseFragment screens and hidden for others. The bar colours are recomputed
     * afterwards.
     */
    private void showScreenWithTag(Fragment screen, String tag) {
        if (screen instanceof BaseFragment) {
            showOverlay();
        } else {
            hideOverlay();
        }
        // swap is true: drawing is paused and, unless a game table is involved, the drop_down
        // animation is used.
        FragmentTransaction transaction = createTransaction(activity.getSupportFragmentManager(), screen, true);
        attachFragmentWithTag(transaction, R.id.screenContainer, screen, tag);
        transaction.commitAllowingStateLoss();
        // Commits run later, so a newly built fragment has no view yet here. Only a screen whose
        // view already exists gets fitsSystemWindows at this point. ThemeColorProvider screens
        // that return false from shouldFitSystemWindows are left as they are.
        View view = screen.getView();
        if (view != null) {
            if (!(screen instanceof ThemeColorProvider) || ((ThemeColorProvider) screen).shouldFitSystemWindows())
                view.setFitsSystemWindows(true);
        }
        // Queued rather than run now, so the bar colours are computed after the transaction has
        // executed and the new screen is in the fragment list.
        postAction(Screen.UPDATE_SYSTEM_BARS, null);
    }

    /**
     * Replaces the container's contents with the main menu and drops any game popup in the same
     * transaction.
     */
    private void showMenu() {
        final FragmentManager fm = activity.getSupportFragmentManager();
        Fragment newFragment = new MainMenuScreen();
        FragmentTransaction transaction = createTransaction(fm, newFragment, true);
        Fragment prev = fm.findFragmentByTag("POPUP");
        if (prev != null) transaction.remove(prev);
        attachFragment(transaction, R.id.screenContainer, newFragment);
        // Commits at once when something is already in the container or there is no what's-new
        // text. On a cold start with news, the transaction is committed by showDialogInTransaction
        // together with the news dialog.
        if (fm.findFragmentById(R.id.screenContainer) != null || (getWhatsNewText() == null || getWhatsNewText().isEmpty())) {
            transaction.commitAllowingStateLoss();
        } else {
            showDialogInTransaction(new MessageDialogFragment(), transaction);
        }
        postAction(Screen.UPDATE_SYSTEM_BARS, null);
    }

    /**
     * Runs one action on the UI thread. It does nothing once the activity is finishing. Any
     * Throwable is swallowed, so a failing action leaves the app running but skips the rest of
     * that action's steps.
     */
    private void handleAction(Screen screen, Object data) {
        if (activity.finishing) return;
        // Moving the popup does not change the table under it.
        if (screen != Screen.UPDATE_POPUP) stateId++;
        // Integer data doubles as the option for cases that need a number. For example
        // postAction(SET_POPUP, 3) gives opt 3, while String, Boolean, list or null data gives 0.
        int opt = data != null && data instanceof Integer ? (Integer) data : 0;
        try {
            switch (screen) {
                case CONNECTING:
                    // Only one connecting screen is stacked, however many times CONNECTING is
                    // posted.
                    if (activity.getSupportFragmentManager().findFragmentByTag("CONNECTING") == null) {
                        pushFragmentWithTag(new ConnectingFragment(), "CONNECTING");
                    }
                    break;
                case REMOVE_CONNECTING:
                    removeFragmentByTag("CONNECTING");
                    break;
                case SHOW_TOAST:
                    // The data is either a string resource id, whose digits are localized, or a
                    // ready String.
                    if (data instanceof Integer) {
                        showToastResource((Integer) data);
                    } else {
                        showToast((String) data);
                    }
                    break;
                case SET_FLAG_KEEP_SCREEN_ON:
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case REMOVE_FLAG_KEEP_SCREEN_ON:
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case SHOW_NEED_PERMISSION:
                    showNeedPermission();
                    break;
                case HIDE_NEED_PERMISSION:
                    hidePermissionPopup();
                    break;
                case MENU:
                    showMenu();
                    break;
                case GAME:
                    // Dialogs are closed before the table replaces the current screen.
                    dismissAllDialogs();
                    showScreenWithTag(new TableFragment(), "GAME");
                    break;
                case STATS:
                    showScreen(new StatsFragment());
                    break;
                case CHECK_AGE:
                    activity.storeManager.requestOnlineAgeCheck();
                    break;
                case ONLINE:
                    // A non-guest login goes straight to the online menu. Otherwise an automatic
                    // login is tried, and the login screen is pushed only if tryAutoLogin returns
                    // false.
                    if (!activity.sessionManager.isLoggedInNonGuest()) {
                        if (!activity.sessionManager.tryAutoLogin())
                            pushFragmentWithTag(new LoginFragment(), "LOGIN SCREEN");
                    } else postAction(Screen.ONLINE_MENU, null);
                    break;
                case HELP:
                    showScreen(new TermsFragment());
                    break;
                case SETTINGS:
                    showScreenWithTag(new SettingsFragment(), "Settings");
                    break;
                case BUY:
                    activity.lifecycleManager.startPurchase();
                    break;
                case OTHER_GAME:
                    openOtherGame(opt);
                    break;
                case SEND_EMAIL:
                    sendEmail(opt != 0);
                    break;
                case SHARE:
                    shareImage((Bitmap) data);
                    break;
                case RATE:
                    rateApp();
                    break;
                case NEW_GAME:
                    onNewGame();
                    break;
                case PICK_COLOR:
                    pushFragment(new ColorPickerFragment());
                    break;
                case CHOOSE_AVATARS:
                    pushFragment(new AvatarPickerFragment(opt));
                    break;
                case DISPLAY_AD:
                    showBannerAd(opt);
                    break;
                case HIDE_AD:
                    hideBanner();
                    break;
                case LOAD_INTERSTITIAL:
                    loadInterstitial();
                    break;
                case SHOW_INTERSTITIAL:
                    showInterstitial();
                    break;
                case UPDATE_SYSTEM_BARS:
                    updateSystemBars();
                    break;
                case UPDATE_POPUP:
                    updatePopupPosition();
                    break;
                case SET_POPUP:
                    showGamePopup(opt);
                    break;
                case REMOVE_POPUP:
                    removePopup();
                    break;
                case REMOVE_DIALOGS:
                    dismissAllDialogs();
                    break;
                case SWITCH_TO_PAINT_FROM_RUNNER:
                    // Switches the screen controller to direct drawing: no self-skip of drawing,
                    // no drawing cache, an immediate draw. The current table screen is flagged to
                    // redraw.
                    activity.screenController.setWillNotDraw(true);
                    activity.screenController.setDrawingCacheEnabled(false);
                    activity.screenController.drawNow();
                    GameTableFragment fragment = activity.layoutManager.currentScreen;
                    if (fragment != null)
                        fragment.needsRedraw = true;
                    break;

                case ONLINE_MENU:
                    showScreen(new PlayerPanelView());
                    // With Boolean true, the version-update dialog follows the online menu. It is
                    // called directly, so stateId is bumped a second time.
                    if (data != null && data instanceof Boolean) {
                        if ((Boolean) data)
                            handleAction(Screen.DIALOG_UPDATE_VERSION, false);
                    }
                    break;
                case ONLINE_MENU_AFTER_GAME:
                    afterGameNavigate();
                    break;
                case START_RATED_GAME:
                    activity.sessionManager.subscribeRatedGroup();
                    break;
                case RATED_ROOMS_CHOICE:
                    removeFragmentByTag("CONNECTING");
                    pushFragment(new RatedRoomsFragment());
                    break;
                case FRIENDLY_GAMES:
                    // Before a game has been joined, this subscribes to the friendly rooms and
                    // lists them. After joining, it returns to the table only when the game has
                    // started, and does nothing otherwise.
                    if (!activity.sessionManager.hasJoinedGame()) {
                        activity.sessionManager.subscribeFriendlyGroup();
                        pushFragment(new RoomListFragment());
                    } else {
                        if (activity.gameController.started) {
                            handleAction(Screen.GAME, null);
                        }
                    }
                    break;
                case LEADERBOARD:
                    activity.sessionManager.requestLeaderboard(-1);
                    pushFragmentWithTag(new LeaderboardFragment(), "LEADERBOARD");
                    break;
                case ACHIEVEMENTS:
                    pushFragment(new BuddyListFragment());
                    break;
                case CHAT:
                    // Chat opens only when tryChangeState(2) succeeds. Outside a game room, a
                    // player whose turnCount is below triggerFour gets the chat_limit text, filled
                    // with both numbers, instead of the chat.
                    if (activity.sessionManager.tryChangeState(2)) {
                        if (activity.sessionManager.achievementTracker.turnCount < activity.sessionManager.achievementTracker.triggerFour &&
                                (activity.sessionManager.currentRoom == null || !activity.sessionManager.currentRoom.isGame())) {
                            activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.chat_limit), activity.sessionManager.achievementTracker.triggerFour, activity.sessionManager.achievementTracker.turnCount));
                        } else openChat(opt);
                    }
                    break;
                case CHAT_TEMPLATES:
                    pushFragment(new LanguagePickerFragment());
                    break;
                case RATED_LOBBY:
                    // Only for a room in the Rated_Games group. This TableFragment comes from
                    // app.ui, not from the app.bitmap class used elsewhere in this file.
                    if (activity.sessionManager.currentRoom.getGroupId().equals("Rated_Games"))
                        showScreen(new app.ui.TableFragment());
                    break;
                case FRIENDS:
                    pushFragment(new FindFriendsFragment(true));
                    break;
                case BLACK_LIST:
                    pushFragment(new FindFriendsFragment(false));
                    break;
                case FIND_FRIENDS:
                    pushFragment(new ContactFragment());
                    break;
                case SEARCH_RESULT:
                    removeFragmentByTag("CONNECTING");
                    // Data is the list of found players. An empty list gives the not-found message
                    // instead of a list screen.
                    List players = (List) data;
                    if (players.size() == 0) {
                        showDialog(new StringMessageDialog(activity.getString(R.string.player_not_found)));
                    } else pushFragment(new PlayerListFragment(players));
                    break;
                case SIGN_OUT:
                    // Disconnects, then shows the menu through a direct nested call.
                    activity.sessionManager.disconnectClient();
                    handleAction(Screen.MENU, null);
                    break;
                case SHOW_ROOM:
                    // When the open lobby already shows the current room (same id), it is
                    // refreshed in place. Otherwise a new lobby replaces the screen.
                    RoomFragment roomFragment = (RoomFragment) activity.getSupportFragmentManager().findFragmentByTag("ROOM_LOBBY");
                    if (roomFragment != null && roomFragment.room.getId() == activity.sessionManager.currentRoom.getId())
                        roomFragment.onRoomUpdated(activity.sessionManager.currentRoom.getId());
                    else
                        showScreenWithTag(new RoomFragment(activity.sessionManager.currentRoom), "ROOM_LOBBY");
                    break;
                case ROOM_DETAILS:
                    removeFragmentByTag("CHAT");
                    RoomFragment fragment1;
                    // Data is either a Room or an Invitation. The lobby is pushed only if the
                    // fragment ended up with a room.
                    if (data instanceof Room) fragment1 = new RoomFragment((Room) data);
                    else
                        fragment1 = new RoomFragment((Invitation) data, activity, true);
                    if (fragment1.room != null)
                        pushFragmentWithTag(fragment1, "ROOM_LOBBY");
                    break;
                case EDIT_NAME_AND_PASSWORD:
                    pushFragment(new GameSetupFragment());
                    break;
                case USER_MENU:
                    pushFragment(new PlayerSeatFragment(opt));
                    break;
                case USER_PHOTO:
                    // A byte array is shown as the photo data itself; otherwise opt selects the
                    // avatar.
                    if (data instanceof byte[]) {
                        pushFragment(new AvatarFragment((byte[]) data));
                    } else pushFragment(new AvatarFragment(opt));
                    break;
                case INVITATION:
                    showDialog(new InvitationDialog((Invitation) data));
                    break;
                case PLAYER_CHANGES:
                    notifyPlayerChanges(opt);
                    break;
                case ROOM_CHANGES:
                    notifyRoomChanges(opt);
                    break;
                case UPDATE_CHAT:
                    // A String is a room message for the chat. Otherwise opt carries the
                    // unread-count change.
                    if (data instanceof String) ChatFragment.notifyRoomMessage(activity, (String) data);
                    else ChatFragment.notifyUnreadChanged(activity, opt);
                    break;
                case UPDATE_LEADERBOARD:
                    LeaderboardFragment.refreshLeaderboard(activity);
                    break;
                case DIALOG_ASK_NEW_GAME:
                    // During an active round the player confirms first. Otherwise the new game
                    // starts right away through a nested NEW_GAME call.
                    if (activity.mainGameController.isActiveRound())
                        showDialog(new NewGameDialog());
                    else handleAction(Screen.NEW_GAME, opt);
                    break;
                case DIALOG_SUPPORT:
                    showDialog(new ContactDialog());
                    break;
                case DIALOG_CLEAR_STATS:
                    showDialog(new HelpDialog());
                    break;
                case DIALOG_GAME_OVER:
                    // The game-over dialog and the dialogs below that dismiss first are meant to
                    // stand alone, so earlier dialogs are closed before they show.
                    dismissAllDialogs();
                    showDialog(new MenuDialog());
                    break;
                case DIALOG_LEAVE_GAME:
                    showDialog(new VolumeDialog());
                    break;
                case DIALOG_TAKE_SEAT:
                    showDialog(new TakeSeatDialog(opt));
                    break;
                case DIALOG_OTHERS_HAS_LEFT:
                    dismissAllDialogs();
                    DialogFragment dialog = new AfterGameDialog();
                    showDialog(dialog);
                    break;
                case DIALOG_COULD_NOT_CONNECT:
                    dismissAllDialogs();
                    showDialog(new LogoutDialog());
                    break;
                case DIALOG_RATING_EXPLANATION:
                    dismissAllDialogs();
                    showDialog(new StartRatedGameDialog());
                    break;
                case DIALOG_RATED_RULES:
                    dismissAllDialogs();
                    removeFragmentByTag("CONNECTING");
                    showDialog(new RoomDialog((Room) data));
                    break;
                case DIALOG_SIT_OUT:
                    showDialog(new SitOutDialog());
                    break;
                case DIALOG_DELETE_ACCOUNT:
                    showDialog(new EntryDialog((PlayerRecord) data));
                    break;

                case DIALOG_ERROR:
                    removeFragmentByTag("CONNECTING");
                    // A player who is not logged in with a full account also gets the login
                    // screen, once, under the error message.
                    if (!activity.sessionManager.isLoggedInNonGuest() && activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN") == null) {
                        pushFragmentWithTag(new LoginFragment(), "LOGIN SCREEN");
                    }
                    showDialog(new StringMessageDialog((String) data));
                    break;
                case DIALOG_SHOW_TEXT:
                    removeFragmentByTag("CONNECTING");
                    showDialog(new StringMessageDialog((String) data));
                    break;
                case DIALOG_KICK_PLAYER:
                    // Kick, delete and photo-block share PlayerActionDialog with action codes 1, 2
                    // and 0. opt is the player's id or position as the caller passed it.
                    showDialog(new PlayerActionDialog(opt, 1));
                    break;
                case DIALOG_BAN_PLAYER:
                    showDialog(new DurationDialog(opt));
                    break;
                case DIALOG_ADMIN_MESSAGE:
                    showDialog(new ChatDialog(opt));
                    break;
                case DIALOG_ADMIN_DELETE_PLAYER:
                    showDialog(new PlayerActionDialog(opt, 2));
                    break;
                case DIALOG_BLOCK_PHOTO:
                    showDialog(new PlayerActionDialog(opt, 0));
                    break;
                case DIALOG_DISCONNECTED_FROM_SERVER:
                    dismissAllDialogs();
                    showDialog(new ResourceMessageDialog(opt));
                    break;
                case DIALOG_UPDATE_VERSION:
                    dismissAllDialogs();
                    showDialog(new InfoDialog((Boolean) data));
                    break;
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * After an online game: shows the online menu, pops one achievement event, and counts the
     * round. On the third or later counted round, when the player's team won and a network is up,
     * it asks for a rating instead of queuing an interstitial.
     */
    private void afterGameNavigate() {
        Round controller = activity.gameController;
        showScreen(new PlayerPanelView());

        activity.sessionManager.achievementTracker.popEvent();
        // roundCount -1 marks the rating prompt as done, and the counter stays there. For example
        // 2 becomes 3, and if the team won while online the RateDialog shows and the count is set
        // to -1.
        if (SaveManager.roundCount >= 0) SaveManager.roundCount++;
        if (SaveManager.roundCount >= 3 && controller.isWinningTeam()) {
            if (isNetworkAvailable()) {
                showDialog(new RateDialog(false));
                SaveManager.roundCount = -1;
            } else postAction(Screen.SHOW_INTERSTITIAL, 0);
        } else postAction(Screen.SHOW_INTERSTITIAL, 0);
    }

    /**
     * Opens the store page of packageName using the scheme prefix from getStoreUrlPrefix. If no
     * app handles the intent, the exception is ignored and nothing opens.
     */
    private void openStoreListing(String packageName) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(getStoreUrlPrefix() + packageName));
            applyIntentFlags(intent);
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * gameId indexes Constants.GAME_PACKAGES. An installed game is launched; otherwise its store
     * page opens.
     */
    private void openOtherGame(int gameId) {
        String packageName = Constants.GAME_PACKAGES[gameId];
        if (!isPackageInstalled(packageName)) {
            openStoreListing(packageName);
            return;
        }
        try {
            // getLaunchIntentForPackage returns null for a package without a launcher activity.
            // The failure that follows is caught, and the store page opens instead.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            applyIntentFlags(intent);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            openStoreListing(packageName);
        }
    }

    /**
     * The rating threshold comes from the remote config key gamesToAskRating. If the rating dialog
     * is shown, the game is not started in this call. Otherwise the round is counted, the
     * controller starts, and the table is shown only if it is not already there.
     */
    private void onNewGame() {
        if (SaveManager.roundCount >= activity.getRemoteConfig().getLong("gamesToAskRating") && activity.mainGameController.isWinningTeam()
                && isNetworkAvailable()) {
            showDialog(new RateDialog(true));
            SaveManager.roundCount = -1;
            return;
        }
        if (SaveManager.roundCount >= 0) SaveManager.roundCount++;
        activity.mainGameController.onStart();
        if (activity.getSupportFragmentManager().findFragmentByTag("GAME") == null)
            showScreenWithTag(new TableFragment(), "GAME");
    }

    /**
     * The message body is a footer with the app name, version name, device model and build
     * fingerprint. If the version lookup throws, the footer stays empty and no text extra is
     * added.
     */
    private void sendEmail(boolean rate) {
        try {
            String extra = "";
            try {
                extra = "\n\n\n\n----------------\n" +
                        "Sent from " + activity.getString(R.string.app_name) +
                        " v." + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName +
                        " running on " + Build.MODEL + " (" + Build.FINGERPRINT + ")";
            } catch (Exception ignored) {
            }
            // First tries a mailto SENDTO intent, which offers only mail apps.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
            if (extra.length() > 0) sendIntent.putExtra(Intent.EXTRA_TEXT, extra);
            applyIntentFlags(sendIntent);
            try {
                activity.startActivity(Intent.createChooser(sendIntent, "Send e-mail"));
            } catch (ActivityNotFoundException e) {
                // Fallback when nothing handles mailto: a plain-text SEND with the address in
                // EXTRA_EMAIL, offered in a chooser.
                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                if (extra.length() > 0) sendIntent.putExtra(Intent.EXTRA_TEXT, extra);
                applyIntentFlags(sendIntent);
                activity.startActivity(Intent.createChooser(sendIntent, null));
            }
        } catch (Exception ignored) {
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // picked image for the avatar
        if (requestCode == 1020) {
            // A picked image goes to the crop screen, with dialogs closed first. On cancel while
            // the server client is disconnected, the menu and then the online entry are shown,
            // which leads back to login.
            if (resultCode == Activity.RESULT_OK) {
                dismissAllDialogs();
                showScreen(new AvatarCropFragment(activity, data.getData()));
            } else if (!activity.sessionManager.client.isConnected()) {
                activity.showScreen(Screen.MENU);
                activity.showScreen(Screen.ONLINE);
            }
        }
        // Request code 1021 resumes the age check when control comes back to the activity.
        if (requestCode == 1021) {
            activity.storeManager.runAgeCheck();
        }
    }

    /**
     * maxWidth is in pixels. The banner shows only when ads are allowed, the current screen is the
     * game table, and the game controller has not started. The table chooses gravity and offset
     * for the ad's pixel size.
     */
    private void showBannerAd(int maxWidth) {
        GameTableFragment fragment = activity.layoutManager.currentScreen;
        if (!activity.lifecycleManager.isAdsAllowed() || !(fragment instanceof TableFragment) || activity.gameController.started)
            return;
        AdSize adSize = getAdSize(maxWidth);
        int[] coordinates =
                ((TableFragment) fragment).getAdFlags(adSize.getWidthInPixels(activity), adSize.getHeightInPixels(activity));
        int gravity = coordinates[0];
        int offset = coordinates[1];
        // A horizontally centred request is turned into a left-aligned one with an explicit offset
        // that centres the ad over the table. For example a 1000 px wide table and a 728 px ad
        // give (1000 - 728) / 2 = 136.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            // The mask test above ensures the horizontal bits are CENTER_HORIZONTAL (1). Clearing
            // bit 0 and OR-ing LEFT (3) leaves exactly LEFT.
            gravity = (gravity & 0xfffffffe) | Gravity.LEFT;
            offset = (GameTableFragment.tableRight - GameTableFragment.tableLeft - adSize.getWidthInPixels(activity)) / 2;
        }

        // The view is rebuilt only when there is none, or the gravity or size changed. In every
        // other case the existing banner is just moved by the new offset.
        if (bannerAd == null || adGravity != gravity || !bannerAd.getAdSize().equals(adSize)) {
            adGravity = gravity;

            FrameLayout layout = activity.findViewById(R.id.screenContainer);
            if (bannerAd != null) {
                layout.removeView(bannerAd);
            }
            if (adCache == null) adCache = new HashMap();
            BannerAdView ad = (BannerAdView) adCache.get(adSize);
            // A cached view that reports its ad hidden is destroyed and replaced by a new one of
            // the same size.
            if (ad != null && ad.isAdHidden()) {
                try {
                    ad.destroyAds();
                } catch (Exception ignored) {
                }
                adCache.remove(adSize);
                ad = null;
            }
            if (ad == null) {
                ad = new BannerAdView(activity);
                ad.setAdSize(adSize);
                // More than five cached sizes: every cached view is destroyed and the cache
                // emptied before the new view is added, which keeps memory bounded.
                if (adCache.size() > 5) {
                    for (BannerAdView other : (Collection<BannerAdView>) adCache.values()) {
                        if (other != null) {
                            try {
                                other.destroyAds();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    adCache.clear();
                }
                adCache.put(adSize, ad);

                // Only a newly created view starts loading; a reused one keeps the ad it already
                // has.
                ad.loadConfiguredAds();
            }
            bannerAd = ad;

            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(adSize.getWidthInPixels(activity), adSize.getHeightInPixels(activity), gravity);
            bannerAd.setXOffset(offset);
            bannerAd.applyInsetMargins(params);

            // Index 1 puts the banner just above the container's first child and below any views
            // added later.
            layout.addView(bannerAd, 1, params);
            bannerAd.resumeAds();
            // The table redraws so it can lay itself out around the banner.
            GameTableFragment game = activity.layoutManager.currentScreen;
            if (game != null) {
                game.needsRedraw = true;
            }
        } else {
            bannerAd.setXOffset(offset);
        }
    }

    private void showInterstitial() {
        if (!activity.lifecycleManager.isAdsAllowed()) return;

        adManager.showAd();
    }

    /**
     * Takes the banner out of the layout but keeps it in adCache for reuse. The -1 gravity forces
     * the next showBannerAd to add it again.
     */
    private void hideBanner() {
        adGravity = -1;
        if (bannerAd != null) {
            if (bannerAd.getParent() != null) {
                ((ViewGroup) bannerAd.getParent()).removeView(bannerAd);
            }
            bannerAd = null;
        }
    }

    /**
     * The popup is built once and reused. Its underlined action opens this app's system settings
     * page. It sits just above the table's bottom limit, or the table bottom when the screen is
     * not a TableFragment.
     */
    private void showNeedPermission() {
        if (permissionPopup == null) {
            View content = activity.getLayoutInflater().inflate(R.layout.pop_message, activity.findViewById(R.id.toast_layout_root));
            applyTypeface(content);
            ((TextView) content.findViewById(R.id.action)).setPaintFlags(((TextView) content.findViewById(R.id.action)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            permissionPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

            content.findViewById(R.id.action).setOnClickListener(v -> {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.cyvanor.valratix")));
                permissionPopup.dismiss();
            });
        }
        permissionPopup.showAtLocation(activity.screenController, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                GameTableFragment.tableHeight - (activity.layoutManager.currentScreen instanceof TableFragment ? ((TableFragment) activity.layoutManager.currentScreen).bottomLimit() : GameTableFragment.tableBottom) +
                        GameTableFragment.scaleForScreen(2, 320));
        // Clearing the pending hide first restarts the 3000 ms timer when the popup is requested
        // again while visible.
        handler.removeMessages(Screen.HIDE_NEED_PERMISSION.ordinal());
        handler.sendMessageDelayed(handler.obtainMessage(Screen.HIDE_NEED_PERMISSION.ordinal()), 3000);
    }

    /**
     * Replaces the popup over the table with the one the table builds for type; a null result
     * leaves things unchanged. An open chat is removed and added again after the popup, so it
     * stays above the popup in the container.
     */
    private void showGamePopup(int type) {
        TableFragment game = (TableFragment) activity.getSupportFragmentManager().findFragmentByTag("GAME");
        if (game != null) {
            Fragment child = game.getPopup(type);
            if (child != null) {
                FragmentManager fm = activity.getSupportFragmentManager();
                Fragment prev = fm.findFragmentByTag("POPUP");
                FragmentTransaction transaction = fm.beginTransaction();
                if (prev != null) transaction.remove(prev);
                prev = findFragment("CHAT");
                if (prev != null) transaction.remove(prev);
                transaction.add(R.id.screenContainer, child, "POPUP");
                if (prev != null)
                    transaction.add(R.id.screenContainer, prev, "CHAT");
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private void showToastResource(int id) {
        showToast(TextUtils.localizeDigits(activity.getString(id)));
    }

    private void applyIntentFlags(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    /**
     * On Android 11 and later, custom-view toasts are not shown while the app is in the
     * background, so a plain text toast is used when the activity is paused. From Android 9 a new
     * toast is built each time; earlier versions reuse one.
     */
    private void showToast(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity.isPaused()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return;
        }
        if (toast == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View content = activity.getLayoutInflater().inflate(R.layout.pop_toast, activity.findViewById(R.id.toast_layout_root));
            applyTypeface(content);
            toast = new Toast(activity.getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(content);
        }
        ((TextView) toast.getView().findViewById(R.id.message)).setText(message);

        // With a chat open, the toast goes just below the chat's anchor view. If it would run past
        // the visible frame, it is placed so its bottom meets the anchor's top. For example anchor
        // bottom 400, toast height 100 and visible bottom 1800 give a top gravity at 400.
        Fragment chat = findFragment("CHAT");
        if (chat != null && chat.getView() != null) {
            Rect r = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            toast.getView().measure(0, 0);
            int height = toast.getView().getMeasuredHeight();
            int[] location = new int[2];
            chat.getView().findViewById(R.id.chatToastAnchor).getLocationInWindow(location);
            location[1] += chat.getView().findViewById(R.id.chatToastAnchor).getHeight();
            if (height + location[1] < r.bottom)
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]);
            else
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, activity.getResources().getDisplayMetrics().heightPixels - (location[1] - chat.getView().findViewById(R.id.chatToastAnchor).getHeight()));
        } else if (activity.layoutManager.currentScreen != null && activity.layoutManager.currentScreen instanceof TableFragment)
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                    GameTableFragment.tableHeight - ((TableFragment) activity.layoutManager.currentScreen).bottomLimit() + GameTableFragment.scaleForScreen(2, 320));
        else
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, GameTableFragment.scaleForScreen(2, 320));
        // The toast is configured before this check, but it is not shown once the activity is
        // finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                // From Android 7.1, swaps the toast view's private mContext for a SafeContext
                // around the application context through reflection. If the field can't be found
                // or set, the failure is ignored and the toast shows anyway.
                Field field = View.class.getDeclaredField("mContext");
                field.setAccessible(true);
                field.set(toast.getView(), new SafeContext(activity.getApplicationContext()));
            } catch (Throwable ignored) {

            }
        }
        toast.show();
    }

    /**
     * Reached through HIDE_NEED_PERMISSION, either posted or sent by the delayed message from
     * showNeedPermission.
     */
    private void hidePermissionPopup() {
        permissionPopup.dismiss();
    }

    private void loadInterstitial() {
        if (!activity.lifecycleManager.isAdsAllowed()) return;

        adManager.loadAds();
    }

    /**
     * Moves the popup to where the table wants it, measuring it first if it has not been laid out
     * yet.
     */
    private void updatePopupPosition() {
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("POPUP"), game = activity.getSupportFragmentManager().findFragmentByTag("GAME");

        if (popup != null && game != null && popup.getView() != null) {
            View child = popup.getView();
            if (child.getMeasuredWidth() == 0 || child.getMeasuredHeight() == 0)
                child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (child.getMeasuredWidth() != 0 && child.getMeasuredHeight() != 0) {
                int[] pos = ((TableFragment) game).popupPosition(child.getMeasuredWidth(), child.getMeasuredHeight());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                // Margins are set only when they change. requestLayout triggers another global
                // layout and another UPDATE_POPUP, and this check stops that from looping.
                if (pos[0] != params.leftMargin || pos[1] != params.topMargin) {
                    params.setMargins(pos[0], pos[1], 0, 0);
                    child.requestLayout();
                }
            }
        }
    }

    /**
     * Any lookup failure, including a package that is not installed, counts as not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            activity.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scheme prefix for store product pages; openStoreListing appends the package name.
     */
    private String getStoreUrlPrefix() {
        return "samsungapps://ProductDetail/";
    }

    /**
     * Sums the low three bytes (blue, green, red). Above 384, about half of 765, the colour counts
     * as light, and light bars get dark icons.
     */
    private static boolean isLightColor(int color) {
        // Alpha is ignored. For example 0xFFF0F0F0 sums to 720 and is light, while 0xFF808080 sums
        // to exactly 384 and counts as dark.
        int res = 0;
        for (int i = 0; i < 3; i++) res += (color >> (8 * i)) & 255;

        return res > 384;
    }

    /**
     * Shows the overlay view and makes it clickable so it takes touches meant for what lies below.
     * A main menu underneath is marked pressed.
     */
    private void showOverlay() {
        View view = activity.findViewById(R.id.overlay);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setClickable(true);
        }
        GameTableFragment currentFragment = activity.layoutManager.currentScreen;
        if (currentFragment != null && currentFragment instanceof MainMenuScreen) {
            ((MainMenuScreen) currentFragment).pressed = true;
        }
    }

    /**
     * Undoes showOverlay: the overlay is gone and no longer clickable, and the main menu's pressed
     * flag is cleared.
     */
    public void hideOverlay() {
        View view = activity.findViewById(R.id.overlay);
        if (view != null) {
            view.setVisibility(View.GONE);
            view.setClickable(false);
        }
        GameTableFragment currentFragment = activity.layoutManager.currentScreen;
        if (currentFragment != null && currentFragment instanceof MainMenuScreen) {
            ((MainMenuScreen) currentFragment).pressed = false;
        }
    }

    /**
     * Lifecycle hooks for the placed banner; they do nothing when no banner is shown.
     */
    public void pauseBanner() {
        if (bannerAd != null) bannerAd.pauseAds();
    }

    public void resumeBanner() {
        if (bannerAd != null) bannerAd.resumeAds();
    }

    /**
     * Tells every PositionListener among the activity's fragments and their direct children that
     * the player at position changed. Deeper descendants are not reached.
     */
    public void notifyPlayerChanges(int position) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof PositionListener) ((PositionListener) f).onPositionChanged(position);
                if (f != null) {
                    List<Fragment> childFragments = f.getChildFragmentManager().getFragments();
                    if (childFragments != null) {
                        for (Fragment child : childFragments) {
                            if (child != null && child instanceof PositionListener)
                                ((PositionListener) child).onPositionChanged(position);
                        }
                    }
                }
            }
        }
    }

    public void notifyRoomChanges(int roomId) {
        // Clears the pending flag set in postAction before the fragments read the rooms, so an
        // id-0 room change posted meanwhile is queued again.
        if (roomId == 0) roomChangesPending = false;
        // Only top-level fragments are told, unlike notifyPlayerChanges.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof RoomUpdateListener)
                    ((RoomUpdateListener) f).onRoomUpdated(roomId);
            }
        }
    }

    /**
     * Removes a screen, then checks what remains in screenContainer. If only the game table and
     * popups are left, the table is resumed directly.
     */
    public void removeFragment(Fragment screen) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(screen);
        transaction.commitAllowingStateLoss();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        boolean gameActive = false, mainActive = true;
        if (fragments != null) {
            for (Fragment f : fragments) {
                // The commit runs later, so the removed screen is still in the list and has to be
                // skipped by identity.
                if (f != null && f != screen && f.getId() == R.id.screenContainer) {
                    if (f instanceof TableFragment) gameActive = true;
                    else if (f.getTag() == null || f.getTag().compareTo("POPUP") != 0)
                        mainActive = false;
                }
            }
        }
        if (gameActive && mainActive) {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("GAME");
            if (f != null) f.onResume();
        }

        // Removing a screen that colours the bars changes their background, so the icon colours
        // are recomputed.
        if (screen instanceof ThemeColorProvider) {
            postAction(Screen.UPDATE_SYSTEM_BARS, null);
        }
    }

    public void removeFragmentByTag(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            removeFragment(fragment);
        }
    }

    public void pushFragment(Fragment screen) {
        pushFragmentWithTag(screen, null);
    }

    public void showDialog(DialogFragment dialog) {
        showDialogInTransaction(dialog, null);
    }

    public void showScreen(Fragment screen) {
        showScreenWithTag(screen, null);
    }

    public void attachFragment(FragmentTransaction transaction, int id, Fragment screen) {
        attachFragmentWithTag(transaction, id, screen, null);
    }

    /**
     * Replaces everything in container id with screen in the given transaction, which also removes
     * stacked screens and the popup there. A game table gets the activity's display mode before it
     * is added.
     */
    public void attachFragmentWithTag(FragmentTransaction transaction, int id, Fragment screen, String tag) {
        if (screen instanceof TableFragment)
            ((TableFragment) screen).applyDisplayMode(activity);
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f.getId() == id) {
                    transaction.remove(f);
                }
            }
        }
        transaction.add(id, screen, tag);
    }

    /**
     * Applies the shared typeface to a view and, recursively, to every TextView and StatsView
     * inside it. Trick counters without a minimum width are also sized to fit a card back.
     */
    public void applyTypeface(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(typeface);
            if (view.getId() == R.id.trick && textView.getMinWidth() <= 0) {
                // Runs once: starting at 14, the size drops until the height of "100" fits in 80%
                // of the card-back height, with 3 as the floor. For example a 100 px card back
                // allows 80 px.
                if (fitTextSize <= 0) {
                    final Drawable drawable = GameTableFragment.getDrawableCompat(activity, R.drawable.my_card_back);
                    final int maxHeight = drawable.getIntrinsicHeight() * 8 / 10;
                    final String widestNumber = String.format("%d", 100);
                    final Rect rect = new Rect();
                    fitTextSize = 14;
                    boolean fit = false;
                    // The loop stops at 3 even if the text still doesn't fit, so fitTextSize never
                    // goes below 3.
                    while (fitTextSize > 3 && !fit) {
                        textView.setTextSize(fitTextSize);
                        textView.getPaint().getTextBounds(widestNumber, 0, widestNumber.length(), rect);
                        if (rect.height() <= maxHeight) fit = true;
                        else fitTextSize--;
                    }
                    // The counter's current text is saved so it can be restored after the two
                    // widths are measured.
                    String text = (String) textView.getText();
                    textView.setText(widestNumber);
                    view.measure(-1, -1);
                    smallTextWidth = view.getMeasuredWidth();
                    // A whole-number percent format renders 0.99 as the widest team value in the
                    // current locale, for example "99%".
                    NumberFormat f = NumberFormat.getPercentInstance();
                    f.setMaximumFractionDigits(0);
                    textView.setText(f.format(0.99));
                    view.measure(-1, -1);
                    largeTextWidth = view.getMeasuredWidth();
                    textView.setText(text);
                }
                textView.setTextSize(fitTextSize);
                // Counters inside the team's tricks view get the wider percent width; other
                // counters get the width of "100".
                textView.setMinWidth(((View) view.getParent()).getId() == R.id.tricksTeam ? largeTextWidth : smallTextWidth);
            }
        } else if (view instanceof StatsView) {
            ((StatsView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i));
            }
        }
    }

    /**
     * Returns false when there is no active network or the lookup throws.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null)
                return activeNetworkInfo.isAvailable();
        } catch (Throwable ignored) {

        }
        return false;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to a fixed cache file, replacing the previous one,
     * and shares it through a chooser. Any failure ends the share silently.
     */
    private void shareImage(Bitmap bitmap) {
        try {
            File image = getShareFile();
            if (image.exists()) image.delete();
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(image));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            try {
                stream.flush();
                stream.close();
            } catch (Exception ignored) {
            }
            // The authority is the package name plus ".fileprovider". It has to match a
            // FileProvider declared for that authority, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider",
                    image);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            // The share text depends on whether the game table is the current screen, and a web
            // link follows it.
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(activity.layoutManager.currentScreen != null &&
                    activity.layoutManager.currentScreen instanceof TableFragment ? R.string.share_text :
                    R.string.share_text_online_version) + "  \nhttp://www.site.example/" + "Valratix".toLowerCase() + ".html");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/jpeg");
            // Grants the receiving app read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (Exception ignored) {
        }
    }

    private File getShareFile() {
        return new File(activity.getCacheDir(), "image.jpg");
    }

    /**
     * Stacks screen on top of what is in screenContainer without removing anything. Overlay
     * handling and bar updates work as in showScreenWithTag.
     */
    public void pushFragmentWithTag(Fragment screen, String tag) {
        if (screen instanceof BaseFragment) {
            showOverlay();
        } else {
            hideOverlay();
        }
        FragmentTransaction transaction = createTransaction(activity.getSupportFragmentManager(), screen, false);
        // The two-argument form replaces the four animations set by createTransaction and leaves
        // no pop animations.
        transaction.setCustomAnimations(R.anim.back_slide_out, R.anim.back_slide_in_new);
        transaction.add(R.id.screenContainer, screen, tag);
        transaction.commitAllowingStateLoss();
        postAction(Screen.UPDATE_SYSTEM_BARS, null);
    }

    /**
     * Starts a transaction on fm. With swap (replacing screens), drawing is paused, and no
     * animation is set when a game table is present or being shown. Otherwise drop_down is used
     * for swaps and back_slide_out for pushes.
     */
    public FragmentTransaction createTransaction(FragmentManager fm, Fragment screen, boolean swap) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        boolean gameFound = false;
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof GameTableFragment) {
                    gameFound = true;
                    break;
                }
            }
        }
        FragmentTransaction transaction = fm.beginTransaction();
        if (swap) activity.screenController.pauseDrawing();
        if (swap && (gameFound || screen instanceof GameTableFragment))
            return transaction;
        int res = swap ? R.anim.drop_down : R.anim.back_slide_out;
        transaction.setCustomAnimations(res, R.anim.back_slide_in_new, res, R.anim.back_slide_in_new);
        return transaction;
    }

    public void postAction(Screen action, Object data) {
        // ROOM_CHANGES for room 0 is coalesced: while one is pending, further ones are dropped.
        // This data must not be null.
        if (action == Screen.ROOM_CHANGES && data.equals(0)) {
            if (roomChangesPending) return;
            else roomChangesPending = true;
        }
        // On the main thread most actions run at once. DISPLAY_AD, UPDATE_POPUP, SHOW_INTERSTITIAL
        // and UPDATE_SYSTEM_BARS are always queued, so they run after the current work and any
        // pending fragment transactions. From other threads every action is queued.
        if (Looper.getMainLooper() == Looper.myLooper() && action != Screen.DISPLAY_AD && action != Screen.UPDATE_POPUP && action != Screen.SHOW_INTERSTITIAL && action != Screen.UPDATE_SYSTEM_BARS) {
            handleAction(action, data);
        } else {
            // The message code is the enum ordinal, mapped back by ActionHandler, so queued
            // actions run in posting order.
            Message message = handler.obtainMessage(action.ordinal());
            message.obj = data;
            handler.sendMessage(message);
        }
    }

    // largest ad size whose width fits into the given pixel width
    public AdSize getAdSize(int maxWidth) {
        // Candidates are the three fixed banner sizes and, if it can be obtained, an adaptive
        // banner for the width.
        AdSize[] availableAds = new AdSize[3];
        availableAds[0] = AdSize.BANNER;
        availableAds[1] = AdSize.FULL_BANNER;
        availableAds[2] = AdSize.LEADERBOARD;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // maxWidth is in pixels; the adaptive size is asked for in density-independent units. E.g.
        // 1080 px at density 3 gives 360.
        int width = (int) (maxWidth / metrics.density);
        final AdSize inline;
        try {
            inline = AdsHelper.getAdaptiveBannerSize(activity, width);
            AdSize[] tmp = new AdSize[availableAds.length + 1];
            System.arraycopy(availableAds, 0, tmp, 0, availableAds.length);
            tmp[tmp.length - 1] = inline;
            availableAds = tmp;
            // The adaptive size is appended last, so the list is sorted by pixel width, then
            // height, for the backward scan below.
            Arrays.sort(availableAds, (lhs, rhs) -> {
                int diff = lhs.getWidthInPixels(activity) - rhs.getWidthInPixels(activity);
                if (diff != 0) return diff;
                return lhs.getHeightInPixels(activity) - rhs.getHeightInPixels(activity);
            });
        } catch (Exception ignored) {

        }
        // Scans down from the widest and takes the first that fits. Index 0 is returned even when
        // nothing fits. For example, without the adaptive size, 1080 px at density 3 gives BANNER
        // (960 px), since FULL_BANNER needs 1404.
        int pos = availableAds.length - 1;
        while (pos > 0 && availableAds[pos].getWidthInPixels(activity) > maxWidth) pos--;
        return availableAds[pos];
    }

    /**
     * Tears down what this object built: destroys every cached banner, detaches the interstitial
     * manager, deletes the shared image file, and drops all queued actions and the pending popup
     * hide.
     */
    public void release() {
        if (adCache != null) {
            for (BannerAdView v : (Collection<BannerAdView>) adCache.values()) {
                if (v != null) {
                    try {
                        v.destroyAds();
                    } catch (Exception ignored) {
                    }
                }
            }
            adCache = null;
            bannerAd = null;
        }
        if (adManager != null) {
            adManager.detach();
            adManager = null;
        }
        try {
            File image = getShareFile();
            if (image.exists()) image.delete();
        } catch (Exception ignored) {
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs two passes, first the status bar and then the navigation bar. Each pass finds which
     * screen edge the bar covers, blends the colours that fragments report for that edge, and
     * stores whether the result is light.
     */
    public void updateSystemBars() {
        boolean wasLightStatusBar = lightStatusBar, wasLightNavigationBar = lightNavigationBar;
        for (int step = 0; step < 2; step++) {
            boolean isStatus = step == 0;
            // edge of the screen covered by the bars, -1 if none
            int barEdge = -1;
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                Insets res =
                        WindowInsetsCompat.toWindowInsetsCompat(insets, activity.getWindow().getDecorView())
                                .getInsets(isStatus ? WindowInsetsCompat.Type.statusBars() : WindowInsetsCompat.Type.navigationBars());
                // Later checks win, so top beats bottom beats right beats left; 4, 8, 16 and 32
                // are the codes passed to getBackgroundColor.
                barEdge = res.left > 0 ? 4 : -1;
                barEdge = res.right > 0 ? 8 : barEdge;
                barEdge = res.bottom > 0 ? 32 : barEdge;
                barEdge = res.top > 0 ? 16 : barEdge;
            }
            // With no insets or no bar on any edge, the stored value for that bar is kept.
            if (barEdge == -1) continue;
            int color = 0;
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ThemeColorProvider) {
                        int childColor = ((ThemeColorProvider) fragment).getBackgroundColor(barEdge);
                        // Fragments are blended in list order, each later one over the result so
                        // far, starting from fully transparent 0. If no fragment provides a
                        // colour, the result is 0, which is dark.
                        color = ColorUtils.compositeColors(childColor, color);
                    }
                }
            }
            boolean isLight = isLightColor(color);
            // The status-bar result is stored in lightStatusBar and the navigation result in
            // lightNavigationBar; the flag mapping below follows that pairing.
            if (isStatus) lightStatusBar = isLight;
            else lightNavigationBar = isLight;
        }
        // Window flags are changed only when a light state flipped. Other visibility flags are
        // kept.
        if (lightStatusBar != wasLightStatusBar || lightNavigationBar != wasLightNavigationBar) {
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            flags = lightNavigationBar ? (flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) :
                    (flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            flags = lightStatusBar ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR :
                    (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
            activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * On a first run (saved version 0 or less) it returns the about text. Otherwise it joins the
     * notes of every listed version newer than the saved one, with a separator, under a heading,
     * and returns null when there are none.
     */
    public String getWhatsNewText() {
        if (SaveManager.version <= 0) {
            return TextUtils.localizeDigits(activity.getString(R.string.about_new_s));
        } else {
            String result = "";
            // pairs of (version, string id)
            for (int i = 0; i < Constants.TITLE_IDS.length; i += 2) {
                if (Constants.TITLE_IDS[i] > SaveManager.version) {
                    // Each note is formatted with the version shown as "1.N". For example an entry
                    // 7 after a saved version 5 is included and shows "1.7".
                    String s = TextUtils.localizeDigits(String.format(activity.getString(Constants.TITLE_IDS[i + 1]), String.format("1.%d", Constants.TITLE_IDS[i])));
                    if (s != null && s.length() > 0) {
                        if (result.length() > 0) result += "\n\n----------------\n\n";
                        result += s;
                    }
                }
            }
            if (result.length() > 0) result = activity.getString(R.string.new_in_this_version) + "\n\n" + result;
            else result = null;
            return result;
        }
    }

    /**
     * Looks for the tag among the activity's fragments first, then one level down in the children
     * of added fragments. Returns the first match or null.
     */
    public Fragment findFragment(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            return fragment;
        }
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f.isAdded()) {
                    Fragment child = f.getChildFragmentManager().findFragmentByTag(tag);
                    if (child != null) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onGlobalLayout() {
        // Queued, and it does not bump stateId, so frequent layout passes do not count as screen
        // changes.
        postAction(Screen.UPDATE_POPUP, 0);
    }

    public void refreshSystemUi() {
        // Sets the same visibility flags again so the view applies them anew.
        activity.screenController.setSystemUiVisibility(activity.screenController.getSystemUiVisibility());
    }

    /**
     * Bottom edge of the placed banner in pixels, or the table's top when there is no banner.
     */
    public int getBannerBottom() {
        return bannerAd != null ? bannerAd.getBottom() : GameTableFragment.tableTop;
    }

    public int getBannerRight() {
        return bannerAd != null ? bannerAd.getRight() : 0;
    }

    /**
     * Only the FULLSCREEN bit is touched. It is cleared when the status bar is wanted or the
     * activity is in multi-window mode (Android 7+), and set otherwise.
     */
    public void applyFullscreenFlag() {
        activity.getWindow().setFlags(SaveManager.showStatusBar || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) ?
                        0 : WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The window draws behind the system bars. The visibility flags are reset to just a light
     * navigation bar, which matches the initial lightNavigationBar value. The status-bar setting
     * and, from Android 10, no contrast scrim on the navigation bar follow.
     */
    public void enableEdgeToEdge() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        applyFullscreenFlag();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Thin static wrappers around View.setAlpha and View.setBackground.
     */
    public static void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setViewBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public void hideSystemBars() {
        // In multi-window mode the bars are left visible. Otherwise immersive-sticky hiding of the
        // navigation bar is added to the existing flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode())
            return;
        activity.screenController.setSystemUiVisibility(activity.screenController.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Shows the system bars again, undoing hideSystemBars.
     */
    public void showSystemBars() {
        // Clears only the two flags added by hideSystemBars and keeps the rest.
        activity.screenController.setSystemUiVisibility(activity.screenController.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    /**
     * Changes with every handled action but UPDATE_POPUP, so the game loop redraws after the
     * screens change.
     */
    public int getStateId() {
        return stateId;
    }

    /**
     * The table bounds changed: the bar colours and the popup over the table follow them.
     */
    public void updateBounds() {
        // Both updates are queued, so they run after the current layout work.
        postAction(Screen.UPDATE_SYSTEM_BARS, null);
        postAction(Screen.UPDATE_POPUP, 0);
    }

    /**
     * The popup over the table follows the seats as they move from frame to frame.
     */
    public void prepareFrame() {
        postAction(Screen.UPDATE_POPUP, 0);
    }

    /**
     * Non-static, so queued messages reach this navigator's handleAction. The message code is the
     * Screen ordinal set by postAction or showNeedPermission.
     */
    private class ActionHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            Screen action = Screen.values()[message.what];
            handleAction(action, message.obj);
        }

        private ActionHandler(Looper looper) {
            super(looper);
        }
    }
}
