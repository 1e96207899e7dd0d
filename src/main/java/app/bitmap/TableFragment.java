/*
 * Draws the table screen of a seat-based card game and turns touches and back presses into calls
 * on the shared game object. Positions for seats, trick cards, the hand, the kitty row, the pile,
 * buttons and panels are computed on demand from the inherited table bounds and the card and
 * button sizes, so one layout change reaches every dependent position. onPrepare binds game and
 * measures the nine-patches, and it must run before any frame. Each onFrame handles input, moves
 * the displayed scores and slide values, rebuilds and animates the cardSlots rows in updateSlots,
 * and ticks the game. drawOverlay then paints everything in a fixed order, so later parts sit on
 * top. handleInput makes its changes to the hand and card arrays while holding the game's monitor,
 * as onPrepare does around its first updateSlots.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ads.audio.GameTableFragment;
import app.ads.audio.Screen;
import app.valratix.table.AchievementTracker;
import app.valratix.table.LobbyConnection;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;
import com.cyvanor.valratix.utils.BitmapCanvas;

/**
 * Reads and writes the inherited table fields (tableLeft, tableRight, touchX, downTouchX,
 * touchReleased, needsRedraw, activity and so on) on every frame and every paint; needsRedraw is
 * set here whenever something visible changed.
 */
public class TableFragment extends GameTableFragment {
    /**
     * Taken from activity.gameController in onPrepare and shared with the activity; keepScreenOn
     * and onDetach allow it to be null, but every other method dereferences it without a check.
     */
    public Round game;
    /**
     * Index into game.hands[0] of the card picked up by a touch, or -1 for none. updateSlots
     * leaves it out of the hand row and places it last, so it is painted above everything and
     * hit-tested first.
     */
    private int selectedCard;
    /**
     * -1 while the trick history viewer is closed. 0 shows the up card, and n > 0 shows
     * game.trickHistory[n - 1]. Arrow taps keep it within 0 to trickHistory.length.
     */
    public int historyIndex;
    /**
     * Displayed team scores that onFrame moves toward game.scores by elapsed / 500 each frame. A
     * 2-point gain at 16 ms frames moves 0.032 per frame and takes about 63 frames, or roughly one
     * second.
     */
    public float[] shownScores;
    /**
     * 0 while team 0 leads on displayed score and 1 while team 1 does, with values in between
     * during the slide. Both score drawings multiply bar rows by it, so the two bars trade places
     * smoothly.
     */
    public float leaderShift;
    /**
     * Current drawn position of the dealer image, stepped by animateDealer toward
     * dealerPosition(game.dealer).
     */
    public int dealerX;
    public int dealerY;
    /**
     * When set, the next animateDealer snaps dealerX/dealerY to the target instead of sliding, and
     * drawDealer draws at the target directly. onPrepare and markDirty set it after layout
     * changes.
     */
    public boolean dealerJump;
    /**
     * Makes the next updateSlots drop every slot, so all cards are placed again at their new
     * targets without animating from stale coordinates.
     */
    public boolean resetSlots;
    // Each row: card, x, y, target x, target y, face up, enabled, start x, start y.
    private int[][] cardSlots;
    /**
     * The nine-patches are loaded in onPrepare. scoreBack's padding and minimum height also size
     * the message row and the timer box, and buttonBack's padding sizes the bid menu rows.
     */
    private NinePatchDrawable bubbleBack;
    private NinePatchDrawable scoreBack;
    private NinePatchDrawable buttonBack;
    private NinePatchDrawable buttonPressed;
    /**
     * Bid menu row height. It is the largest of the button's minimum height, one name line plus
     * button padding, and the checkbox image height.
     */
    private int rowHeight;
    private int messageTextSize;
    private int messageHeight;
    /**
     * Base spacing unit, scaleForScreen(2, 320). markDirty recomputes it after a layout change.
     */
    private int margin;
    /**
     * Persistent offset of the result panels, changed by drags and by clampPanelX/clampPanelY when
     * a panel is pushed past an edge. onFrame resets both offsets when a round-over state is
     * entered.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Runs from 0 to 1. At 1 the side avatars and the top avatar are moved fully off the table by
     * seatX and seatYAt, and the dealer image is hidden while the value is above 0. onFrame forces
     * it to 1 in states 14 and 15 and otherwise lowers it over about 300 ms.
     */
    private float sidebarSlide;
    /**
     * True while the voice button is held, and for up to one second after release.
     */
    private boolean recording;
    /**
     * Zero while the finger is still on the voice button. It is set once to release time + 1000
     * ms, after which onFrame ends the recording.
     */
    private long recordingStopTime;
    /**
     * Time of the last keepScreenOn call. When an offline game goes 60 s without it, onFrame
     * removes the keep-screen-on flag.
     */
    private long oldTouchTime;
    /**
     * Column indices of a cardSlots row, in the order of the comment above. The methods below
     * index rows with the same literal numbers.
     */
    private final int slotCard;
    private final int slotX;
    private final int slotY;
    private final int slotTargetX;
    private final int slotTargetY;
    private final int slotFaceUp;
    private final int slotEnabled;
    private final int slotStartX;
    private final int slotStartY;
    /**
     * True while a round-over panel is being dragged. The clamp methods then add the live finger
     * offset and leave the stored offsets alone; release folds the drag into
     * dragOffsetX/dragOffsetY.
     */
    private boolean dragToMove;
    private boolean playerListShown;
    /**
     * True when this fragment has no keep-screen-on flag set. It keeps keepScreenOn from showing
     * the flag screen again on every touch.
     */
    private boolean screenFlagCleared;

    /**
     * Fixes the slot column indices and the start flags. screenFlagCleared starts true, so the
     * first keepScreenOn sets the flag.
     */
    public TableFragment() {
        slotCard = 0;
        slotX = 1;
        slotY = 2;
        slotTargetX = 3;
        slotTargetY = 4;
        slotFaceUp = 5;
        slotEnabled = 6;
        slotStartX = 7;
        slotStartY = 8;
        dragToMove = false;
        playerListShown = false;
        screenFlagCleared = true;
    }

    /**
     * Aligns the OK button with the kitty card row. If the card is taller, the button is centered:
     * card 100 and button 60 give an offset of 20. If the button is taller, the negative
     * difference is added whole, so their bottoms line up: button 120 and card 100 move it up 20.
     */
    private int okButtonY() {
        int extra = cardHeight() - getRoundButtonHeight();
        return kittyCardY() + (extra > 0 ? extra / 2 : extra);
    }

    /**
     * Acts only while game.started is false. Each call refreshes oldTouchTime, but the flag screen
     * is shown only on the change from cleared to set.
     */
    private void keepScreenOn() {
        if (game != null && !game.started) {
            oldTouchTime = System.currentTimeMillis();
            if (screenFlagCleared) {
                activity.showScreen(Screen.SET_FLAG_KEEP_SCREEN_ON);
                screenFlagCleared = false;
            }
        }
    }

    /**
     * Returns the top-left point of the dealer image for a seat. It starts beside or above the
     * seat, then moves off the seat's trick card, then off the trump icon, and for seat 2 below
     * the score bars. Each later step can undo an earlier one, so the order matters.
     */
    private int[] dealerPosition(int seat) {
        int width = getImageWidth("dealer");
        int height = getImageHeight("dealer");
        int x;
        int y;
        if (seat != 0) {
            if (seat != 1) {
                if (seat == 2) {
                    x = (tableLeft + tableRight - width) / 2;
                    y = seatY(2) + (getSeatHeight(2) - height) / 2;
                    if (x < trickCardX(2)) {
                        x = trickCardX(2) + margin;
                    }
                    if (x < activity.navigationManager.getBannerRight()) {
                        y = Math.max(y, activity.navigationManager.getBannerBottom() + margin);
                    }
                    if (x + width >= seatX(2)) {
                        y = Math.max(y, seatY(2) + getSeatHeight(2) + margin);
                    }
                } else {
                    x = seatX(3) - width - margin;
                    y = seatY(3) + (getSeatHeight(3) - height) / 2;
                }
            } else {
                x = seatX(1) + getSeatWidth(1) + margin;
                y = seatY(1) + (getSeatHeight(1) - height) / 2;
            }
        } else if (!game.isSittingOut()) {
            x = (tableLeft + tableRight - width) / 2;
            y = handCardY(0) - height - margin - (hasMessageRow() ? messageHeight + margin : 0);
        } else {
            x = seatX(0) - width - margin;
            y = seatY(0) + (getSeatHeight(0) - height) / 2;
        }
        // Overlap with this seat's trick card. Even seats move the image left of the card. Odd
        // seats move it below the card, or center it below the avatar if that spot is lower than
        // avatar bottom plus margin.
        if (x + width >= trickCardX(seat) && x <= trickCardX(seat) + cardWidth() && y + height >= trickCardY(seat)
                && y <= trickCardY(seat) + cardHeight()) {
            if (seat % 2 == 0) {
                x = trickCardX(seat) - width - margin;
            } else {
                y = trickCardY(seat) + cardHeight() + margin;
                if (y > seatY(seat) + getSeatHeight(3) + margin) {
                    x = seatX(seat) + (getSeatWidth(seat) - width) / 2;
                    y = seatY(seat) + getSeatHeight(3) + margin;
                }
            }
        }
        // Avoids the trump icon drawn for this seat when the two rectangles overlap in both x and
        // y.
        int[] trump = trumpIconPosition(seat);
        int trumpX = trump[0];
        if (x + width >= trumpX && x <= trumpX + suitWidth()) {
            int bottom = y + height;
            int trumpY = trump[1];
            if (bottom >= trumpY && y <= trumpY + suitHeight()) {
                int side = seat % 2;
                // A side seat still at its avatar-centered height moves below the icon. Seat 0
                // sitting out moves above the icon when the icon ends left of trick card 0. Other
                // cases move sideways: left of the icon, or right of it for seat 1.
                if (side == 1 && y == seatY(seat) + (getSeatHeight(seat) - height) / 2) {
                    y = margin + (trump[1] + suitHeight());
                } else if (seat == 0 && game.isSittingOut() && trump[0] + suitWidth() < trickCardX(0)) {
                    y = trump[1] - height - margin;
                } else {
                    x = seat != 1 ? trump[0] - width - margin : trump[0] + suitWidth() + margin;
                    // After the sideways move, a side seat that now covers its trick card drops
                    // below that card.
                    if (side == 1 && x + width >= trickCardX(seat) && x <= trickCardX(seat) + cardWidth()
                            && bottom >= trickCardY(seat) && y <= trickCardY(seat) + cardHeight()) {
                        y = margin + (trickCardY(seat) + cardHeight());
                    }
                }
            }
        }
        // Seat 2's image lying left of both its trick card and avatar falls in the column where
        // drawScoreBars paints. The compact test repeats drawScoreBars' test, so both agree on
        // layout.
        if (seat == 2 && x < Math.min(trickCardX(2), seatX(2))) {
            int pad = scaleForScreen(3, 320);
            int barHeight = getImageHeight("points_counter_green");
            boolean compact = isNarrow()
                    && activity.navigationManager.getBannerBottom() + margin + barHeight * 3 + margin * 2 + pad * 5 > seatY(1);
            int barBottom = activity.navigationManager.getBannerBottom();
            // Pushes the image below three bar rows, or half that in the compact layout. With
            // margin 2, bar height 20 and pad 3 this is 2 + (2 + 20 + 6) * 3 = 86 px below the
            // banner, or 2 + 42 = 44 compact.
            y = Math.max(y, barBottom + margin + (margin + barHeight + pad * 2) * 3 / (compact ? 2 : 1));
            if (x + width >= trickCardX(seat) && x <= trickCardX(seat) + cardWidth() && barHeight + y >= trickCardY(seat)
                    && y <= trickCardY(seat) + cardHeight()) {
                x = Math.min(x, trickCardX(seat) - width - margin);
            }
        }
        return new int[]{x, y};
    }

    /**
     * X of the kitty card in column 0 to 2, with the OK button after card 2. The usable span
     * shrinks to clear a side bid menu while no trump is set. Example: span 10..610, card 80,
     * button 60, margin 2: step = min(82, 376 / 3 = 125) = 82, start = 10 + (600 - 160 - 246 - 60
     * - 4) / 2 = 75, giving 75, 157, 239.
     */
    private int kittyCardX(int index) {
        int left = tableLeft + margin;
        int right = tableRight - margin;
        if (game.trumpSuit < 0 && isMenuAtSide()) {
            if (menuLeft() < (tableLeft + tableRight) / 2) {
                left = Math.max(left, menuLeft() + menuWidth() + spacing + margin);
            } else {
                right = menuLeft() - spacing - margin;
            }
        }
        int maxStep = cardWidth() + margin;
        int space = right - left;
        int step = Math.min(maxStep, (space - getRoundButtonWidth() - cardWidth() * 2 - margin * 2) / 3);
        return left + (space - cardWidth() * 2 - step * 3 - getRoundButtonWidth() - margin * 2) / 2 + index * step;
    }

    /**
     * The kitty row shares the hand row's y. handCardX shifts the hand right of the kitty row
     * while it is shown.
     */
    private int kittyCardY() {
        return handCardY(0);
    }

    /**
     * Rebuilds the array without row index, keeping the order of the other rows. updateSlots
     * decrements its loop index after a call so the row that moved into this index is not skipped.
     * index must be a valid row.
     */
    private void removeSlot(int index) {
        int[][] slots = cardSlots;
        int[][] remaining = new int[slots.length - 1][];
        System.arraycopy(slots, 0, remaining, 0, index);
        int[][] current = cardSlots;
        System.arraycopy(current, index + 1, remaining, index, current.length - index - 1);
        cardSlots = remaining;
        needsRedraw = true;
    }

    private int pauseButtonX() {
        return tableRight - getRoundButtonWidth() - margin;
    }

    /**
     * Euclidean length of (a, b), truncated to int: 3 and 4 give 5, and 1 and 1 give 1.
     */
    private int distance(int a, int b) {
        return (int) Math.sqrt(a * a + b * b);
    }

    /**
     * The top button row starts at the table top when the banner ends left of the space for two
     * round buttons. Otherwise it starts below the banner.
     */
    private int topBarY() {
        if (activity.navigationManager.getBannerRight() < tableRight - (getRoundButtonWidth() + margin) * 2) {
            return tableTop + margin;
        }
        return activity.navigationManager.getBannerBottom() + margin;
    }

    /**
     * Returns a panel's left edge with the stored offset and any live drag added, keeping at least
     * margin of the panel on screen at each side. Outside a drag the correction is stored in
     * dragOffsetX, so the panel stays where it was clamped. Example: x 100, width 200, offset
     * -350, margin 2: left -250 is too far, so the offset becomes -298 and left becomes -198.
     */
    private int clampPanelX(int x, int width) {
        int offset = dragOffsetX;
        boolean moving = dragToMove;
        int left = x + ((moving ? touchX - downTouchX : 0) + offset);
        if (left + width < margin) {
            if (!moving) {
                dragOffsetX = offset + (margin - left - width);
            }
            left = margin - width;
        }
        if (left > tableWidth - margin) {
            if (!moving) {
                dragOffsetX += tableWidth - margin - left;
            }
            return tableWidth - margin;
        }
        return left;
    }

    /**
     * Runs once per frame before drawing. Voice-button touches are checked first and consume the
     * touch. Then come card picking and playing, panel drags, release actions in priority order
     * (the first match returns), and finally the back button.
     */
    private void handleInput() {
        if (!game.started && touchReleased) {
            keepScreenOn();
        }
        boolean online = game.started;
        // While online and a touch is on the voice button, the press is claimed here. The card and
        // button handlers below never see it.
        if (online && (touchActive || touchReleased) && isRoundButtonTouched(voiceButtonX(), voiceButtonY()) && game.isVoiceAvailable()) {
            // Away from the table, voice stays locked until achievementTracker.turnCount reaches
            // triggerThree; a triggerThree of 0 or less means no lock. The dialog text is
            // formatted with both numbers.
            if (touchDown && !game.isAtTable()) {
                AchievementTracker requirement = activity.sessionManager.achievementTracker;
                int required = requirement.triggerThree;
                if (required > 0 && requirement.turnCount < required) {
                    activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT,
                            String.format(activity.getString(R.string.voice_locked),
                                    Integer.valueOf(activity.sessionManager.achievementTracker.triggerThree),
                                    Integer.valueOf(activity.sessionManager.achievementTracker.turnCount)));
                    return;
                }
            }
            if (touchDown) {
                // 0 is PackageManager.PERMISSION_GRANTED. Without the permission, the request is
                // made with code 1 and this press records nothing. The user presses again once
                // permission is granted.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != 0) {
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 1);
                    return;
                }
                activity.feedbackManager.startRecording();
                recordingStopTime = 0L;
            }
            // Stays true while the finger remains on the button. onFrame stops the recorder on any
            // frame where this is false.
            recording = true;
            return;
        }
        // The first frame after the finger lifts or leaves sets the stop time one second ahead,
        // and only once, because the check requires it to still be 0.
        if (recording && (touchReleased || !touchActive) && recordingStopTime == 0L) {
            recordingStopTime = System.currentTimeMillis() + 1000L;
        }
        // ignoreTouch swallows exactly one release and clears itself.
        if (touchReleased) {
            if (game.ignoreTouch) {
                game.ignoreTouch = false;
                return;
            }
        }
        // Card interaction needs the local seat's turn, a seated player, the history viewer
        // closed, and one of states 1, 4, 11 or 14.
        if (game.turn == 0 && !game.isSittingOut() && historyIndex < 0) {
            int state = game.state;
            if ((state == 1 || state == 4 || state == 11 || state == 14) && (touchDown || touchActive || touchReleased)) {
                if (cardSlots != null) {
                    // topmost slot under the finger, or -1
                    int slot = cardSlots.length - 1;
                    // Walks from the last row, the one painted on top, and leaves slot at -1 when
                    // no card rectangle contains the touch.
                    for (; slot >= 0; slot--) {
                        int slotLeft = cardSlots[slot][1];
                        if (touchX < slotLeft || touchX >= slotLeft + cardWidth()) {
                            continue;
                        }
                        int slotTop = cardSlots[slot][2];
                        if (touchY < slotTop || touchY >= slotTop + cardHeight()) {
                            continue;
                        }
                        break;
                    }
                    // A new pick happens on touch down, or on every active frame when tapToPlay is
                    // on. Touching empty table clears the pick. In state 14 hand picks are
                    // skipped, because touches there choose pile cards on release.
                    if (touchDown || SaveManager.tapToPlay && touchActive) {
                        if (slot < 0) {
                            selectedCard = -1;
                        } else if (game.state != 14) {
                            int index = 0;
                            int[] hand;
                            while (true) {
                                hand = game.hands[0];
                                if (index >= hand.length || hand[index] == cardSlots[slot][0]) {
                                    break;
                                }
                                index++;
                            }
                            // The slot's card value is matched back to its index in hands[0], and
                            // only cards the game reports as legal can be picked. In state 4 a
                            // pick is also refused once the last swapCards entry is filled,
                            // because no kitty place is left.
                            if (index < hand.length && game.isLegalIndex(index)) {
                                if (game.state == 4) {
                                    int[] kitty = game.swapCards;
                                    if (kitty[kitty.length - 1] >= 0) {
                                        selectedCard = -1;
                                    } else {
                                        selectedCard = index;
                                    }
                                } else {
                                    selectedCard = index;
                                }
                            } else {
                                selectedCard = -1;
                            }
                        }
                    }
                    // On release with a pick, the card is played (states 1 and 11) or moved to the
                    // kitty (state 4, while room remains). This happens when tapToPlay is on, or
                    // when the card was dragged above the hand row. Every other release with a
                    // pick returns it to the hand.
                    if (touchReleased) {
                        if (selectedCard >= 0) {
                            if (SaveManager.tapToPlay || touchY < handCardY(0)) {
                                if (game.turn == 0) {
                                    int current = game.state;
                                    if (current == 1 || current == 11) {
                                        game.playCard(selectedCard, true);
                                    }
                                }
                                if (game.state == 4) {
                                    int[] kitty = game.swapCards;
                                    if (kitty[kitty.length - 1] < 0) {
                                        game.moveToKitty(selectedCard);
                                        selectedCard = -1;
                                        return;
                                    }
                                }
                            }
                            selectedCard = -1;
                            return;
                        }
                        // A release with no pick, in state 4, on a card in swapCards takes that
                        // card back into the hand.
                        int current = game.state;
                        if (current == 4 && slot >= 0) {
                            int index = 0;
                            int[] kitty;
                            while (true) {
                                kitty = game.swapCards;
                                if (index >= kitty.length || kitty[index] == cardSlots[slot][0]) {
                                    break;
                                }
                                index++;
                            }
                            if (index < kitty.length) {
                                // The game object is locked while its arrays change, the same lock
                                // held around updateSlots in onPrepare.
                                synchronized (game) {
                                    int[][] hands = game.hands;
                                    // The entries after the taken card shift left and the last
                                    // becomes -1, so filled entries stay packed at the front.
                                    // Taking 7 from [7, 12, -1] leaves [12, -1, -1]. This packing
                                    // is what the last-entry room checks rely on.
                                    hands[0] = appendInt(hands[0], game.swapCards[index]);
                                    int[] cards;
                                    while (true) {
                                        cards = game.swapCards;
                                        if (index >= cards.length - 1) {
                                            break;
                                        }
                                        int next = index + 1;
                                        cards[index] = cards[next];
                                        index = next;
                                    }
                                    cards[cards.length - 1] = -1;
                                    game.sortHands();
                                }
                            }
                        } else if (current == 14 && slot >= 0 && game.hands[0].length < 5) {
                            int index = 0;
                            int[] pile;
                            while (true) {
                                pile = game.pendingCards;
                                if (index >= pile.length || pile[index] == cardSlots[slot][0]) {
                                    break;
                                }
                                index++;
                            }
                            if (index < pile.length) {
                                synchronized (game) {
                                    int[][] hands = game.hands;
                                    hands[0] = appendInt(hands[0], game.pendingCards[index]);
                                    // The pile entry becomes -1 instead of being removed, so
                                    // pileCardX and pileCardY, which use the array length, keep
                                    // every other pile card in place. The fifth card moves the
                                    // game to state 15.
                                    game.pendingCards[index] = -1;
                                    game.sortHands();
                                    if (game.hands[0].length >= 5) {
                                        game.state = 15;
                                    }
                                }
                                activity.feedbackManager.playEffect(R.raw.card);
                            }
                        }
                    }
                }
            }
        }
        // A round-over panel drag begins only when the touch started inside the panel and has
        // moved, by |dx| + |dy|, more than a tenth of the smaller table side. On an 800x480 table
        // that is 48 px, so short taps still reach the release handlers.
        if (isRoundOver() && !dragToMove && historyIndex < 0 && (touchDown || touchActive || touchReleased)
                && Math.abs(touchX - downTouchX) + Math.abs(touchY - downTouchY) > Math.min(tableWidth, tableHeight) / 10) {
            if (downTouchX >= panelX && downTouchX <= panelX + panelWidth) {
                if (downTouchY >= panelY && downTouchY <= panelY + panelHeight) {
                    dragToMove = true;
                }
            }
        }
        // The finished drag is stored in the offsets, and that release is consumed so it triggers
        // nothing else.
        if (dragToMove && touchReleased) {
            dragOffsetX += touchX - downTouchX;
            dragOffsetY += touchY - downTouchY;
            dragToMove = false;
            return;
        }
        // Release actions follow. Every release clears the pick first, then the first matching
        // control handles it and returns.
        if (touchReleased) {
            selectedCard = -1;
            // While the bid menu is shown it takes every release, including releases that hit no
            // menu control, so nothing behind the menu reacts.
            if (isBidMenuShown() && historyIndex < 0) {
                if (hasSuitChoices()) {
                    // A suit button sets trump to that suit, sends the choice when online, and
                    // passes the turn.
                    for (int suit = 0; suit < 4; suit++) {
                        if (game.canFollowSuit(suit) && isRoundButtonTouched(suitButtonX(suit), suitButtonY())) {
                            activity.feedbackManager.playEffect(R.raw.click);
                            game.trumpSuit = suit;
                            if (game.started) {
                                game.sendDecision(false);
                            }
                            game.advanceTurn();
                            return;
                        }
                    }
                }
                // Rows are matched by the band between menuRowY(row) and menuRowY(row + 1). Row 0,
                // the alone checkbox, only exists together with the suit buttons.
                for (int row = !hasSuitChoices() ? 1 : 0; row < menuRowCount(); row++) {
                    if (touchX >= menuLeft() && touchX < menuLeft() + menuWidth() && touchY >= menuRowY(row)
                            && touchY < menuRowY(row + 1)) {
                        // Row 0 toggles game.alone. Once a partner has been called it refuses, and
                        // instead shows the alone_locked text in seat 2's bubble for 3 s through
                        // showSeatMessage.
                        if (row == 0) {
                            activity.feedbackManager.playEffect(R.raw.click);
                            if (!game.isPartnerCalled()) {
                                game.alone ^= true;
                                return;
                            }
                            showSeatMessage(R.string.alone_locked, 2);
                            return;
                        }
                        // A dealer stuck under stick the dealer may not pass and has to name a suit.
                        if (row == 1 && !game.canUseSeat()) {
                            return;
                        }
                        // Row 1 passes: alone is cleared, the pass is sent when online, and the
                        // turn advances.
                        if (row == 1) {
                            activity.feedbackManager.playEffect(R.raw.click);
                            game.alone = false;
                            if (game.started) {
                                game.sendDecision(false);
                            }
                            game.advanceTurn();
                            return;
                        }
                        // Rows past 1 clear alone and call forceDeal.
                        activity.feedbackManager.playEffect(R.raw.click);
                        game.alone = false;
                        game.forceDeal();
                        return;
                    }
                }
                return;
            }
            // The pause button opens the leave-game dialog when online and the menu when offline.
            if (isRoundButtonTouched(pauseButtonX(), topBarY())) {
                activity.feedbackManager.playEffect(R.raw.click);
                activity.showScreen(game.started ? Screen.DIALOG_LEAVE_GAME : Screen.MENU);
                return;
            }
            // The eye button opens the history at the newest trick. Offline the game is paused
            // while viewing, and closing the viewer resumes it.
            if (showEyeButton() && isRoundButtonTouched(eyeButtonX(), eyeButtonY())) {
                if (!game.started) {
                    game.pause();
                }
                activity.feedbackManager.playEffect(R.raw.click);
                int[][] history = game.trickHistory;
                historyIndex = history != null ? history.length : 0;
                return;
            }
            if (canUndo() && isRoundButtonTouched(undoButtonX(), undoButtonY())) {
                activity.feedbackManager.playEffect(R.raw.click);
                game.undoTrick();
                return;
            }
            // Share paints the whole overlay into a table-sized bitmap and paints the popup
            // fragment's view at popupPosition on top. It then crops to the table area, from the
            // banner bottom, or the table top in the narrow layout, and posts the crop. A failure
            // while painting the popup is swallowed, so the share still goes out without it.
            if (Constants.IS_NOT_AMAZON && isRoundButtonTouched(shareButtonX(), shareButtonY())) {
                activity.feedbackManager.playEffect(R.raw.click);
                Bitmap bitmap = Bitmap.createBitmap(tableWidth, tableHeight, Bitmap.Config.ARGB_8888);
                BitmapCanvas canvas = new BitmapCanvas(new Canvas(bitmap), activity.cacheManager.paint);
                drawOverlay(canvas);
                Fragment fragment = getFragmentManager().findFragmentByTag("POPUP");
                if (fragment != null && fragment.getView() != null) {
                    try {
                        int[] position = popupPosition(fragment.getView().getWidth(), fragment.getView().getHeight());
                        canvas.translate(position[0], position[1]);
                        fragment.getView().draw(canvas.canvas);
                    } catch (Exception e) {}
                }
                int top;
                if (!isNarrow()) {
                    top = activity.navigationManager.getBannerBottom();
                } else {
                    top = tableTop;
                }
                Bitmap cropped = Bitmap.createBitmap(tableRight - tableLeft, tableBottom - top, Bitmap.Config.ARGB_8888);
                new BitmapCanvas(new Canvas(cropped), activity.cacheManager.paint).drawBitmapAligned(bitmap, -tableLeft, -top, 20);
                activity.navigationManager.postAction(Screen.SHARE, cropped);
                return;
            }
            if (game.started && isRoundButtonTouched(chatButtonX(), chatButtonY())) {
                activity.feedbackManager.playEffect(R.raw.click);
                activity.showScreen(Screen.CHAT);
                return;
            }
            // While the history is shown, any other release clicks. The back arrow lowers the
            // index, the forward arrow raises it up to trickHistory.length, and a tap anywhere
            // else closes the viewer.
            if (historyIndex >= 0) {
                activity.feedbackManager.playEffect(R.raw.click);
                if (historyIndex > 0 && isRoundButtonTouched(arrowX(isRtl()), historyY())) {
                    historyIndex--;
                    return;
                }
                if (historyIndex <= game.trickHistory.length - 1 && isRoundButtonTouched(arrowX(!isRtl()), historyY())) {
                    historyIndex++;
                    return;
                }
                historyIndex = -1;
                if (!game.started) {
                    game.resume();
                    return;
                }
                return;
            }
            // With all three swapCards entries filled in state 4, the OK button confirms the
            // kitty, sends it when online, and moves to state 8.
            if (game.state == 4 && game.turn == 0 && !game.isSittingOut()) {
                int[] kitty = game.swapCards;
                if (kitty[kitty.length - 1] >= 0 && touchX >= okButtonX() && isRoundButtonTouched(okButtonX(), okButtonY())) {
                    activity.feedbackManager.playEffect(R.raw.click);
                    if (game.started) {
                        game.sendDecision(true);
                    }
                    activity.feedbackManager.playEffect(R.raw.card);
                    game.state = 8;
                    return;
                }
            }
            // In state 5 any release on the local turn makes the lead for seat 0.
            if (game.state == 5 && game.turn == 0 && !game.isSittingOut()) {
                activity.feedbackManager.playEffect(R.raw.click);
                game.makeLead(0);
                return;
            }
            // Online seat taps skip the local seat when seated, and skip empty seats unless the
            // viewer is at the table but sitting out, when an empty seat offers the take-seat
            // dialog. They also skip touches outside the avatar and any touch while the fragment
            // is not in the foreground.
            if (game.started) {
                for (int seat = 0; seat < game.playerCount; seat++) {
                    if (seat <= 0 && !game.isSittingOut() || game.isSeatEmpty(seat) && (!game.isAtTable() || !game.isSittingOut())
                            || (touchX < seatX(seat) || touchX >= seatX(seat) + getSeatWidth(seat) || touchY < seatY(seat)
                            || touchY >= seatY(seat) + getSeatHeight(seat) || !isForeground())) {
                        continue;
                    }
                    activity.feedbackManager.playEffect(R.raw.click);
                    if (game.isAtTable() && game.isSittingOut() && game.isSeatEmpty(seat)) {
                        activity.showScreenWithCode(Screen.DIALOG_TAKE_SEAT, seat);
                        return;
                    }
                    activity.showScreenWithCode(Screen.USER_MENU, activity.sessionManager.seatUserIds[seat]);
                    return;
                }
            }
            // State 16 reacts to any release with doubleDown.
            int state = game.state;
            if (state == 16) {
                activity.feedbackManager.playEffect(R.raw.click);
                game.doubleDown();
                return;
            }
            // State 19 opens the user menu for a tapped result avatar. Otherwise the release goes
            // to the match-end handling below.
            if (state == 19) {
                activity.feedbackManager.playEffect(R.raw.click);
                for (int seat = 0; seat < game.playerCount; seat++) {
                    if ((seat != 0 || game.isSittingOut()) && !game.isSeatEmpty(seat) && touchX >= resultSeatX(seat)
                            && touchX < resultSeatX(seat) + getSeatWidth(seat)
                            && touchY >= resultRowY() && touchY < resultRowY() + getSeatHeight(seat)) {
                        activity.showScreenWithCode(Screen.USER_MENU, activity.sessionManager.seatUserIds[seat]);
                        return;
                    }
                }
                // When the match is over with no player gone (lastAction < 0) and every seat is still
                // occupied, players get the game-over dialog (state 17) and spectators go to state
                // 18. Otherwise the room is left.
                if (game.isHost() && game.lastAction < 0) {
                    int userCount = activity.sessionManager.currentRoom.getUserCount();
                    if (userCount == game.playerCount) {
                        if (game.isSittingOut()) {
                            game.state = 18;
                        } else {
                            game.state = 17;
                            activity.showScreen(Screen.DIALOG_GAME_OVER);
                        }
                    } else {
                        activity.sessionManager.leaveCurrentRoom();
                        activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                    }
                } else {
                    activity.sessionManager.leaveCurrentRoom();
                    activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                }
            }
            if (game.state == 7) {
                activity.feedbackManager.playEffect(R.raw.click);
                game.onRoundEnd();
            }
        }
        // The back button first closes the history. Otherwise it repeats the release action of
        // states 7, 19 and 16, leads in state 5 on the local turn, does nothing in state 17, and
        // in any other state opens the leave dialog or the menu.
        if (backPressed) {
            if (historyIndex >= 0) {
                historyIndex = -1;
                if (!game.started) {
                    game.resume();
                    return;
                }
            } else {
                int current = game.state;
                if (current != 5) {
                    if (current == 7) {
                        game.onRoundEnd();
                        return;
                    }
                    if (current == 19) {
                        if (game.isHost() && game.lastAction < 0) {
                            int userCount = activity.sessionManager.currentRoom.getUserCount();
                            if (userCount == game.playerCount) {
                                if (game.isSittingOut()) {
                                    game.state = 18;
                                    return;
                                }
                                game.state = 17;
                                activity.showScreen(Screen.DIALOG_GAME_OVER);
                                return;
                            }
                        }
                        activity.sessionManager.leaveCurrentRoom();
                        activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
                        return;
                    }
                    if (current == 16) {
                        game.doubleDown();
                        return;
                    }
                    if (current != 17) {
                        activity.showScreen(game.started ? Screen.DIALOG_LEAVE_GAME : Screen.MENU);
                        return;
                    }
                } else if (game.turn == 0 && !game.isSittingOut()) {
                    game.makeLead(0);
                }
            }
        }
    }

    /**
     * Vertical counterpart of clampPanelX: keeps at least margin of the panel on screen, and
     * stores the correction in dragOffsetY outside a drag.
     */
    private int clampPanelY(int y, int height) {
        int top = y + (dragOffsetY + (dragToMove ? touchY - downTouchY : 0));
        int minTop;
        // Offline with a banner ad, the panel may not rise above the banner. Otherwise it may rise
        // until only margin of it remains.
        if (!game.started && activity.navigationManager.bannerAd != null) {
            minTop = activity.navigationManager.getBannerBottom() + margin + spacing;
        } else {
            minTop = margin - height;
        }
        if (top < minTop) {
            if (!dragToMove) {
                dragOffsetY += minTop - top;
            }
            top = minTop;
        }
        if (top > tableHeight - margin) {
            if (!dragToMove) {
                dragOffsetY += tableHeight - margin - top;
            }
            return tableHeight - margin;
        }
        return top;
    }

    /**
     * X of a seat's avatar in the results row. The gap shrinks from margin down to 1 px to fit.
     * Left to right the seats run from playerCount - 1 down to 0, and RTL reverses this. Example:
     * 4 seats 60 wide, table 400, spacing 10, margin 2: gap 2, row width 246, seat 0 at the far
     * right.
     */
    private int resultSeatX(int seat) {
        int gap = Math.max(1, Math.min(margin,
                (tableRight - tableLeft - spacing * 2 - game.playerCount * getSeatWidth(1)) / (game.playerCount + 1)));
        int rowWidth = game.playerCount * getSeatWidth(1) + (game.playerCount - 1) * gap;
        // The drag offsets are added here without clamping, so the avatars follow the panel while
        // it is dragged.
        return (tableRight + tableLeft - rowWidth) / 2 + (!isRtl() ? game.playerCount - seat - 1 : seat) * (getSeatWidth(1) + gap)
                + dragOffsetX + (dragToMove ? touchX - downTouchX : 0);
    }

    /**
     * The same clamped top that drawResults uses, so handleInput's avatar hit tests line up with
     * what is drawn.
     */
    private int resultRowY() {
        return clampPanelY((tableTop + tableBottom - resultPanelHeight()) / 2, resultPanelHeight());
    }

    private void drawCard(BitmapCanvas canvas, int card, int x, int y) {
        drawCardState(canvas, card, x, y, true, true);
    }

    /**
     * One avatar, one name line and a margin.
     */
    private int resultPanelHeight() {
        return getSeatHeight(1) + measureLineHeight(nameTextSize) + margin;
    }

    /**
     * Negative card values, used as empty markers throughout, draw nothing. A face-down card draws
     * the card back. A disabled card is dimmed only when the dimCards setting is on.
     */
    private void drawCardState(BitmapCanvas canvas, int card, int x, int y, boolean faceUp, boolean enabled) {
        if (card < 0) {
            return;
        }
        if (!faceUp) {
            drawButtonImage(canvas, "cards_back", x, y, 20);
            return;
        }
        activity.cacheManager.drawCardDetailed(canvas, card, x, y, SaveManager.deck, enabled || !SaveManager.dimCards,
                game.config.variant != 2);
    }

    /**
     * Width from the leftmost avatar's left edge to the rightmost avatar's right edge. The end
     * seats swap in RTL because resultSeatX mirrors the order.
     */
    private int resultPanelWidth() {
        return resultSeatX(isRtl() ? game.playerCount - 1 : 0) + getSeatWidth(game.playerCount - 1)
                - resultSeatX(!isRtl() ? game.playerCount - 1 : 0);
    }

    /**
     * Paints the other seats' hands fanned near their seats in states 16, 7, 17 and 18, and in 19
     * when lastAction is negative. Then it paints every card slot in row order. Seat 0's hand is
     * fanned only when sitting out, since otherwise it is already in the slots.
     */
    private void drawCards(BitmapCanvas canvas) {
        int state = game.state;
        if (state == 16 || state == 7 || state == 17 || state == 18 || state == 19 && game.lastAction < 0) {
            for (int seat = game.playerCount - 1; seat >= (!game.isSittingOut() ? 1 : 0); seat--) {
                if (game.hands[seat] != null) {
                    int centerX = seatX(seat) + getSeatWidth(seat) / 2;
                    int left = tableLeft + margin;
                    int right = tableRight - margin;
                    int y = handCardsY(seat);
                    // Seats 1 and 3 are kept to their own half of the table, and seat 2, when its
                    // fan would reach seat 1's avatar height, goes between the side avatars and
                    // left of the eye and undo buttons.
                    if (seat == 1) {
                        right = (tableLeft + tableRight) / 2 - margin;
                    }
                    if (seat == 3) {
                        left = (tableLeft + tableRight) / 2 + margin;
                    }
                    if (seat == 2 && cardHeight() + y >= seatY(1)) {
                        left = seatX(1) + getSeatWidth(1) + margin;
                        right = seatX(3) - margin;
                        if (y <= eyeButtonY() + getRoundButtonHeight()) {
                            right = Math.min(right, Math.min(eyeButtonX(), undoButtonX()) - margin);
                        }
                    }
                    if (seat == 0) {
                        left = seatX(1) + getSeatWidth(1) + margin;
                        right = seatX(3) - margin;
                    }
                    int step = cardStep();
                    int count = game.hands[seat].length;
                    int space = right - left - cardWidth();
                    int last = count - 1;
                    // The overlap step shrinks so the fan fits: with 5 cards, card 80, step 60 and
                    // a 400 px span, space 320 allows 80 per step, so 60 stays and the spread is
                    // 320. Math.max(1, last) keeps a single card from dividing by zero.
                    int shownStep = Math.min(step, space / Math.max(1, last));
                    int spread = cardWidth() + shownStep * last;
                    int start = centerX - spread / 2;
                    // The fan is centered under the avatar when that stays right of left, then
                    // pushed back left if it would pass right.
                    if (start >= left) {
                        left = start;
                    }
                    if (left + spread > right) {
                        left = right - spread;
                    }
                    for (int index = 0; index < count; index++) {
                        drawCard(canvas, game.hands[seat][SaveManager.reverseHand ? last - index : index], shownStep * index + left, y);
                    }
                }
            }
        }
        int[][] slots = cardSlots;
        if (slots != null) {
            for (int[] slot : slots) {
                drawCardState(canvas, slot[0], slot[1], slot[2], slot[5] != 0, slot[6] != 0);
            }
        }
    }

    /**
     * The dealer image is hidden in states 14 and 15, while the sidebar is sliding, and when
     * showDealer is off. On a jump frame it is drawn at the computed target, before animateDealer
     * snaps the stored position.
     */
    private void drawDealer(BitmapCanvas canvas) {
        int state = game.state;
        if (state != 14 && state != 15 && !(sidebarSlide > 0.0F) && SaveManager.showDealer) {
            int x = dealerX;
            int y = dealerY;
            if (dealerJump) {
                int[] position = dealerPosition(game.dealer);
                x = position[0];
                y = position[1];
            }
            drawButtonImage(canvas, "dealer", x, y, 20);
        }
    }

    /**
     * Round-end score panel, centered and draggable. It shows both team bars, filled by displayed
     * score over game.winScore, and each team's nonzero round points with a sign to their right.
     */
    private void drawScorePanel(BitmapCanvas canvas) {
        int[] points = {game.scoreFor(0), game.scoreFor(1)};
        int textSize = largeTextSize;
        int first = points[0];
        // The points column is sized from team 0's points when positive, else team 1's, formatted
        // with a sign.
        int pointsWidth = measureTextWidth(String.format("%+d", Integer.valueOf(first <= 0 ? points[1] : first)), textSize);
        int barWidth = (tableRight - tableLeft) / 3;
        int barHeight = getImageHeight("long_cell_empty");
        int pad = scaleForScreen(3, 320);
        int padding = pad * 2;
        int halfBar = barHeight / 2;
        int height = barHeight * 2 + (padding + halfBar) + padding;
        int width = pointsWidth + barWidth + (margin * 4 + padding);
        int panelLeft = clampPanelX((tableLeft + tableRight - width) / 2, width);
        // Centered, but kept above the hand strip with spacing to spare, then clamped and offset
        // by dragging.
        int panelTop = clampPanelY(Math.min((tableTop + tableBottom - height) / 2, handTop(false) - margin - height - spacing), height);
        drawPanel(canvas, panelLeft, panelTop, width, height);
        int barX = panelLeft + (margin + pad);
        int barY = panelTop + pad;
        // The digit size drops one step at a time until the tallest digits are under 90% of the
        // counter image height, stopping at 3.
        String sample = String.format("%d", Integer.valueOf(1234567890));
        int numberSize = largeTextSize;
        boolean fits = false;
        while (!fits) {
            canvas.paint.setTextSize(numberSize);
            Rect bounds = new Rect();
            canvas.paint.getTextBounds(sample, 0, sample.length(), bounds);
            if (numberSize > 3 && bounds.height() >= getImageHeight("points_counter_green") * 9 / 10) {
                numberSize--;
                continue;
            }
            fits = true;
        }
        for (int team = 0; team < 2; team++) {
            // Team 0 sits leaderShift rows down and team 1 sits 1 - leaderShift rows down, so at 0
            // team 0 is on top and the two cross while the value moves.
            int y = (int) (barY + (team + (team == 0 ? 1 : -1) * leaderShift) * (height - barHeight - padding));
            drawImageStretched(canvas, "bid_progress_back", barX - pad, y - pad, barWidth + padding, barHeight + padding);
            drawBar(canvas, "long_cell_empty", barX, y, barWidth);
            int filled = (int) (barWidth * shownScores[team] / game.winScore);
            if (filled > 0) {
                canvas.clipRect(barX, 0, filled, tableHeight);
                drawBar(canvas, BitmapCache.counterBackground(team == 0 ? SaveManager.ourColor : SaveManager.theirColor), barX, y, barWidth);
                canvas.restoreClip();
            }
            String score = String.format("%.0f", Float.valueOf(shownScores[team]));
            canvas.setColor(16776960);
            filled += 2;
            // The score text starts just past the fill's end, but never closer than its own width
            // plus 3 px to the bar's right end.
            int textX = barX + Math.min(filled, barWidth - measureTextWidth(score, numberSize) - 3);
            float textY = y + halfBar;
            drawTextSized(canvas, score, textX, textY, 6, numberSize);
            if (points[team] != 0) {
                canvas.setColor(0);
                drawTextSized(canvas, String.format("%+d", Integer.valueOf(points[team])), barX + barWidth + pad + margin, textY, 6, textSize);
            }
        }
    }

    /**
     * Trick-history panel. The text size first drops until the widest possible title plus two
     * arrow buttons fits the table width. The panel is then sized for a title line, a cross of up
     * to four cards and the longest wrapped lead line over all seats.
     */
    private void drawHistoryPanel(BitmapCanvas canvas) {
        if (historyIndex >= 0) {
            int textSize = nameTextSize;
            String format = getString(R.string.history_trick);
            String widest = String.format(format, Integer.valueOf(game.trickHistory.length), Integer.valueOf(game.trickHistory.length));
            for (; textSize > 1 && Math.max(measureTextWidth(widest, textSize), measureTextWidth(getString(R.string.history_up_card), textSize))
                    + margin * 2 + getRoundButtonWidth() * 2 > tableRight - tableLeft; textSize--) {}
            // Vertical padding holds half a card, or enough that the arrow buttons beside the
            // title fit, plus half a margin. historyY repeats this formula, so the arrows line up.
            int padding = Math.max(cardHeight() / 2, getRoundButtonHeight() - measureLineHeight(textSize)) + margin / 2;
            int offsetX = cardWidth() + margin;
            String title = historyIndex == 0 ? getString(R.string.history_up_card)
                    : String.format(getString(R.string.history_trick), Integer.valueOf(historyIndex), Integer.valueOf(game.trickHistory.length));
            int width = Math.max(tableLeft + tableRight - arrowX(true) * 2, measureTextWidth(title, textSize));
            int lines = 1;
            for (int seat = 0; seat < 4; seat++) {
                int formatId = seat == 0 && !game.isSittingOut() ? R.string.status_you_lead : R.string.status_other_leads;
                String[] wrapped = wrapText(String.format(getString(formatId), getSeatName(seat, game.started)),
                        tableRight - tableLeft - spacing * 2, textSize);
                for (String line : wrapped) {
                    width = Math.max(width, measureTextWidth(line, textSize));
                }
                lines = Math.max(lines, wrapped.length);
            }
            int doublePadding = padding * 2;
            int height = cardHeight() + doublePadding + (lines + 1) * measureLineHeight(textSize) + 1;
            int top = historyY();
            int centerX = (tableRight + tableLeft) / 2;
            drawPanel(canvas, centerX - width / 2, top, width, height);
            canvas.setColor(0);
            drawTextSized(canvas, title, centerX, top, 17, textSize);
            if (historyIndex > 0) {
                // Row entry 4 of a trickHistory row holds the seat that led. Entries 0 to 3 are
                // the cards by seat, and a negative entry draws nothing.
                String leadFormat = getString(game.trickHistory[historyIndex - 1][4] == 0 && !game.isSittingOut() ? R.string.status_you_lead : R.string.status_other_leads);
                String[] wrapped = wrapText(String.format(leadFormat, getSeatName(game.trickHistory[historyIndex - 1][4], game.started)),
                        tableRight - tableLeft - spacing * 2, textSize);
                for (int line = 0; line < wrapped.length; line++) {
                    drawTextSized(canvas, wrapped[line], centerX, top + height - (wrapped.length - line) * measureLineHeight(textSize), 17, textSize);
                }
            }
            // Arrows appear only where a step is possible, matching the bounds handleInput
            // enforces.
            if (historyIndex > 0) {
                drawRoundButton(canvas, isRtl() ? "key_arrow_left" : "key_arrow_right", arrowX(isRtl()), historyY());
            }
            if (historyIndex < game.trickHistory.length) {
                drawRoundButton(canvas, !isRtl() ? "key_arrow_left" : "key_arrow_right", arrowX(!isRtl()), historyY());
            }
            int cardsTop = top + measureLineHeight(textSize);
            // (dx, dy) pairs by seat around the center column: seat 0 low at two paddings, seats 1
            // and 3 left and right at one padding, seat 2 at the top.
            int[] offsets = {0, doublePadding, -offsetX, padding, 0, 0, offsetX, padding};
            // Index 0 shows only the up card, placed at the dealer's spot in the cross.
            if (historyIndex == 0) {
                int upCard = game.upCard;
                int cardX = centerX - cardWidth() / 2;
                int dealer = game.dealer;
                drawCard(canvas, upCard, cardX + offsets[dealer * 2], cardsTop + offsets[dealer * 2 + 1]);
                return;
            }
            for (int seat = 0; seat < 4; seat++) {
                int card = game.trickHistory[historyIndex - 1][seat];
                int cardX = centerX - cardWidth() / 2;
                drawCard(canvas, card, cardX + offsets[seat * 2], offsets[seat * 2 + 1] + cardsTop);
            }
        }
    }

    /**
     * Offline, share takes the second-from-right top slot when the eye button has dropped into the
     * right column, and sits under pause otherwise. Online it goes third from the right when the
     * space right of seat 2 is wider than the gap above seat 3, and at the right edge otherwise.
     */
    private int shareButtonX() {
        if (!game.started) {
            if (eyeButtonY() != topBarY()) {
                return tableRight - (getRoundButtonWidth() + margin) * 2;
            }
            return pauseButtonX();
        }
        if (tableRight - seatX(2) - getSeatWidth(2) > seatY(3) - tableTop) {
            return tableRight - (getRoundButtonWidth() + margin) * 3;
        }
        return tableRight - getRoundButtonWidth() - margin;
    }

    /**
     * Paints the other seats' avatars, and the local one only when sitting out. Online, a seat is
     * drawn only when this session counts its user in the current room, unless the viewer is not
     * in the game and inactive seats are not shown.
     */
    private void drawAvatars(BitmapCanvas canvas) {
        for (int seat = 0; seat < game.playerCount; seat++) {
            if (seat > 0 || game.isSittingOut()) {
                if (seat != 0 || game.isSittingOut()) {
                    if (!game.started || !game.isInGame() && !game.showInactive || activity.sessionManager.isCurrentRoomUser(seat)) {
                        int x = seatX(seat);
                        int y = seatY(seat);
                        boolean online = game.started;
                        int side = seat % 2;
                        drawAvatar(canvas, seat, x, y, online, side == 0);
                        // The partner of a lone caller is painted a second time through a color
                        // filter built from the background color, drawn over the first avatar.
                        if (game.alone && game.trumpSuit >= 0 && game.callerSeat == (seat + 2) % game.playerCount) {
                            canvas.paint.setColorFilter(new PorterDuffColorFilter(0x70000000 | SaveManager.backgroundColor, PorterDuff.Mode.SRC_IN));
                            drawAvatar(canvas, seat, seatX(seat), seatY(seat), game.started, side == 0);
                            canvas.paint.setColorFilter(null);
                        }
                    }
                }
                // While a seat's scoreValues timer is positive, its labels image sits at the
                // avatar's top-right corner. onFrame counts the timer down.
                int[] timers = game.scoreValues;
                if (timers != null && timers[seat] > 0) {
                    drawButtonImage(canvas, game.labels[seat], seatX(seat) + getSeatWidth(seat) - margin, seatY(seat) + margin, 24);
                }
            }
        }
    }

    /**
     * Mirror of shareButtonX. In the online narrow case the button is pushed down past two button
     * widths plus margins, under the buttons at the right edge.
     */
    private int shareButtonY() {
        if (!game.started) {
            if (eyeButtonY() != topBarY()) {
                return topBarY();
            }
            return topBarY() + getRoundButtonHeight() + margin;
        }
        int right = tableRight - seatX(2) - getSeatWidth(2);
        int seatTop = seatY(3);
        int top = tableTop;
        int gap;
        if (right > seatTop - top) {
            gap = margin;
        } else {
            top += getRoundButtonWidth() * 2;
            gap = margin * 3;
        }
        return top + gap;
    }

    /**
     * Result row: one avatar and one name per seat. Online, the name size drops until every seat
     * name fits one avatar width. Offline each name is shown as "--".
     */
    private void drawResults(BitmapCanvas canvas) {
        int height = resultPanelHeight();
        int top = clampPanelY((tableTop + tableBottom - height) / 2, height);
        drawPanel(canvas, clampPanelX((tableLeft + tableRight - resultPanelWidth()) / 2, resultPanelWidth()), top, resultPanelWidth(), height);
        int textSize = nameTextSize;
        if (game.started) {
            for (int seat = 0; seat < game.playerCount; seat++) {
                for (; textSize > 3 && measureTextWidth(getSeatName(seat, true), textSize) > getSeatWidth(1); textSize--) {}
            }
        }
        for (int seat = 0; seat < game.playerCount; seat++) {
            int x = resultSeatX(seat);
            drawAvatar(canvas, seat, x, top, game.started, seat % 2 == 0);
            canvas.setColor(0);
            drawTextSized(canvas, game.started ? getSeatName(seat, true) : "--", getSeatWidth(1) / 2 + x, getSeatHeight(1) + top + margin, 17, textSize);
        }
    }

    /**
     * The hand is drawn face down, and handCardX stops grouping it by suit, only in state 6 while
     * upCard is 24.
     */
    private boolean showHandFaces() {
        return game.state != 6 || game.upCard != 24;
    }

    /**
     * Just under the seat's avatar, but never lower than a third of a card above the table bottom.
     */
    private int handCardsY(int seat) {
        return Math.min(seatY(seat) + getSeatHeight(seat) + margin, tableBottom - cardHeight() / 3);
    }

    /**
     * The states in which handleInput allows panel drags and in which onFrame resets the drag on
     * entry.
     */
    private boolean isRoundOver() {
        int state = game.state;
        return state == 7 || state == 18 || state == 19 || state == 16;
    }

    /**
     * Top-left column: two team bars, then a five-cell trick counter. The column runs up to the
     * left of trick card 2 or seat 2's avatar, whichever is further left.
     */
    private void drawScoreBars(BitmapCanvas canvas) {
        int pad = scaleForScreen(3, 320);
        int top = activity.navigationManager.getBannerBottom() + margin;
        int available = Math.min(trickCardX(2), seatX(2)) - tableLeft;
        int barHeight = getImageHeight("points_counter_green");
        boolean compact;
        // The compact layout, used when three stacked rows would reach seat 1's avatar, puts the
        // bars and the counter side by side at two-thirds and one-third width.
        if (isNarrow() && barHeight * 3 + top + margin * 2 + pad * 5 > seatY(1)) {
            compact = true;
        } else {
            compact = false;
        }
        int barsWidth = compact ? (available - margin * 3) * 2 / 3 : available - margin * 2;
        int padding = pad * 2;
        int inner = barsWidth - padding;
        // The cell size is the smaller of a fifth of the inner width less margins and the cell
        // image height. The counter width is four steps plus one cell.
        int cell = Math.min((inner - margin * 4) / 5, getImageHeight("long_cell_empty"));
        int cellStep = Math.min((inner - cell) / 4, cell + pad);
        int cellsWidth = cellStep * 4 + cell;
        int barWidth;
        if (compact) {
            barWidth = Math.min(cellsWidth, available - margin * 3 - cellsWidth - pad * 4);
        } else {
            barWidth = cellsWidth;
        }
        int left = tableLeft;
        int free = available - cellsWidth;
        int x = left + (compact ? (free - barWidth - pad * 4) / 3 + pad : free / 2);
        String sample = String.format("%d", Integer.valueOf(1234567890));
        int numberSize = nameTextSize;
        boolean fits = false;
        while (!fits) {
            canvas.paint.setTextSize(numberSize);
            Rect bounds = new Rect();
            canvas.paint.getTextBounds(sample, 0, sample.length(), bounds);
            if (numberSize > 3 && bounds.height() >= getImageHeight("points_counter_green") * 9 / 10) {
                numberSize--;
                continue;
            }
            fits = true;
        }
        int state = game.state;
        // In states 14 and 15 the bars are drawn only if they end above the first pile row.
        if (state != 14 && state != 15 || (barHeight + padding) * 2 + top + margin < pileCardY(0, pileColumns())) {
            for (int team = 0; team < 2; team++) {
                int y = (int) ((team == 0 ? leaderShift : 1.0F - leaderShift) * (barHeight + margin + padding)) + top + pad;
                drawImageStretched(canvas, "bid_progress_back", x - pad, y - pad, barWidth + padding, barHeight + padding);
                drawBar(canvas, "long_cell_empty", x, y, barWidth);
                // The fill width is clamped to 0..barWidth, so scores above winScore or below zero
                // stay inside the bar.
                int filled = Math.max(0, Math.min(barWidth, (int) (barWidth * shownScores[team] / game.winScore)));
                if (filled > 0) {
                    canvas.clipRect(x, 0, filled, tableHeight);
                    drawBar(canvas, BitmapCache.counterBackground(team == 0 ? SaveManager.ourColor : SaveManager.theirColor), x, y, barWidth);
                }
                canvas.restoreClip();
                canvas.setColor(16773120);
                String score = String.format("%.0f", Float.valueOf(shownScores[team]));
                filled += 2;
                drawTextSized(canvas, score, x + Math.min(filled, barWidth - measureTextWidth(score, numberSize) - 3), y + barHeight / 2, 6, numberSize);
            }
            int cellsY;
            if (compact) {
                cellsY = top + (barHeight * 2 + padding + margin - barHeight) / 2;
                x = tableLeft + (available - cellsWidth - barWidth - pad * 4) * 2 / 3 + barWidth + pad * 3;
            } else {
                cellsY = top + ((margin + barHeight + padding) * 2 + pad);
            }
            if (!compact) {
                int current = game.state;
                if ((current == 14 || current == 15) && cellsY + barHeight + padding >= pileCardY(0, pileColumns())) {
                    return;
                }
            }
            drawImageStretched(canvas, "bid_progress_back", x - pad, cellsY - pad, cellsWidth + padding, barHeight + padding);
            // Cells fill from the left for tricks of seats 0 and 2 and from the right for seats 1
            // and 3. With 2 and 1 tricks, cells 0 and 1 take our color, cell 4 theirs, and cells 2
            // and 3 stay empty.
            for (int cellIndex = 0; cellIndex < 5; cellIndex++) {
                int[] tricks = game.tricksWon;
                drawBar(canvas, cellIndex < tricks[0] + tricks[2] ? BitmapCache.counterBackground(SaveManager.ourColor)
                                : cellIndex > 4 - (tricks[1] + tricks[3]) ? BitmapCache.counterBackground(SaveManager.theirColor) : "long_cell_empty",
                        x + cellIndex * cellStep, cellsY, cell);
            }
        }
    }

    /**
     * Paints the turn timer box and the status message above the hand row. Later checks override
     * earlier ones: recording beats every state text, and the server-wait text beats all of them.
     */
    private void drawMessage(BitmapCanvas canvas) {
        int textSize = messageTextSize;
        int lineHeight = measureLineHeight(textSize);
        int leftLimit = tableLeft;
        boolean timer = game.isTimerRunning();
        if (timer) {
            Rect padding = new Rect();
            scoreBack.getPadding(padding);
            // Seconds are rounded up: 1500 ms shows 2 and 1 ms shows 1. Negative time shows 0.
            String seconds = String.format("%d", Integer.valueOf(Math.max(0, (game.timeLeft + 999) / 1000)));
            int width = margin * 2 + measureTextWidth(seconds, textSize);
            int half = width / 2;
            int centerX = tableLeft + margin + padding.left + half;
            int y = bottomLimit() - margin - Math.max(padding.bottom + lineHeight, scoreBack.getMinimumHeight() / 2);
            // During the bid, if the bid menu covers the timer's left spot, the timer moves to the
            // right edge.
            int x = game.state == 6 && game.turn == 0 && menuLeft() - spacing <= centerX + half
                    && menuTop() + menuHeight() + spacing >= y
                    ? tableRight - margin - half - padding.right : centerX;
            canvas.drawNinePatch(scoreBack, x - half, y, width, lineHeight);
            canvas.setColor(0);
            // Reserves room for a two-digit timer, so a message near the left does not run under
            // it.
            leftLimit = tableLeft + margin * 4 + measureTextWidth(String.format("%d", Integer.valueOf(15)), textSize) + padding.left + padding.right;
            drawTextSized(canvas, seconds, x, y, 17, textSize);
        }
        int messageId;
        if (game.state == 4 && game.turn == 0 && !game.isSittingOut()) {
            messageId = R.string.status_discard;
        } else {
            messageId = -1;
        }
        if (game.state == 11 && game.turn == 0 && !game.isSittingOut()) {
            messageId = R.string.status_pick_card;
        }
        if (game.state == 5 && game.turn == 0 && !game.isSittingOut()) {
            messageId = R.string.status_order;
        }
        int state = game.state;
        if (state == 14) {
            messageId = R.string.status_pick_pile;
        }
        // States 1 and 2, or an online round waiting on another seat before trump is set, show
        // whose turn it is.
        if (state == 1 || state == 2 || game.started && (game.turn != 0 || game.isSittingOut()) && game.trumpSuit < 0) {
            if (game.turn == 0 && !game.isSittingOut()) {
                messageId = R.string.status_your_turn;
            } else {
                messageId = R.string.status_other_turn;
            }
        }
        if (game.state == 3) {
            if (game.turn == 0 && !game.isSittingOut()) {
                messageId = R.string.status_you_lead;
            } else {
                messageId = R.string.status_other_leads;
            }
        }
        if (game.state == 11 && (game.turn != 0 || game.isSittingOut())) {
            if (game.started && !game.isSeatEmpty(game.turn)) {
                messageId = R.string.status_waiting_for;
            }
        }
        int current = game.state;
        if (current == 7 || current == 19 || current == 16) {
            messageId = R.string.status_continue;
        }
        if (current == 18) {
            messageId = R.string.status_waiting_players;
        }
        if (recording) {
            messageId = R.string.status_recording;
        }
        String message;
        if (game.started) {
            LobbyConnection session = activity.sessionManager;
            if (!session.gamePaused && !session.gameLocked) {
                // Seconds since the last server ping. From 10 s on it replaces the status text,
                // unless the session is paused or locked.
                int waited = (int) ((activity.layoutManager.lastFrameTime - session.lastPingTime) / 1000L);
                if (waited >= 10) {
                    message = String.format(getString(R.string.waiting_server), Integer.valueOf(waited));
                } else {
                    message = null;
                }
            } else {
                message = null;
            }
        } else {
            message = null;
        }
        if (message == null && messageId >= 0) {
            String format = getString(messageId);
            message = String.format(format, getSeatName(game.turn, game.started));
        }
        if (message != null && message.length() != 0) {
            Rect padding = new Rect();
            scoreBack.getPadding(padding);
            int horizontalPadding = padding.left + padding.right + margin * 2;
            int left = tableLeft;
            int right = tableRight;
            int centerX = (left + right) / 2;
            // With no separate message row, the message is centered in the space right of trick
            // card 0, and in states 1 to 3 it may not reach left past that card.
            if (!hasMessageRow()) {
                centerX = (tableRight + trickCardX(0) + cardWidth()) / 2;
                int now = game.state;
                if (now == 1 || now == 2 || now == 3) {
                    leftLimit = trickCardX(0) + cardWidth();
                }
            }
            // The widest text that stays centered is twice the nearer side's room. A longer
            // message uses the whole span from leftLimit to right and hugs the side its center was
            // on.
            int maxWidth = Math.min(right - centerX, centerX - leftLimit) * 2 - horizontalPadding;
            if (measureTextWidth(message, textSize) > maxWidth) {
                maxWidth = right - leftLimit - horizontalPadding;
                if (centerX < (leftLimit + right) / 2) {
                    centerX = leftLimit + horizontalPadding / 2 + Math.min(maxWidth, measureTextWidth(message, textSize)) / 2;
                } else {
                    centerX = right - horizontalPadding / 2 - Math.min(maxWidth, measureTextWidth(message, textSize)) / 2;
                }
            }
            String[] lines = wrapText(message, maxWidth, textSize);
            // The box rises with the line count, keeping its padding or half its minimum height
            // above bottomLimit.
            int y = bottomLimit() - margin - Math.max(padding.bottom + lines.length * lineHeight,
                    (scoreBack.getMinimumHeight() + lines.length * lineHeight) / 2);
            // The box is at least 60% of the smaller of maxWidth and the table height, and grows
            // to the longest line.
            int width = Math.min(maxWidth, tableHeight) * 6 / 10;
            for (String line : lines) {
                width = Math.max(width, measureTextWidth(line, textSize));
            }
            canvas.drawNinePatch(scoreBack, centerX - width / 2, y, width, lines.length * lineHeight);
            canvas.setColor(0);
            for (int line = 0; line < lines.length; line++) {
                drawTextSized(canvas, lines[line], centerX, y + line * lineHeight, 17, textSize);
            }
        }
    }

    /**
     * Round notice centered between the side avatars, wrapped to that width. It sits at
     * side-avatar height unless it would reach seat 2's hand, when it goes between seat 2's hand
     * and seat 1's hand, then clamped and made draggable.
     */
    private void drawRoundNotice(BitmapCanvas canvas) {
        int textSize = nameTextSize;
        String format = getString(R.string.round_notice);
        int player = game.turn;
        boolean online = game.started;
        String[] lines = wrapText(String.format(format, getSeatName(player, online && (player != 0 || game.isSittingOut()))),
                seatX(3) - seatX(1) - getSeatWidth(1) - spacing * 2, textSize);
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, measureTextWidth(line, textSize));
        }
        int lineHeight = measureLineHeight(textSize);
        int height = lines.length * lineHeight;
        int x = clampPanelX((tableLeft + tableRight - width) / 2, width);
        int y = seatY(1) + (getSeatHeight(1) - height) / 2;
        int top = clampPanelY(y <= handCardsY(2) + cardHeight() + spacing
                ? Math.min(handCardsY(2) + cardHeight() + spacing + margin, handCardsY(1) - height - spacing - margin) : y, height);
        drawPanel(canvas, x, top, width, height);
        canvas.setColor(0);
        for (int line = 0; line < lines.length; line++) {
            drawTextSized(canvas, lines[line], x + width / 2, line * lineHeight + top, 17, textSize);
        }
    }

    /**
     * Gap between suit groups in the hand: a full card plus margin, wider than the 3/4-card
     * cardStep, so groups read apart.
     */
    private int suitGap() {
        return cardWidth() + margin;
    }

    /**
     * The trump icon is drawn at the seat that called trump, using trumpIconPosition.
     */
    private void drawTrumpSuit(BitmapCanvas canvas) {
        if (game.trumpSuit < 0) {
            return;
        }
        int[] position = trumpIconPosition(game.callerSeat);
        drawSuit(canvas, game.trumpSuit, position[0], position[1], 20);
    }

    /**
     * Even seats use the center column. Seat 1 sits left and seat 3 right by card width plus
     * margin, reduced so a side avatar still fits outside.
     */
    private int trickCardX(int seat) {
        int centerX = (tableLeft + tableRight - cardWidth()) / 2;
        if (seat % 2 == 0) {
            return centerX;
        }
        int width = cardWidth();
        int free = centerX - tableLeft - margin;
        int offset = Math.min(width + margin, free - getSeatWidth(1) - margin);
        // In the narrow layout before trump is set, or in state 10, side cards are pushed as far
        // out as the avatar and, when shown, the dealer image allow.
        if (game.trumpSuit >= 0 && game.state != 10 || !isNarrow()) {
            return centerX + (seat == 1 ? -1 : 1) * offset;
        }
        return centerX + (seat != 1 ? 1 : -1)
                * Math.max(offset, centerX - tableLeft - margin - getSeatWidth(1) - margin
                - (SaveManager.showDealer ? getImageWidth("dealer") + margin : 0));
    }

    /**
     * X of a seat's avatar. Seat 1 slides left by sidebarSlide: at 1 it ends at -width, fully off.
     * Seat 3 moves from tableRight - width - margin at 0 to tableWidth at 1.
     */
    private int seatX(int seat) {
        if (seat == 0) {
            if (game.isSittingOut()) {
                // Sitting out, seat 0 is centered when two cards, two avatars and the message fit
                // under the banner, and otherwise goes left of trick card 0.
                if (activity.navigationManager.getBannerBottom() + cardHeight() * 2 + getSeatHeight(0) * 2 + messageHeight + margin * 4 < tableBottom) {
                    return (tableLeft + tableRight - getSeatWidth(seat)) / 2;
                }
                return trickCardX(0) - margin - getSeatWidth(0);
            }
            return tableLeft + margin;
        }
        if (seat == 2) {
            int x;
            // Seat 2 is tested at slide 0, so its x does not move while sliding. It is centered
            // when its trick card lies fully below the avatar, and otherwise sits right of the
            // center card, with an extra card width when that still leaves room for a button.
            if (trickCardY(seat) >= seatYAt(seat, 0.0F) + getSeatHeight(seat)) {
                x = (tableLeft + tableRight - getSeatWidth(seat)) / 2;
            } else if (trickCardY(3) < seatYAt(seat, 0.0F) + getSeatHeight(seat)) {
                int right = (tableLeft + tableRight + cardWidth()) / 2 + margin + cardWidth() + getSeatWidth(2) + (getRoundButtonWidth() + margin);
                if (right <= tableRight) {
                    x = (tableLeft + tableRight + cardWidth()) / 2 + cardWidth() + margin * 2;
                } else {
                    x = (tableLeft + tableRight + cardWidth()) / 2 + margin;
                }
            } else {
                x = (tableLeft + tableRight + cardWidth()) / 2 + margin;
            }
            // An avatar at banner height is pushed right of the banner.
            if (seatYAt(seat, 0.0F) < activity.navigationManager.getBannerBottom()) {
                return Math.max(x, activity.navigationManager.getBannerRight() + margin);
            }
            return x;
        }
        if (seat == 1) {
            int left = tableLeft;
            return left + margin - (int) (sidebarSlide * (left + margin + getSeatWidth(1)));
        }
        return tableWidth - (int) ((getSeatWidth(3) + margin + tableWidth - tableRight) * (1.0F - sidebarSlide));
    }

    /**
     * Y of a seat's trick card from a center and an offset. Seat 0 is at center + offset, seat 2
     * at center - offset - card height, and side seats are centered on center. After each
     * adjustment the offset is recomputed so seat 0's card still ends at least margin above the
     * bottom limit.
     */
    private int trickCardY(int seat) {
        int bottom;
        if (!game.isSittingOut()) {
            bottom = tableBottom - (cardHeight() + margin) - (hasMessageRow() ? messageHeight + margin : 0);
        } else {
            bottom = handTop(true);
        }
        // The center starts mid-table but leaves room for seat 0's card and two margins above
        // bottom.
        int center = Math.min((tableBottom + tableTop) / 2, bottom - cardHeight() - margin * 2);
        int offset = Math.min(cardHeight() / 2 + margin, bottom - cardHeight() - margin - center);
        // When seat 2's card and avatar crowd the top buttons and the top card would reach the
        // avatar, the center moves halfway between the avatar's bottom and the bottom limit, if
        // two cards and three margins fit there.
        if (trickCardX(2) + cardWidth() + getSeatWidth(2) + margin * 2 > tableRight - (getRoundButtonWidth() + margin) * 2) {
            int seatBottom = (activity.navigationManager.getBannerRight() > trickCardX(2) ? activity.navigationManager.getBannerBottom() : tableTop)
                    + getSeatHeight(2) + margin;
            if (center - offset - cardHeight() < margin + seatBottom && bottom - seatBottom > cardHeight() * 2 + margin * 3) {
                center = (bottom + seatBottom) / 2;
                offset = Math.min(cardHeight() / 2 + margin, center - cardHeight() - margin - seatBottom);
            }
        }
        // When the card row would reach seat 2's avatar and half the table cannot hold 1.5 cards,
        // the avatar and two buttons, the center moves below the avatar.
        if (center - cardHeight() / 2 < seatY(2) + getSeatHeight(2) + margin
                && cardWidth() * 3 / 2 + margin * 2 + getSeatWidth(2) > (tableRight - tableLeft) / 2 - (getRoundButtonWidth() + margin) * 2) {
            center = Math.min(seatY(2) + getSeatHeight(2) + margin + cardHeight() / 2, bottom - cardHeight() - margin * 2);
            offset = Math.min(cardHeight() / 2 + margin, bottom - cardHeight() - margin - center);
        }
        // If the top card would still rise above the banner, or the table top when the banner does
        // not reach it, the cards are recentered between there and the bottom limit.
        if (center - offset - cardHeight() < (activity.navigationManager.getBannerRight() > trickCardX(2) ? activity.navigationManager.getBannerBottom() : tableTop)) {
            center = ((activity.navigationManager.getBannerRight() > trickCardX(2) ? activity.navigationManager.getBannerBottom() : tableTop) + bottom) / 2;
            offset = Math.min(cardHeight() / 2 + margin, bottom - cardHeight() - margin - center);
        }
        // When the banner reaches over the left side card, the center is pushed down to clear the
        // banner.
        if (center - cardHeight() / 2 < activity.navigationManager.getBannerBottom() + margin && activity.navigationManager.getBannerRight() > trickCardX(1)) {
            center = activity.navigationManager.getBannerBottom() + cardHeight() / 2 + margin;
            offset = Math.min(cardHeight() / 2 + margin, bottom - cardHeight() - margin - center);
        }
        int shift;
        if (seat % 2 == 1) {
            shift = cardHeight() / 2;
        } else {
            if (seat == 0) {
                return center + offset;
            }
            center -= offset;
            shift = cardHeight();
        }
        return center - shift;
    }

    /**
     * Uses the current slide. seatX passes 0 instead when it needs seat 2's resting height.
     */
    private int seatY(int seat) {
        return seatYAt(seat, sidebarSlide);
    }

    /**
     * Seat 2 sits at the top and rises by slide * (height + top), so at 1 it is fully above. Side
     * seats are centered on their trick card and capped above the hand strip. Seat 0 sits above
     * the hand, or at the bottom when sitting out.
     */
    private int seatYAt(int seat, float slide) {
        int top = margin;
        if (seat == 2) {
            // Narrow with room right of the banner for the avatar and two buttons: the avatar
            // starts at the table top when 2.5 cards fit below, otherwise at margin alone. In
            // other layouts it starts below the banner.
            if (isNarrow() && activity.navigationManager.getBannerRight() + margin + getSeatWidth(2) + (getRoundButtonWidth() + margin) * 2 < tableRight) {
                if (tableTop + cardHeight() * 5 / 2 + margin * 2 < tableBottom) {
                    top += tableTop;
                }
            } else {
                top += activity.navigationManager.getBannerBottom();
            }
            return top - (int) (slide * (getSeatHeight(2) + top));
        }
        int side = seat % 2;
        if (side == 1) {
            int y = trickCardY(seat) + cardHeight() / 2 - getSeatHeight(seat) / 2;
            int maxY = (game.isSittingOut() ? tableBottom - messageHeight - margin : handTop(false)) - getSeatHeight(seat) - margin;
            if (seat == 3) {
                // Seat 3 is kept under the right-hand button column, one button row below chat, or
                // two when online and the share button is stacked under chat.
                int rows = !Constants.IS_NOT_AMAZON || !game.started
                        || tableRight - seatX(2) - getSeatWidth(2) >= Math.min((getRoundButtonWidth() + margin) * 3, maxY - tableTop) ? 1 : 2;
                y = Math.max(y, chatButtonY() + rows * (getRoundButtonHeight() + margin));
            }
            return Math.min(y, maxY);
        }
        if (!game.isSittingOut()) {
            return handCardY(0) - getSeatHeight(seat) - margin;
        }
        return tableBottom - getSeatHeight(0) - margin - (!isNarrow() ? messageHeight + margin : 0);
    }

    /**
     * Top-left point of the trump icon beside a seat, laid out like dealerPosition. Seat 2 also
     * avoids trick cards 2 and 3 and the eye, voice and undo buttons. Seats outside 0 to 3 get (0,
     * 0).
     */
    private int[] trumpIconPosition(int seat) {
        int width = suitWidth();
        int height = suitHeight();
        int x = 0;
        int y;
        if (seat != 0) {
            if (seat != 1) {
                if (seat != 2) {
                    if (seat != 3) {
                        y = 0;
                    } else {
                        x = seatX(3) - width - margin;
                        y = seatY(3) + (getSeatHeight(3) - height) / 2;
                    }
                } else {
                    x = (tableLeft + tableRight - width) / 2;
                    int top = seatY(2) + (getSeatHeight(2) - height) / 2;
                    if (x < trickCardX(2)) {
                        x = trickCardX(2) + margin;
                    }
                    if (x < activity.navigationManager.getBannerRight()) {
                        top = Math.max(top, activity.navigationManager.getBannerBottom() + margin);
                    }
                    if (x + width >= seatX(2)) {
                        top = Math.max(top, seatY(2) + getSeatHeight(2) + margin);
                    }
                    // Checks trick cards 2 and 3 in turn. Overlap by half an icon moves it right
                    // of that card, or right of seat 2's avatar when the card reaches past it.
                    // After each check it drops below the avatar if it now sits under it.
                    for (int other = 2; other <= 3; other++) {
                        int halfWidth = width / 2;
                        if (x + halfWidth >= trickCardX(other) && x - halfWidth <= trickCardX(other) + cardWidth()) {
                            int halfHeight = height / 2;
                            if (top + halfHeight >= trickCardY(other) && top - halfHeight < trickCardY(other) + cardHeight()) {
                                if (x < seatX(2) + getSeatWidth(2) && trickCardX(other) + cardWidth() + margin >= seatX(2) + getSeatWidth(2)) {
                                    x = seatX(2) + getSeatWidth(2) + margin;
                                    top = seatY(2) + (getSeatHeight(2) - height) / 2;
                                } else {
                                    x = trickCardX(other) + cardWidth() + margin;
                                }
                            }
                        }
                        if (x + width >= seatX(2) && x < seatX(2) + getSeatWidth(2)) {
                            top = Math.max(top, seatY(2) + getSeatHeight(2) + margin);
                        }
                    }
                    int right = x + width;
                    // An icon that reaches the right button column drops below the eye button, and
                    // online also below the voice button. Offline, one reaching the undo button
                    // drops below that.
                    if (right > eyeButtonX()) {
                        top = Math.max(top, eyeButtonY() + getRoundButtonHeight() + margin);
                        if (game.started) {
                            top = Math.max(top, voiceButtonY() + getRoundButtonHeight() + margin);
                        }
                    }
                    y = !game.started && right > undoButtonX() ? Math.max(top, undoButtonY() + getRoundButtonHeight() + margin) : top;
                }
            } else {
                x = seatX(1) + getSeatWidth(1) + margin;
                y = seatY(1) + (getSeatHeight(1) - height) / 2;
            }
        } else {
            if (!game.isSittingOut()) {
                x = (tableLeft + tableRight - width) / 2;
                y = handCardY(0) - height - margin - (hasMessageRow() ? messageHeight + margin : 0);
            } else {
                x = seatX(0) - width - margin;
                y = seatY(0) + (getSeatHeight(0) - height) / 2;
            }
            // Seat 0's icon moves left of trick card 0 when they overlap.
            if (x + width >= trickCardX(0) && height + y > trickCardY(0) && y < trickCardY(0) + cardHeight()) {
                x = trickCardX(0) - width - margin;
            }
        }
        // In the wide layout, a side seat's icon that overlaps its trick card is centered under
        // the avatar.
        if (seat % 2 == 1 && !isNarrow() && x + width > trickCardX(seat) && x < trickCardX(seat) + cardWidth()) {
            x = seatX(seat) + (getSeatWidth(seat) - width) / 2;
            y = seatY(seat) + getSeatHeight(seat) + margin;
        }
        return new int[]{x, y};
    }

    /**
     * X of display position index in the local hand. Same-suit cards are cardStep apart, and suit
     * groups are suitGap apart when faces are shown. Example, card 80: five cards split 3 and 2
     * give a spread of 82 + 3 * 60 = 262, and position 3 (first of the second suit, one gap before
     * it) lands at left + 2 * 60 + 82 = left + 202.
     */
    private int handCardX(int index) {
        int step = cardStep();
        int gap = suitGap();
        int[][] hands = game.hands;
        int kittyCount = 0;
        int count = hands[0].length;
        boolean grouped = showHandFaces();
        int gapsBefore = 0;
        int groups;
        // Counts suit changes between neighbors in display order. gapsBefore counts those at or
        // before index.
        if (grouped) {
            groups = 1;
            for (int card = 1; card < count; card++) {
                int suit = game.suitOf(game.hands[0][handIndex(card)]);
                if (suit != game.suitOf(game.hands[0][handIndex(card - 1)])) {
                    groups++;
                    if (index >= card) {
                        gapsBefore++;
                    }
                }
            }
        } else {
            groups = 1;
        }
        int left = tableLeft + margin;
        // While the kitty row is up on the local turn, the hand starts right of the last filled
        // kitty card plus the OK button.
        if (game.turn == 0) {
            int state = game.state;
            if (state == 4 || state == 5 || state == 8 || state == 9) {
                // Counts the filled swapCards entries, at most 3. This relies on filled entries
                // being packed at the front.
                for (; kittyCount < 3 && game.swapCards[kittyCount] >= 0; kittyCount++) {}
                int kittyRight = (kittyCount > 0 ? kittyCardX(kittyCount - 1) + cardWidth() : kittyCardX(kittyCount)) + getRoundButtonWidth();
                left = margin * 2 + kittyRight;
            }
        }
        int gapCount = groups - 1;
        int stepCount = count - groups;
        int spread = gapCount * gap + stepCount * step;
        int right = tableRight - margin;
        if (game.trumpSuit < 0 && isMenuAtSide()) {
            if (menuLeft() < (tableLeft + tableRight) / 2) {
                left = Math.max(left, menuLeft() + menuWidth() + spacing + margin);
            } else {
                right = menuLeft() - spacing - margin;
            }
        }
        int space = right - left;
        // An oversized spread scales step and gap by the same factor until the last card still
        // fits.
        if (spread > space - cardWidth() && spread > 0) {
            step = step * (space - cardWidth()) / spread;
            gap = gap * (space - cardWidth()) / spread;
        }
        // The hand is centered when that keeps it right of left. It is shifted left if it would
        // pass right.
        int total = cardWidth() + stepCount * step + gapCount * gap;
        int centered = (tableLeft + tableRight - total) / 2;
        if (centered >= left) {
            left = centered;
        }
        return (left + total > right ? right - total : left) + (index - gapsBefore) * step + gapsBefore * gap;
    }

    private int undoButtonX() {
        return tableRight - (getRoundButtonWidth() + margin) * 2;
    }

    /**
     * Every hand card shares one y. The bottom margin is dropped in the narrow layout when the
     * table does not reach the full height.
     */
    private int handCardY(int index) {
        return tableBottom - cardHeight() - (isNarrow() && tableBottom != tableHeight ? 0 : margin);
    }

    private int undoButtonY() {
        return topBarY() + getRoundButtonHeight() + margin;
    }

    /**
     * The history arrows frame a span sized to the wider of the up-card title and a sample trick
     * title built with 5s, at least a card wide and capped at the table width minus two buttons.
     * The left arrow is drawn one button width further left, so its right edge meets the span.
     */
    private int arrowX(boolean leftSide) {
        String format = getString(R.string.history_trick);
        Integer five = 5;
        String sample = String.format(format, five, five);
        int max = Math.max(measureTextWidth(getString(R.string.history_up_card), nameTextSize), measureTextWidth(sample, nameTextSize));
        return (tableRight + tableLeft
                + (leftSide ? -1 : 1) * Math.min(Math.max(max, cardWidth()) + margin * 2, tableRight - tableLeft - getRoundButtonWidth() * 2)) / 2
                + (leftSide ? -getRoundButtonWidth() : 0);
    }

    /**
     * Panel top for the history viewer, using drawHistoryPanel's height with one lead line. It is
     * centered, but kept below the banner.
     */
    private int historyY() {
        int textSize = nameTextSize;
        int height = (Math.max(cardHeight() / 2, getRoundButtonHeight() - measureLineHeight(textSize)) + margin / 2) * 2 + cardHeight()
                + measureLineHeight(textSize) * 2 + 1;
        return Math.max((tableTop + tableBottom - height) / 2, activity.navigationManager.getBannerBottom() + spacing + margin);
    }

    /**
     * The eye button is offered once trump is set, or in state 6 while the dealer has no played
     * card.
     */
    private boolean showEyeButton() {
        return game.trumpSuit >= 0 || game.state == 6 && game.playedCards[game.dealer] < 0;
    }

    /**
     * Finds or creates the slot for a card value. A known card with an unchanged target keeps its
     * position and only updates face and enabled. A new target restarts its animation from where
     * it is now. New cards are inserted at (x, y).
     */
    private void moveSlot(int position, int card, int x, int y, int targetX, int targetY, boolean faceUp, boolean enabled) {
        int[] entry = {card, x, y, targetX, targetY, faceUp ? 1 : 0, enabled ? 1 : 0, x, y};
        int direction = 1;
        if (cardSlots != null) {
            int index = 0;
            while (index < cardSlots.length && cardSlots[index][0] != card) {
                index++;
            }
            if (index < cardSlots.length) {
                int[] slot = cardSlots[index];
                if (slot[3] == targetX && slot[4] == targetY) {
                    if (slot[6] != entry[6] || slot[5] != entry[5]) {
                        needsRedraw = true;
                    }
                    slot[6] = entry[6];
                    slot[5] = entry[5];
                } else {
                    // Copies target x, target y, face up and enabled, row entries 3 to 6, then
                    // records the current position as the new start.
                    System.arraycopy(entry, 3, slot, 3, 4);
                    int[] moved = cardSlots[index];
                    moved[7] = moved[1];
                    moved[8] = moved[2];
                    needsRedraw = true;
                }
                int[][] slots = cardSlots;
                if (position >= slots.length) {
                    position = slots.length - 1;
                }
                // The row moves to the requested draw position, clamped to the last row, by
                // shifting the rows between one place. Moving row 1 to 3 shifts rows 2 and 3 down
                // to 1 and 2.
                if (position >= 0 && position != index) {
                    needsRedraw = true;
                    int[] moving = slots[index];
                    if (index >= position) {
                        direction = -1;
                    }
                    while (index != position) {
                        int next = index + direction;
                        cardSlots[index] = cardSlots[next];
                        index = next;
                    }
                    cardSlots[position] = moving;
                }
                return;
            }
        }
        // A card not yet in any slot is added at position, or at the end when position is out of
        // range.
        needsRedraw = true;
        int[][] slots = cardSlots;
        if (slots == null) {
            position = 0;
        } else if (position < 0 || position > slots.length) {
            position = slots.length;
        }
        cardSlots = insertRow(slots, position, entry);
    }

    private boolean canUndo() {
        return game.canStartRound();
    }

    /**
     * Start equals target, so a new card appears in place, while an existing one glides to the new
     * spot.
     */
    private void placeSlot(int position, int card, int x, int y, boolean faceUp, boolean enabled) {
        moveSlot(position, card, x, y, x, y, faceUp, enabled);
    }

    /**
     * True when at least one of the four suits can be chosen. This decides whether the suit button
     * row and the alone row exist.
     */
    private boolean hasSuitChoices() {
        for (int suit = 0; suit < 4; suit++) {
            if (game.canFollowSuit(suit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offline, when seat 2's avatar reaches into the two-button area, the eye button moves under
     * pause. Otherwise it takes the second-from-right top slot.
     */
    private int eyeButtonX() {
        if (!game.started && tableRight - getRoundButtonWidth() * 2 - margin * 3 <= seatX(2) + getSeatWidth(2)) {
            return pauseButtonX();
        }
        return tableRight - (getRoundButtonWidth() + margin) * 2;
    }

    private int eyeButtonY() {
        if (!game.started && tableRight - getRoundButtonWidth() * 2 - margin * 3 <= seatX(2) + getSeatWidth(2)) {
            return topBarY() + getRoundButtonHeight() + margin;
        }
        return topBarY();
    }

    private void onSlotsUpdated() {}

    /**
     * Keeps cardSlots in step with the game each frame. It first drops slots whose card is no
     * longer anywhere on the table, then places cards in paint order: trick cards from the leader,
     * pile, kitty, other hands in state 15, kitty row, the local hand, and the picked card last. A
     * final animation step runs when elapsed > 0.
     */
    private void updateSlots(int elapsed) {
        if (resetSlots) {
            resetSlots = false;
            cardSlots = null;
        }
        if (cardSlots != null) {
            for (int slot = 0; slot < cardSlots.length; slot++) {
                int card = cardSlots[slot][0];
                int index;
                if (game.hands[0] != null) {
                    index = 0;
                    while (index < game.hands[0].length && game.hands[0][index] != card) {
                        index++;
                    }
                } else {
                    index = 0;
                }
                int[] hand = game.hands[0];
                // A card not in the local hand stays only while it is found in the kitty row
                // (local turn, states 4, 5, 8, 9), the played cards, the pile (states 14, 15), the
                // kitty, or another seat's hand in state 15.
                if (hand == null || index >= hand.length) {
                    // keep the slot only while the card is still somewhere on the table
                    boolean found;
                    if (game.turn == 0) {
                        int state = game.state;
                        if ((state == 4 || state == 5 || state == 8 || state == 9) && game.swapCards != null) {
                            int position = 0;
                            while (position < game.swapCards.length && game.swapCards[position] != card) {
                                position++;
                            }
                            found = position < game.swapCards.length;
                        } else {
                            found = false;
                        }
                    } else {
                        found = false;
                    }
                    if (!found) {
                        int seat = 0;
                        while (seat < game.playerCount && game.playedCards[seat] != card) {
                            seat++;
                        }
                        found = seat < game.playerCount;
                    }
                    if (!found) {
                        int state = game.state;
                        if ((state == 14 || state == 15) && game.pendingCards != null) {
                            int position = 0;
                            while (position < game.pendingCards.length && game.pendingCards[position] != card) {
                                position++;
                            }
                            found = position < game.pendingCards.length;
                        }
                    }
                    if (!found && game.kitty != null) {
                        int position = 0;
                        while (position < game.kitty.length && game.kitty[position] != card) {
                            position++;
                        }
                        found = position < game.kitty.length;
                    }
                    if (game.state == 15) {
                        for (int seat = 1; seat < game.playerCount; seat++) {
                            if (!found && game.hands[seat] != null) {
                                int position = 0;
                                while (position < game.hands[seat].length && game.hands[seat][position] != card) {
                                    position++;
                                }
                                found = position < game.hands[seat].length;
                            }
                        }
                    }
                    if (!found) {
                        removeSlot(slot);
                        slot--;
                    }
                }
            }
        }
        // position counts placed slots, so moveSlot reorders rows to match this pass. Slots that
        // are not placed again keep their rows after the placed ones.
        int position = 0;
        for (int turn = 0; turn < game.playerCount; turn++) {
            int seat = (game.trickLeader + turn) % game.playerCount;
            // In state 12, trick cards keep a slot only on the local turn.
            if (game.playedCards[seat] >= 0 && (game.state != 12 || game.turn == 0)) {
                int targetX = trickCardX(seat);
                int targetY = trickCardY(seat);
                int startX;
                int startY;
                // In state 2, the card of the seat whose turn it is starts off screen on that
                // seat's side and flies in.
                if (game.state == 2 && seat == game.turn) {
                    startX = offscreenX(seat);
                    startY = offscreenY(seat);
                } else {
                    startX = targetX;
                    startY = targetY;
                }
                int state = game.state;
                // In states 3, 10 and 12, every trick card flies off screen toward the seat in
                // game.turn.
                if (state == 3 || state == 10 || state == 12) {
                    targetX = offscreenX(game.turn);
                    targetY = offscreenY(game.turn);
                }
                int card = game.playedCards[seat];
                // The up card stays face down in state 10 until trump is set.
                boolean faceUp = card != game.upCard || game.state != 10 || game.trumpSuit >= 0;
                moveSlot(position, card, startX, startY, targetX, targetY, faceUp, true);
                position++;
            }
        }
        int state = game.state;
        if (state == 14 || state == 15) {
            int columns = pileColumns();
            for (int index = 0; index < game.pendingCards.length; index++) {
                int card = game.pendingCards[index];
                if (card >= 0) {
                    placeSlot(position, card, pileCardX(index, columns), pileCardY(index, columns), false, true);
                    position++;
                }
            }
        }
        // Kitty cards are parked face down off screen at the dealer's side.
        if (game.kitty != null) {
            for (int index = 0; index < game.kitty.length; index++) {
                int card = game.kitty[index];
                if (card >= 0) {
                    placeSlot(position, card, offscreenX(game.dealer), offscreenY(game.dealer), false, true);
                    position++;
                }
            }
        }
        if (game.state == 15) {
            for (int seat = 1; seat < game.playerCount; seat++) {
                for (int index = 0; index < game.hands[seat].length; index++) {
                    int card = game.hands[seat][index];
                    if (card >= 0) {
                        placeSlot(position, card, offscreenX(seat), offscreenY(seat), false, true);
                        position++;
                    }
                }
            }
        }
        // Kitty row for the local turn: placed face up in states 4 and 5, flying face down to the
        // dealer in state 8, and flying back face up in state 9.
        if (game.turn == 0 && !game.isSittingOut()) {
            int current = game.state;
            if (current == 4 || current == 5 || current == 8 || current == 9) {
                for (int index = 0; index < 3; index++) {
                    if (game.swapCards[index] >= 0) {
                        int x = kittyCardX(index);
                        int y = kittyCardY();
                        if (game.turn == 0) {
                            int now = game.state;
                            if (now == 4 || now == 5) {
                                placeSlot(position, game.swapCards[index], x, y, true, true);
                                position++;
                            }
                        }
                        if (game.state == 8) {
                            moveSlot(position, game.swapCards[index], x, y, offscreenX(game.dealer), offscreenY(game.dealer), false, true);
                            position++;
                        }
                        if (game.state == 9) {
                            moveSlot(position, game.swapCards[index], offscreenX(game.dealer), offscreenY(game.dealer), x, y, true, true);
                            position++;
                        }
                    }
                }
            }
        }
        if (!game.isSittingOut() && game.hands[0] != null) {
            for (int index = 0; index < game.hands[0].length; index++) {
                if (selectedCard != handIndex(index)) {
                    boolean enabled;
                    // On the local turn in state 1, illegal cards are disabled. Every card is
                    // disabled while game.alone is set, callerSeat is 2 and trump is set.
                    if (game.turn != 0 || game.state != 1 || game.isLegalIndex(handIndex(index))) {
                        enabled = !game.alone || game.callerSeat != 2 || game.trumpSuit < 0;
                    } else {
                        enabled = false;
                    }
                    placeSlot(position, game.hands[0][handIndex(index)], handCardX(index), handCardY(index), showHandFaces(), enabled);
                    position++;
                }
            }
        }
        if (!game.isSittingOut()) {
            int selected = selectedCard;
            if (selected >= 0) {
                int[] hand = game.hands[0];
                if (hand != null && selected < hand.length) {
                    // With tapToPlay, the picked card rises a quarter card in its hand spot. When
                    // dragging, it is centered on the finger with its bottom at the finger. Either
                    // way y is the lower of that spot and a limit: the finger position for
                    // tapToPlay, or the banner bottom or one card above the top when dragging.
                    int x = SaveManager.tapToPlay ? handCardX(handIndex(selected)) : touchX - cardWidth() / 2;
                    int y;
                    int limit;
                    if (SaveManager.tapToPlay) {
                        y = handCardY(handIndex(selectedCard)) - cardHeight() / 4;
                        limit = touchY - cardHeight() * 3 / 4;
                    } else {
                        y = touchY - cardHeight();
                        limit = x < activity.navigationManager.getBannerRight() ? activity.navigationManager.getBannerBottom() : -cardHeight();
                    }
                    placeSlot(position, game.hands[0][selectedCard], x, Math.max(y, limit), true, true);
                }
            }
        }
        if (elapsed > 0) {
            animateSlots(elapsed);
        }
    }

    /**
     * Height estimate for the side-menu test: a suit button row, three rows with margins, and one
     * small hint line.
     */
    private int menuHeightEstimate() {
        return getRoundButtonHeight() + (rowHeight + margin) * 3 + measureLineHeight(smallTextSize);
    }

    /**
     * The voice button sits left of chat in the same row.
     */
    private int voiceButtonX() {
        return chatButtonX() - getRoundButtonWidth() - margin;
    }

    private int voiceButtonY() {
        return chatButtonY();
    }

    /**
     * The bid menu takes input in state 6 on the local turn, with a seated player and the fragment
     * in the foreground.
     */
    private boolean isBidMenuShown() {
        return game.state == 6 && game.turn == 0 && !game.isSittingOut() && isForeground();
    }

    private int cardHeight() {
        return activity.cacheManager.getCardHeight();
    }

    /**
     * Moves each slot along the straight line from its start (entries 7, 8) to its target. Per
     * frame it covers max(1, max(w, h) / 2 * elapsed / ((100 - animationSpeed) * 10 + 1)): on
     * 800x480 at speed 50 and 16 ms that is 400 * 16 / 501 = 12 px. The new point is the target
     * plus the start offset scaled by remaining / total, so the path stays straight.
     */
    private void animateSlots(int elapsed) {
        if (cardSlots != null) {
            for (int index = 0; index < cardSlots.length; index++) {
                int[] slot = cardSlots[index];
                int x = slot[1];
                int targetX = slot[3];
                if (x != targetX || slot[2] != slot[4]) {
                    int remaining = distance(x - targetX, slot[2] - slot[4]);
                    int total = distance(slot[7] - slot[3], slot[8] - slot[4]);
                    int left = Math.max(remaining
                            - Math.max(1, Math.max(tableWidth, tableHeight) / 2 * elapsed / ((100 - SaveManager.animationSpeed) * 10 + 1)), 0);
                    int endX = slot[3];
                    slot[1] = endX + (slot[7] - endX) * left / total;
                    int endY = slot[4];
                    slot[2] = endY + left * (slot[8] - endY) / total;
                }
            }
        }
    }

    private int cardWidth() {
        return activity.cacheManager.getCardWidth();
    }

    /**
     * Same speed as animateSlots, but it interpolates from the current point toward the target
     * with remaining as the divisor. The branch only runs when the points differ, so remaining is
     * positive.
     */
    private void animateDealer(int elapsed) {
        if (SaveManager.showDealer) {
            int[] target = dealerPosition(game.dealer);
            if (dealerJump) {
                needsRedraw = true;
                dealerJump = false;
                dealerX = target[0];
                dealerY = target[1];
            }
            int x = dealerX;
            int targetX = target[0];
            if (x != targetX || dealerY != target[1]) {
                needsRedraw = true;
                int remaining = distance(x - targetX, dealerY - target[1]);
                int left = Math.max(remaining - Math.max(1, Math.max(tableWidth, tableHeight) / 2 * elapsed / ((100 - SaveManager.animationSpeed) * 10 + 1)),
                        0);
                int endX = target[0];
                dealerX = endX + (dealerX - endX) * left / remaining;
                int endY = target[1];
                dealerY = endY + left * (dealerY - endY) / remaining;
            }
        }
    }

    /**
     * Overlap between neighboring cards of one suit: three quarters of a card, so a quarter of
     * each covered card stays visible.
     */
    private int cardStep() {
        return cardWidth() * 3 / 4;
    }

    /**
     * Steps value toward target by at most step, never past it: 3.9 toward 5 with step 0.5 gives
     * 4.4. It flags a redraw while the two differ.
     */
    private float approach(float value, int target, float step) {
        float goal = target;
        if (value != goal) {
            needsRedraw = true;
        }
        if (value < goal) {
            return Math.min(value + step, goal);
        }
        return Math.max(value - step, goal);
    }

    /**
     * A separate message row is used when not narrow and when the message, two cards and four
     * margins fit between the banner and the bottom limit.
     */
    private boolean hasMessageRow() {
        return !isNarrow() && bottomLimit() - messageHeight - cardHeight() * 2 - margin * 4 >= activity.navigationManager.getBannerBottom();
    }

    /**
     * Maps a display position to a hand array index, reversed when reverseHand is set: with 5
     * cards, 0 maps to 4. Applying it twice gives the original index.
     */
    private int handIndex(int index) {
        if (SaveManager.reverseHand) {
            return game.hands[0].length - 1 - index;
        }
        return index;
    }

    private int chatButtonX() {
        return pauseButtonX();
    }

    /**
     * Top of the bottom strip. It is the bottom limit, less the message row when the row exists or
     * onlyIfRow is false. A sitting-out viewer whose seat 0 is centered gets that avatar's top
     * instead.
     */
    private int handTop(boolean onlyIfRow) {
        int offset = 0;
        if (game != null && !game.isSittingOut() || seatX(0) + getSeatWidth(0) < (tableLeft + tableRight) / 2) {
            int bottom = bottomLimit();
            if (hasMessageRow() || !onlyIfRow) {
                offset = margin + messageHeight;
            }
            return bottom - offset;
        }
        return seatY(0);
    }

    private int chatButtonY() {
        return topBarY() + getRoundButtonHeight() + margin;
    }

    private int okButtonX() {
        return kittyCardX(2) + cardWidth() + margin;
    }

    public void hidePlayerList() {
        playerListShown = false;
    }

    /**
     * Pile columns are spaced with free space split into columns + 1 equal gaps, or overlap evenly
     * when they do not fit. The last row is centered by its own card count: 7 cards in 3 columns
     * leave (6 % 3) + 1 = 1 card in the last row, centered.
     */
    public int pileCardX(int index, int columns) {
        int free = tableRight - tableLeft - cardWidth() * columns;
        int step;
        if (free < 0) {
            step = (tableRight - tableLeft - cardWidth()) / Math.max(1, columns - 1);
        } else {
            step = free / (columns + 1) + cardWidth();
        }
        int row = index / columns;
        int size = game.pendingCards.length;
        int inRow = row == (size - 1) / columns ? (size - 1) % columns + 1 : columns;
        return (tableLeft + tableRight - cardWidth() - (inRow - 1) * step) / 2 + index % columns * step;
    }

    public void applyDisplayMode(MainActivity activity) {
        if (!SaveManager.showNavigationBar && SaveManager.tapToPlay) {
            activity.navigationManager.hideSystemBars();
        }
    }

    /**
     * Pile rows sit between the top button row, or the banner if lower, and the hand strip, spaced
     * like pileCardX.
     */
    public int pileCardY(int index, int columns) {
        int rows = (game.pendingCards.length + columns - 1) / columns;
        int top = Math.max(activity.navigationManager.getBannerBottom(), topBarY() + getRoundButtonHeight()) + margin;
        int space = handTop(false) - margin - top;
        int free = space - cardHeight() * rows;
        int step;
        if (free < 0) {
            step = (space - cardHeight()) / Math.max(1, rows - 1);
        } else {
            step = free / (rows + 1) + cardHeight();
        }
        return top + (space - cardHeight() - (rows - 1) * step) / 2 + index / columns * step;
    }

    /**
     * Chooses the column count with the best score. A count that fits scores its smaller spare
     * pixels per card in width or height, and one that does not fit scores an overlap ratio. A tie
     * keeps the fewer columns. When the height holds only one card, every card goes in one row.
     */
    public int pileColumns() {
        int space = handTop(false) - Math.max(activity.navigationManager.getBannerBottom(), topBarY() + getRoundButtonHeight()) - margin * 2;
        if (space <= cardHeight()) {
            return game.pendingCards.length;
        }
        if (tableRight - tableLeft <= cardWidth()) {
            return 1;
        }
        int best = -1;
        double bestScore = 0.0;
        for (int columns = 1; columns <= game.pendingCards.length; columns++) {
            int rows = (game.pendingCards.length + columns - 1) / columns;
            double score;
            if (tableRight - tableLeft >= cardWidth() * columns && space >= cardHeight() * rows) {
                score = Math.min((tableRight - tableLeft) / columns - cardWidth(), space / rows - cardHeight());
            } else {
                score = Math.min((double) (tableRight - tableLeft - cardWidth()) / columns / cardWidth(),
                        (double) (space - cardHeight()) / rows / cardHeight());
            }
            if (best < 0 || score > bestScore) {
                best = columns;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Paints the bid menu panel: a row of buttons for the suits that can be chosen, the alone
     * checkbox row, pass and further rows, and a hint when ordering up is possible and hints are
     * on.
     */
    public void drawBidMenu(BitmapCanvas canvas) {
        if (game.state == 6 && game.turn == 0 && !game.isSittingOut()) {
            drawPanel(canvas, menuLeft(), menuTop(), menuWidth(), menuHeight());
            if (hasSuitChoices()) {
                for (int suit = 0; suit < 4; suit++) {
                    if (game.canFollowSuit(suit)) {
                        drawRoundButton(canvas, "suit" + suit, suitButtonX(suit), suitButtonY());
                    }
                }
            }
            int left = menuLeft();
            int width = menuWidth();
            int height = rowHeight;
            int[] labels = {R.string.bid_go_alone, R.string.bid_pass, R.string.bid_go_under};
            int textSize = nameTextSize;
            Rect padding = new Rect();
            buttonBack.getPadding(padding);
            // One text size serves every row. It drops until each label fits its row: the checkbox
            // row leaves two checkbox widths free, and the other rows leave the button padding.
            for (int row = !hasSuitChoices() ? 1 : 0; row < menuRowCount(); row++) {
                for (; textSize > 3 && measureTextWidth(getString(labels[row]), textSize)
                        > width - (row == 0 ? getImageWidth("ingame_checkbox_off") * 2 : padding.left + padding.right); textSize--) {}
            }
            for (int row = !hasSuitChoices() ? 1 : 0; row < menuRowCount(); row++) {
                int top = menuRowY(row);
                boolean pressed = touchActive && touchX >= menuLeft() && touchX < menuLeft() + menuWidth() && touchY >= menuRowY(row)
                        && touchY < menuRowY(row + 1);
                if (row != 0) {
                    canvas.drawNinePatch(pressed ? buttonPressed : buttonBack, left, top, width, height);
                }
                canvas.setColor(0);
                if (row == 0) {
                    // The checkbox sits a quarter of the way into the space the label leaves. The
                    // checked image is drawn over the unchecked one while alone is set.
                    int boxX = left + (width - measureTextWidth(getString(labels[row]), textSize)) / 4;
                    int boxY = top + height / 2;
                    drawButtonImage(canvas, "ingame_checkbox_off", boxX, boxY, 3);
                    if (game.alone) {
                        drawButtonImage(canvas, "ingame_checkbox_on", left + (width - measureTextWidth(getString(labels[row]), textSize)) / 4, boxY, 3);
                    }
                }
                drawTextSized(canvas, getString(labels[row]), left + width / 2, top + height / 2, 3, textSize);
            }
            if (game.canOrderUp() && game.showHint) {
                int y = menuRowY(menuRowCount() - 1) + rowHeight + measureLineHeight(nameTextSize) / 2;
                String hint = getString(R.string.bid_hint);
                int hintSize;
                for (hintSize = smallTextSize; hintSize > 0 && measureTextWidth(hint, hintSize) > width; hintSize--) {}
                canvas.setColor(0);
                drawTextSized(canvas, hint, left + width / 2, y, 3, hintSize);
            }
        }
    }

    /**
     * Copies game.scores into the displayed values with no animation and sets leaderShift and
     * sidebarSlide directly to their end values for the current state.
     */
    public void resetScores() {
        int[] scores = game.scores;
        int first = scores[0];
        int second = scores[1];
        shownScores = new float[]{first, second};
        leaderShift = first >= second ? 0.0F : 1.0F;
        int state = game.state;
        sidebarSlide = state != 14 && state != 15 ? 0.0F : 1.0F;
    }

    /**
     * Requests the ad width. In the narrow layout it narrows step by step while the ad would
     * collide: first to leave two buttons, then to half the table plus half a card, then to the
     * space left of the center card less a margin.
     */
    public void requestAd() {
        int width = tableRight - tableLeft;
        if (isNarrow()) {
            if (tableTop + activity.navigationManager.getAdSize(width).getHeightInPixels(activity) + getSeatHeight(3)
                    + getRoundButtonHeight() * 2 + margin * 3 > handTop(false)) {
                width = tableRight - tableLeft - getRoundButtonWidth() * 2 - margin * 3;
            }
            if (tableTop + activity.navigationManager.getAdSize(width).getHeightInPixels(activity) + getSeatHeight(2)
                    + cardHeight() * 2 + margin * 3 > handTop(true)) {
                width = (tableRight - tableLeft + cardWidth()) / 2;
            }
            if (tableTop + activity.navigationManager.getAdSize(width).getHeightInPixels(activity) + cardHeight() * 2 + margin * 3 > handTop(true)) {
                width = (tableRight - tableLeft - cardWidth()) / 2 - margin;
            }
        }
        activity.showScreenWithCode(Screen.DISPLAY_AD, width);
    }

    /**
     * Puts a string id in seat's bubble for 3000 ms. onFrame counts the time down, and drawBubbles
     * shows it while the time is positive, or at any time before trump is set.
     */
    public void showSeatMessage(int messageId, int seat) {
        game.trickBonus[seat] = messageId;
        game.pendingBonus[seat] = 3000;
    }

    /**
     * Must run before the first frame: game is bound first because every measurement below reads
     * it. The first updateSlots runs under the game's monitor, and its exceptions are swallowed so
     * a half-ready game does not stop the screen from opening.
     */
    @Override
    public void onPrepare() {
        game = activity.gameController;
        bubbleBack = (NinePatchDrawable) getDefaultIcon(R.drawable.bubble);
        scoreBack = (NinePatchDrawable) getDefaultIcon(R.drawable.score_frame);
        buttonBack = (NinePatchDrawable) getDefaultIcon(R.drawable.menu_button_normal);
        buttonPressed = (NinePatchDrawable) getDefaultIcon(R.drawable.menu_button_pressed);
        margin = scaleForScreen(2, 320);
        Rect padding = new Rect();
        buttonBack.getPadding(padding);
        // Bid menu row height, the largest of the three sizes described on the field.
        rowHeight = Math.max(Math.max(buttonBack.getMinimumHeight(), measureLineHeight(nameTextSize) + padding.top + padding.bottom),
                getImageHeight("ingame_checkbox_on"));
        scoreBack.getPadding(padding);
        messageTextSize = (int) getResources().getDimension(R.dimen.message_text_size);
        // Message row height: the frame's minimum height, or one line of message text plus the
        // frame padding if larger.
        messageHeight = Math.max(scoreBack.getMinimumHeight(), padding.bottom + padding.top + measureLineHeight(messageTextSize));
        historyIndex = -1;
        selectedCard = -1;
        try {
            synchronized (game) {
                updateSlots(0);
            }
        } catch (Exception e) {}
        resetScores();
        dealerJump = true;
        requestAd();
        onSlotsUpdated();
        recording = false;
    }

    /**
     * X of a suit button. Only suits that can be chosen get buttons, ordered by suitOrder and
     * centered in the menu. Example: three buttons 60 wide with margin 2 in a 184 px menu leave no
     * extra room, so the second in order sits at left + 62.
     */
    public int suitButtonX(int suit) {
        int count = 0;
        int before = 0;
        for (int other = 0; other < 4; other++) {
            if (game.canFollowSuit(other)) {
                count++;
                int[] order = game.suitOrder;
                if (order[other] < order[suit]) {
                    before++;
                }
            }
        }
        int left = menuLeft();
        int free = menuWidth() - getRoundButtonWidth() * count;
        count--;
        return left + (free - count * margin) / 2 + before * (getRoundButtonWidth() + margin);
    }

    public void drawSuit(BitmapCanvas canvas, int suit, int x, int y, int anchor) {
        drawButtonImage(canvas, "suit" + suit, x, y, anchor);
    }

    public int suitButtonY() {
        return menuTop();
    }

    public int suitHeight() {
        return getImageHeight("suit0");
    }

    /**
     * Paint order: background, round buttons, dealer, score bars, avatars, message, trump icon, OK
     * button, cards, bubbles, bid menu, then the state panels and the history viewer last, so the
     * viewer covers everything below it.
     */
    @Override
    public void drawOverlay(BitmapCanvas canvas) {
        drawBackground(canvas);
        drawRoundButton(canvas, "key_pause", pauseButtonX(), topBarY());
        if (Constants.IS_NOT_AMAZON) {
            drawRoundButton(canvas, "key_share", shareButtonX(), shareButtonY());
        }
        if (showEyeButton()) {
            drawRoundButton(canvas, "key_eye", eyeButtonX(), eyeButtonY());
        }
        if (canUndo()) {
            drawRoundButton(canvas, "key_undo", undoButtonX(), undoButtonY());
        }
        if (game.started) {
            drawRoundButton(canvas, "key_chat", chatButtonX(), chatButtonY());
            if (game.isVoiceAvailable()) {
                drawRoundButton(canvas, "key_voice", voiceButtonX(), voiceButtonY());
            }
        }
        drawDealer(canvas);
        drawScoreBars(canvas);
        drawAvatars(canvas);
        drawMessage(canvas);
        drawTrumpSuit(canvas);
        // OK shows on the local turn in state 4 once the last swapCards entry is filled, matching
        // the tap check in handleInput.
        if (game.turn == 0 && game.state == 4) {
            int[] kitty = game.swapCards;
            if (kitty[kitty.length - 1] >= 0) {
                drawRoundButton(canvas, "key_OK", okButtonX(), okButtonY());
            }
        }
        drawCards(canvas);
        drawBubbles(canvas);
        drawBidMenu(canvas);
        int state = game.state;
        if (state == 7 || state == 18) {
            drawScorePanel(canvas);
        }
        if (game.state == 16) {
            drawRoundNotice(canvas);
        }
        if (game.state == 19) {
            drawResults(canvas);
        }
        drawHistoryPanel(canvas);
    }

    public int suitWidth() {
        return getImageWidth("suit0");
    }

    /**
     * Speech bubbles under each shown avatar. Chat lines whose timer is below the seat's bonus
     * timer come first, then the bonus text, then the remaining chat lines. A trump suit symbol is
     * put into the bonus text when trump is set.
     */
    public void drawBubbles(BitmapCanvas canvas) {
        char[] suits = {'\u2660', '\u2665', '\u2663', '\u2666'};
        for (int seat = !game.isSittingOut() ? 1 : 0; seat < game.playerCount; seat++) {
            boolean online = game.started;
            String text = null;
            if (online && game.chatLines != null) {
                for (int index = 0; index < game.chatLines[seat].length; index++) {
                    if (game.chatLines[seat][index] != null) {
                        int timer = game.chatTimes[seat][index];
                        if (timer > 0 && timer < game.pendingBonus[seat]) {
                            text = new StringBuilder().append(text == null ? "" : text + "\n").append(game.chatLines[seat][index]).toString();
                        }
                    }
                }
            }
            int messageId = game.trickBonus[seat];
            if (messageId > 0 && (game.pendingBonus[seat] > 0 || game.trumpSuit < 0)) {
                String message = getString(messageId);
                int trump = game.trumpSuit;
                if (trump >= 0) {
                    message = String.format(message, Character.valueOf(suits[trump]));
                }
                text = new StringBuilder().append(text == null ? "" : text + "\n").append(message).toString();
            }
            if (game.started && game.chatLines != null) {
                for (int index = 0; index < game.chatLines[seat].length; index++) {
                    if (game.chatLines[seat][index] != null) {
                        int timer = game.chatTimes[seat][index];
                        if (timer > 0 && timer >= game.pendingBonus[seat]) {
                            text = new StringBuilder().append(text == null ? "" : text + "\n").append(game.chatLines[seat][index]).toString();
                        }
                    }
                }
            }
            if (text != null) {
                int textSize = Math.max(nameTextSize, messageTextSize);
                // Bubbles wrap to half the table width, or the full width for seat 2, less the
                // bubble's minimum width. Text that wraps is rewrapped at messageTextSize when
                // that size is smaller.
                String[] lines = wrapText(text, (tableRight - tableLeft) / (seat == 2 ? 1 : 2) - bubbleBack.getMinimumWidth(), textSize);
                int size;
                if (lines.length > 1) {
                    size = messageTextSize;
                    if (textSize > size) {
                        lines = wrapText(text, (tableRight - tableLeft) / (seat == 2 ? 1 : 2) - bubbleBack.getMinimumWidth(), size);
                    } else {
                        size = textSize;
                    }
                } else {
                    size = textSize;
                }
                String[] shown;
                // More than four lines keep the first three and replace the fourth with "...".
                if (lines.length > 4) {
                    lines[3] = "...";
                    shown = new String[4];
                    System.arraycopy(lines, 0, shown, 0, 4);
                } else {
                    shown = lines;
                }
                int x = seatX(seat);
                int y = seatY(seat);
                int centerX = x + getSeatWidth(seat) / 2;
                int top = y + getImageHeight("avatar" + SaveManager.avatars[seat]);
                int lineHeight = measureLineHeight(size);
                int height = lineHeight * shown.length;
                int width = 0;
                for (String line : shown) {
                    width = Math.max(width, measureTextWidth(line, size));
                }
                // Bubble and lines are centered under the avatar but kept inside the table
                // horizontally and vertically.
                int left = Math.min(Math.max(tableLeft + margin, centerX - width / 2), tableRight - width - margin);
                int lineY = Math.min(Math.max(top, tableTop), tableBottom - height);
                canvas.drawNinePatch(bubbleBack, left, lineY, width, height);
                canvas.setColor(0);
                for (String line : shown) {
                    int lineWidth = measureTextWidth(line, size);
                    int lineX = Math.min(Math.max(tableLeft + margin, centerX - lineWidth / 2), tableRight - lineWidth - margin);
                    int trump = game.trumpSuit;
                    int suitIndex;
                    // red suits are drawn in red
                    if (trump >= 0 && trump % 2 == 1) {
                        suitIndex = line.indexOf(suits[trump]);
                    } else {
                        suitIndex = -1;
                    }
                    // A line holding the trump symbol is drawn in three pieces so only that one
                    // character gets the second color.
                    if (suitIndex < 0) {
                        drawTextSized(canvas, line, lineX, lineY, 20, size);
                    } else {
                        String before = line.substring(0, suitIndex);
                        float textY = lineY;
                        drawTextSized(canvas, before, lineX, textY, 20, size);
                        canvas.setColor(16711680);
                        int after = suitIndex + 1;
                        drawTextSized(canvas, line.substring(suitIndex, after), lineX + measureTextWidth(line.substring(0, suitIndex), size), textY, 20, size);
                        canvas.setColor(0);
                        drawTextSized(canvas, line.substring(after), lineX + measureTextWidth(line.substring(0, after), size), textY, 20, size);
                    }
                    lineY += lineHeight;
                }
            }
        }
    }

    /**
     * Lowest y the table content uses: the hand row top when seated, the table bottom when sitting
     * out.
     */
    public int bottomLimit() {
        if (game.isSittingOut()) {
            return tableBottom;
        }
        return handCardY(0);
    }

    /**
     * Called on layout changes. It recomputes margin, rebuilds the slots, snaps the dealer image
     * and requests an ad sized for the new layout.
     */
    @Override
    public void markDirty() {
        needsRedraw = true;
        margin = scaleForScreen(2, 320);
        resetSlots = true;
        dealerJump = true;
        requestAd();
    }

    public Fragment getPopup(int id) {
        return null;
    }

    /**
     * Centers a popup of the given size between the side avatars, above the hand strip. If that
     * would reach seat 2's avatar, the wide layout drops it to just above the hand row. The narrow
     * layout, with seat 2 more than 3 px off center, narrows the span to the side away from seat
     * 2.
     */
    public int[] popupPosition(int width, int height) {
        int left = seatX(1) + getSeatWidth(1);
        int right = seatX(3);
        int top = handTop(true) - margin - height;
        if (top < seatY(2) + getSeatHeight(2)) {
            if (!isNarrow()) {
                top = handCardY(0) - margin - height;
            } else if (Math.abs(seatX(2) + getSeatWidth(2) / 2 - (tableLeft + tableRight) / 2) >= 4) {
                int seatCenter = seatX(2) + getSeatWidth(2) / 2;
                int leftEnd = left + width;
                if (seatCenter > leftEnd) {
                    right = Math.max(seatX(2), leftEnd);
                }
                int center = seatX(2) + getSeatWidth(2) / 2;
                int rightStart = right - width;
                if (center < rightStart) {
                    left = Math.min(seatX(2) + getSeatWidth(2), rightStart);
                }
            }
        }
        return new int[]{(right + left - width) / 2, top};
    }

    /**
     * Per-frame driver. Input goes first, so state changes made this frame are drawn. While the
     * history is open offline, timers and animations freeze and only a pending slot reset is
     * applied.
     */
    @Override
    public void onFrame(int elapsed) {
        int previousState = game.state;
        handleInput();
        if (recording) {
            long stopTime = recordingStopTime;
            if (stopTime > 0L && stopTime < System.currentTimeMillis() || !game.isVoiceAvailable()) {
                needsRedraw = true;
                recording = false;
            }
        }
        if (!recording) {
            activity.feedbackManager.stopRecording();
        }
        // Offline, after 60 s with no keepScreenOn and no finger down, the keep-screen-on flag is
        // removed.
        if (!game.started && !screenFlagCleared && !touchDown && !touchActive && oldTouchTime + 60000L < System.currentTimeMillis()) {
            screenFlagCleared = true;
            activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
        }
        if (game.started) {
            long now = activity.layoutManager.lastFrameTime;
            long last = activity.sessionManager.lastPingTime;
            // While online, forces a redraw on the frame that crosses each whole second since the
            // last ping, so the waiting-server counter ticks. With 16 ms frames, a gap of 3008 ms
            // gives 8 < 16.
            if (now - last > 10L && (now - last) % 1000L < elapsed) {
                needsRedraw = true;
            }
        }
        updateState();
        for (int team = 0; team < 2; team++) {
            shownScores[team] = approach(shownScores[team], game.scores[team], elapsed / 500.0F);
        }
        int leader = shownScores[0] >= shownScores[1] ? 0 : 1;
        float step = elapsed;
        leaderShift = approach(leaderShift, leader, step / 500.0F);
        int state = game.state;
        if (state != 14 && state != 15) {
            sidebarSlide = approach(sidebarSlide, 0, step / 300.0F);
        } else {
            sidebarSlide = 1.0F;
        }
        // Countdowns for bubbles, chat lines and seat labels each flag a redraw on the frame they
        // reach zero.
        if (historyIndex < 0 || game.started) {
            for (int seat = 0; seat < game.playerCount; seat++) {
                int[] timers = game.pendingBonus;
                int timer = timers[seat];
                if (timer > 0 && (timers[seat] = timer - elapsed) <= 0) {
                    needsRedraw = true;
                }
                if (game.chatLines != null) {
                    int[] chat = game.chatTimes[seat];
                    for (int index = 0; index < chat.length; index++) {
                        int value = chat[index];
                        if (value > 0 && (chat[index] = value - elapsed) <= 0) {
                            needsRedraw = true;
                        }
                    }
                }
                int[] status = game.scoreValues;
                if (status != null) {
                    int value = status[seat];
                    if (value > 0 && (status[seat] = value - elapsed) <= 0) {
                        needsRedraw = true;
                    }
                }
            }
            int slotElapsed;
            // While warnCount is positive in states 2, 3 and 10, slots get 0 elapsed: they are
            // still placed, but do not move.
            if (game.warnCount > 0) {
                int current = game.state;
                if (current == 3 || current == 2 || current == 10) {
                    slotElapsed = 0;
                } else {
                    slotElapsed = elapsed;
                }
            } else {
                slotElapsed = elapsed;
            }
            if (slotElapsed > 0 && isAnimating()) {
                needsRedraw = true;
            }
            updateSlots(slotElapsed);
            animateDealer(elapsed);
            if (game.update(elapsed)) {
                needsRedraw = true;
            }
            onSlotsUpdated();
            int current = game.state;
            if (current != previousState) {
                needsRedraw = true;
            }
            // Entering a round-over state other than 18 resets the panel drag, so each result
            // panel starts centered.
            if (current != previousState && isRoundOver() && game.state != 18) {
                dragToMove = false;
                dragOffsetX = 0;
                dragOffsetY = 0;
            }
            return;
        }
        if (resetSlots) {
            updateSlots(0);
        }
    }

    /**
     * The low bits are 3 for a narrow ad that fits beside two buttons and 1 otherwise, always
     * combined with 0x30.
     */
    public int[] getAdFlags(int width, int height) {
        return new int[]{(isNarrow() && width <= tableRight - tableLeft - getRoundButtonWidth() * 2 - margin * 2 ? 3 : 1) | 0x30, 0};
    }

    /**
     * True when there are no slots yet or any slot is off its target. onFrame keeps redrawing
     * while this holds.
     */
    public boolean isAnimating() {
        int[][] slots = cardSlots;
        if (slots == null) {
            return true;
        }
        for (int[] slot : slots) {
            if (slot[1] != slot[3]) {
                return true;
            }
            if (slot[2] != slot[4]) {
                return true;
            }
        }
        return false;
    }

    /**
     * No rows while upCard is 24. Otherwise there is a pass row, plus an alone row and an order-up
     * row when the game offers them.
     */
    public int menuRowCount() {
        if (game.upCard == 24) {
            return 0;
        }
        return (game.hasAloneOption() ? 1 : 0) + 1 + (game.canOrderUp() ? 1 : 0);
    }

    /**
     * With suit buttons, row 0 starts under the button row. Without them the rows start at menu
     * top with row 1, because row 0 does not exist then.
     */
    public int menuRowY(int row) {
        int top;
        int offset;
        if (hasSuitChoices()) {
            top = menuTop() + getRoundButtonHeight() + margin;
            offset = row * (rowHeight + margin);
        } else {
            top = menuTop();
            offset = (row - 1) * (rowHeight + margin);
        }
        return top + offset;
    }

    /**
     * Height of the suit row when present, plus the text rows, the hint line when shown, and one
     * margin between each pair of rows. Example: suits, alone and order up without hint give
     * button + margin + 3 rows + 2 margins.
     */
    public int menuHeight() {
        int height = getRoundButtonHeight() + margin;
        int rows = hasSuitChoices() ? 1 : 0;
        int count = 0;
        if (rows == 0) {
            height = 0;
        }
        if (game.upCard != 24) {
            if (game.hasAloneOption()) {
                rows++;
            }
            if (game.canOrderUp()) {
                count = rows + 1;
                if (game.showHint) {
                    height += measureLineHeight(smallTextSize);
                }
            } else {
                count = rows;
            }
        }
        int total = height + rowHeight * count;
        count--;
        return total + count * margin;
    }

    /**
     * Removes the keep-screen-on flag on detach if this fragment set it for an offline game.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (game != null && !game.started && !screenFlagCleared) {
            if (activity != null) {
                activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * With the navigation bar hidden and tapToPlay on, system bars are shown in multi-window mode
     * and hidden again on return.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (!SaveManager.showNavigationBar && SaveManager.tapToPlay) {
            if (isInMultiWindowMode) {
                activity.navigationManager.showSystemBars();
                return;
            }
            activity.navigationManager.hideSystemBars();
        }
    }

    /**
     * Stops any voice recording on pause and shows the system bars again when they were hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        activity.feedbackManager.stopRecording();
        recording = false;
        if (!SaveManager.showNavigationBar && SaveManager.tapToPlay) {
            activity.navigationManager.showSystemBars();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyDisplayMode(activity);
        keepScreenOn();
    }

    /**
     * An offline game resumes when the fragment starts. onStop pauses the game in every case and
     * hides the ad.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!game.started) {
            game.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        game.pause();
        activity.showScreen(Screen.HIDE_AD);
    }

    /**
     * The bid menu moves to a side in the narrow layout when its estimated height does not fit
     * between the banner and the hand row.
     */
    public boolean isMenuAtSide() {
        return isNarrow() && menuHeightEstimate() + margin * 2 > handCardY(0) - activity.navigationManager.getBannerBottom();
    }

    /**
     * Four buttons wide while upCard is 24, three otherwise, with margins between them.
     */
    public int menuWidth() {
        int buttons;
        int gaps;
        if (game.upCard == 24) {
            buttons = getRoundButtonWidth() * 4;
            gaps = margin * 3;
        } else {
            buttons = getRoundButtonWidth() * 3;
            gaps = margin * 2;
        }
        return buttons + gaps;
    }

    /**
     * A side menu goes to the left when the dealer is seat 3 and to the right otherwise. A
     * centered menu that overlaps the dealer's played card vertically moves right of that card, or
     * left of it for seat 3.
     */
    public int menuLeft() {
        if (isMenuAtSide()) {
            if (game.dealer == 3) {
                return tableLeft + spacing + margin;
            }
            return tableRight - menuWidth() - spacing - margin;
        }
        int left = (tableLeft + tableRight - menuWidth()) / 2;
        int dealer = game.dealer;
        if (game.playedCards[dealer] >= 0 && trickCardY(dealer) + cardHeight() > menuTop() && trickCardY(game.dealer) < menuTop() + menuHeight()) {
            int seat = game.dealer;
            if (seat != 3) {
                if (trickCardY(seat) + cardHeight() / 2 >= menuTop()
                        || trickCardX(game.dealer) + cardWidth() + margin + spacing + menuWidth() <= tableRight) {
                    return Math.max(left, trickCardX(game.dealer) + cardWidth() + margin + spacing);
                }
            } else {
                left = Math.min(left, trickCardX(seat) - margin - menuWidth() - spacing);
            }
        }
        return left;
    }

    /**
     * A side menu sits at the bottom. A centered menu sits above the hand, but moves above the
     * dealer's played card when that card reaches it and there is room under the banner: for
     * dealer 0, or when neither side of the card is wide enough for the menu.
     */
    public int menuTop() {
        if (isMenuAtSide()) {
            return tableBottom - menuHeight() - spacing - margin;
        }
        int height = menuHeight();
        int width = menuWidth();
        int top = handCardY(0) - margin - spacing - height;
        int dealer = game.dealer;
        if (game.playedCards[dealer] >= 0 && trickCardY(dealer) + cardHeight() >= top) {
            int seat = game.dealer;
            if ((seat == 0 || Math.max(trickCardX(seat), tableRight - trickCardX(game.dealer) - cardWidth()) < width)
                    && spacing + height < trickCardY(game.dealer) - activity.navigationManager.getBannerBottom()) {
                return trickCardY(game.dealer) - margin - height - spacing;
            }
        }
        return top;
    }

    /**
     * Off-table points that cards fly to and from: seats 0 and 2 at the center column, seat 1 just
     * past the left edge and seat 3 at the right edge.
     */
    public int offscreenX(int seat) {
        if (seat % 2 == 0) {
            return (tableLeft + tableRight - cardWidth()) / 2;
        }
        if (seat == 1) {
            return -cardWidth();
        }
        return tableWidth;
    }

    /**
     * Side seats use seat 1's trick height. Seat 0 is below the bottom edge and seat 2 is one card
     * above the top.
     */
    public int offscreenY(int seat) {
        if (seat % 2 == 1) {
            return trickCardY(1);
        }
        if (seat == 0) {
            return tableHeight;
        }
        return -cardHeight();
    }
}
