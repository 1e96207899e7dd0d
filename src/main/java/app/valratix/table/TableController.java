package app.valratix.table;

import app.ads.audio.BaseGameHelper;
import app.ads.audio.GameTableFragment;
import app.ads.audio.Screen;
import app.bitmap.GameStats;
import app.bitmap.RuleSettings;
import app.bitmap.SaveManager;
import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public abstract class TableController extends BaseGameHelper {
    public int state;
    public boolean canRetry;
    protected boolean ready;
    public boolean spectating;
    public String[][] chatLines;
    public int[][] chatTimes;
    public int playerCount = 4;
    public int[] scoreValues;
    public int timeoutMillis = 420000;
    public RuleSettings config;
    public GameStats stats;
    public String[] labels;
    protected int[] roundScores;
    public int timeLeft;
    protected int[][] pairScores;
    public int lastAction;
    public int warnCount;
    public boolean started = false;
    public boolean failed = false;
    public boolean pendingReset = false;

    protected TableController(MainActivity activity) {
        super(activity);
    }

    /**
     * Handles at most one queued message per call, under the queue lock so other threads cannot
     * change the list midway. Returns true only when readState accepted the head message.
     */
    private boolean drainQueue() {
        if (this.isMyTurn()) {
            activity.sessionManager.flushPendingRequests();
        }

        synchronized (activity.sessionManager.pendingGameMessages) {
            ArrayList<byte[]> messages = activity.sessionManager.pendingGameMessages;
            // After a failure only messages of type 4 are still processed
            if (this.failed) {
                // Drops leading non-4 messages, so the head is either type 4 or the queue is
                // empty.
                while (messages.size() > 0 && messages.get(0)[0] != 4) {
                    messages.remove(0);
                }
            }

            if (messages.size() > 0) {
                byte[] payload = messages.get(0);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(payload));
                // When readState returns false the message stays at the head and is retried on the
                // next call, so a rejected message blocks everything behind it.
                if (this.readState(stream)) {
                    // readState may itself have removed or replaced the head, so removal happens
                    // only if the same array is still first.
                    if (messages.size() > 0 && payload == messages.get(0)) {
                        messages.remove(0);
                    }

                    GameTableFragment table = this.getGameFragment();
                    if (table != null) {
                        table.needsRedraw = true;
                    }

                    return true;
                } else {
                    return false;
                }
            }

            return false;
        }
    }

    public boolean canPlay() {
        return this.started && !this.isSittingOut() && (!this.isAtTable() || this.config.autoPass);
    }

    public void dismissDialogs() {
        activity.feedbackManager.stopSound(R.raw.card);
    }

    public void onTick(int elapsedMillis) {
    }

    protected boolean handleConnectError(DataInputStream stream) {
        this.onError();
        activity.showScreen(Screen.DIALOG_COULD_NOT_CONNECT);
        return true;
    }

    /**
     * Both bytes are read before the rejection check, so the stream stays aligned even when the
     * message is ignored.
     */
    protected boolean handlePlayerLeft(DataInputStream stream) throws IOException {
        byte player = stream.readByte();
        byte reason = stream.readByte();
        if (this.isRejected()) {
            return false;
        } else {
            if (!this.isAtTable()) {
                this.onError();
                if (this.isHost()) {
                    activity.showScreen(Screen.REMOVE_DIALOGS);
                }

                // A reason of 0 shows no text to the host. Reason 4 selects its own message, 3, 1
                // and 2 override it, and any other value keeps the default.
                if (reason != 0 || !this.isHost()) {
                    int message = reason == 4 ? R.string.player_left_4 : R.string.player_left;
                    if (reason == 3) {
                        message = R.string.player_idle;
                    }

                    if (reason == 1) {
                        message = R.string.player_left_1;
                    }

                    if (reason == 2) {
                        message = R.string.player_left_2;
                    }

                    if (reason != 0 || !this.isHost()) {
                        // The player byte indexes seatUserIds directly, so it must be a valid
                        // seat.
                        activity.navigationManager.postAction(Screen.DIALOG_SHOW_TEXT, String.format(this.getText(message), activity.sessionManager.getPlayerNickname(activity.sessionManager.seatUserIds[player])));
                        this.lastAction = player;
                    }
                }

                this.resetState();
            } else {
                activity.sessionManager.clearSeat(player);
                if (!this.hasOtherPlayers()) {
                    this.onError();
                    activity.showScreen(Screen.DIALOG_OTHERS_HAS_LEFT);
                }
            }

            return true;
        }
    }

    /**
     * In special mode each player gets a short for every other player, 4 by 3 = 12 shorts, and the
     * round score is their sum. Otherwise there is one short per player. The field order must
     * match the sender.
     */
    protected boolean readScores(DataInputStream stream) throws IOException {
        this.roundScores = new int[this.playerCount];
        if (this.config.isSpecial()) {
            this.pairScores = new int[this.playerCount][];

            for (int i = 0; i < this.playerCount; ++i) {
                this.pairScores[i] = new int[this.playerCount];
                int total = 0;

                for (int j = 0; j < this.playerCount; ++j) {
                    if (i != j) {
                        this.pairScores[i][j] = stream.readShort();
                        total += this.pairScores[i][j];
                    }
                }

                this.roundScores[i] = total;
            }
        } else {
            for (int i = 0; i < this.playerCount; ++i) {
                this.roundScores[i] = stream.readShort();
            }
        }

        GameTableFragment table = this.getGameFragment();
        if (table != null) {
            table.needsRedraw = true;
        }

        return true;
    }

    /**
     * Scores are stored in hundredths. For example 250 gives 2.5, printed as "+2.5", and -300
     * gives -3.0, printed as "-3". Positive values get an explicit plus sign.
     */
    public String formatScore(int playerIndex) {
        if (this.roundScores == null) {
            return "";
        } else {
            double value = this.roundScores[playerIndex] / 100.0;

            // Use as few decimals as needed, at most two
            double scale;
            // Stops at the first scale where value times 10^scale is whole, capped at 2. Floating
            // error can leave some values at 2 decimals.
            for (scale = 0.0; scale < 2.0 && Math.pow(10.0, scale) * value % 1.0 != 0.0; ++scale) {
            }

            return value > 0.0 ? String.format("%+." + (int) scale + "f", value) : String.format("%." + (int) scale + "f", value);
        }
    }

    /**
     * actions is indexed by byte 1 of each type-1 message, so it must cover every index that
     * appears there. Iterating backwards keeps indices valid while removing.
     */
    public void removeResolved(int[] actions) {
        if (this.isAtTable()) {
            synchronized (activity.sessionManager.pendingGameMessages) {
                ArrayList<byte[]> messages = activity.sessionManager.pendingGameMessages;

                for (int i = messages.size() - 1; i >= 0; --i) {
                    if (messages.get(i)[0] == 1 && actions[messages.get(i)[1]] != -1) {
                        messages.remove(i);
                    }
                }

            }
        }
    }

    protected void sendKeepAlive() {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(0);
        activity.sessionManager.sendGameData(writer);
    }

    protected void sendReady() {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(5);
        activity.sessionManager.sendGameData(writer);
    }

    protected void sendSkip() {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(6);
        activity.sessionManager.sendGameData(writer);
    }

    public void sendLeave() {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(3);
        activity.sessionManager.sendGameData(writer);
    }

    public void sendBid(int bid) {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(1);
        writer.writeByte(bid);
        activity.sessionManager.sendGameData(writer);
    }

    public boolean isBlocked(int index) {
        return false;
    }

    public void setLabelAndScore(int player, String key, int score) {
        if (this.scoreValues != null && player >= 0) {
            // A score of 0 is stored as 1000, so 0 is never kept in scoreValues.
            this.scoreValues[player] = score == 0 ? 1000 : score;
            this.labels[player] = key;
            GameTableFragment table = this.getGameFragment();
            if (table != null) {
                table.needsRedraw = true;
            }
        }
    }

    /**
     * Resets per-game state for a fixed 4 players. Each player gets a 3-slot chat history.
     */
    public void startGame(RuleSettings config) {
        this.started = true;
        this.config = config;
        this.lastAction = -1;
        this.failed = false;
        this.playerCount = 4;
        this.chatLines = new String[this.playerCount][];
        this.chatTimes = new int[this.playerCount][];

        for (int i = 0; i < this.playerCount; ++i) {
            this.chatLines[i] = new String[3];
            this.chatTimes[i] = new int[3];
        }

        this.labels = new String[this.playerCount];
        this.scoreValues = new int[this.playerCount];
        activity.showScreen(Screen.LOAD_INTERSTITIAL);
        this.spectating = this.isAtTable();
        this.onStart();
    }

    public void onError() {
        this.failed = true;
        activity.feedbackManager.stopSound(R.raw.countdown);
        activity.feedbackManager.stopSound(R.raw.card);
    }

    /**
     * Returns true when the screen should repaint: a message was handled, a timeout fired, the
     * displayed whole second changed, or advanceTimer reported animation.
     */
    public synchronized boolean update(int elapsedMillis) {
        if (this.pendingReset) {
            this.pendingReset = false;
            if (SaveManager.effectsVolume > 0) {
                activity.feedbackManager.playEffect(R.raw.alert);
                // warnCount only grows, to at least elapsedMillis + 1.
                this.warnCount = Math.max(this.warnCount, elapsedMillis + 1);
            }
        }

        // Rounds up to whole seconds. For example 4001 ms gives 5 and 4000 ms gives 4.
        int timeBefore = (this.timeLeft + 999) / 1000;
        if (this.started && activity.sessionManager.connectionRetrying) {
            // While reconnecting no time elapses, so neither timer counts down.
            elapsedMillis = 0;
        }

        if (!this.failed && this.isTimerRunning()) {
            this.timeLeft -= elapsedMillis;
        }

        // Warning sound while fewer than five seconds remain
        if (!this.failed && this.isTimerRunning() && this.isPaused() && this.timeLeft < 5000) {
            // Plays only on the tick that crosses 5000 ms, not on every later tick.
            if (this.timeLeft + elapsedMillis >= 5000) {
                activity.feedbackManager.playEffect(R.raw.countdown);
            }
        } else {
            activity.feedbackManager.stopSound(R.raw.countdown);
        }

        if (this.started && this.canRetry && !this.failed && !this.isAtTable()) {
            this.timeoutMillis -= elapsedMillis;
        }

        if (this.started && this.drainQueue()) {
            return true;
        } else if (this.failed) {
            return false;
        } else if (this.isTimerRunning() && this.timeLeft <= 0) {
            // Once both timers have run out, a bid of 3 is sent and the game is marked failed
            // locally instead of running onTimeout.
            if (this.started && !this.isAtTable() && this.timeoutMillis <= 0 && this.isPaused() && this.config.isAllowed()) {
                this.sendBid(3);
                this.onError();
                this.lastAction = 0;
                this.resetState();
                activity.navigationManager.postAction(Screen.DIALOG_SHOW_TEXT, String.format(this.getText(R.string.player_idle), activity.sessionManager.getPlayerNickname(activity.sessionManager.getMyUserId())));
            } else {
                this.onTimeout();
            }

            return true;
        } else {
            boolean anim = this.advanceTimer(elapsedMillis);
            int timeAfter = (this.timeLeft + 999) / 1000;
            if (timeBefore != timeAfter) {
                return true;
            } else {
                return anim;
            }
        }
    }

    public boolean isReady(int player) {
        return true;
    }

    public void addChatMessage(int player, String text, boolean isNew) {
        if (!isNew && activity.sessionManager.isMuted(player)) {
            this.setLabelAndScore(player, "chat_off", 0);
        } else {
            if (isNew) {
                activity.feedbackManager.playEffect(R.raw.chat);
            }

            // Shifts the history one slot toward index 0, dropping the oldest line, and puts the
            // new line last with a 3000 display time.
            System.arraycopy(this.chatLines[player], 1, this.chatLines[player], 0, this.chatLines[player].length - 1);
            System.arraycopy(this.chatTimes[player], 1, this.chatTimes[player], 0, this.chatTimes[player].length - 1);
            this.chatLines[player][this.chatLines[player].length - 1] = text;
            this.chatTimes[player][this.chatLines[player].length - 1] = 3000;
            GameTableFragment table = this.getGameFragment();
            if (table != null) {
                table.needsRedraw = true;
            }
        }
    }

    public boolean isInGame() {
        return this.started && (!activity.sessionManager.isGameBlocked() || this.isMyTurn());
    }

    public boolean canAcceptInput() {
        // Needs the game not started or spectator mode, room access other than 2, a seat, and
        // isInGame.
        return (!this.started || activity.sessionManager.spectatorMode) && activity.sessionManager.roomAccess != 2 && !this.isSittingOut() && this.isInGame();
    }

    public boolean hasOtherPlayers() {
        return activity.sessionManager.currentRoom.getUserCount() > 1;
    }

    public boolean isSeatEmpty(int index) {
        return activity.sessionManager.isSeatEmpty(index);
    }

    public boolean isAtTable() {
        return activity.sessionManager.isFriendlyRoom();
    }

    public boolean isSittingOut() {
        return this.started && activity.sessionManager.findSeatIndex(activity.sessionManager.getMyUserId()) < 0;
    }

    public abstract boolean isTimerRunning();

    public abstract boolean readState(DataInputStream stream);

    public abstract void onStart();

    public abstract void resetState();

    public abstract boolean advanceTimer(int elapsedMillis);

    public abstract void onTimeout();

    protected abstract boolean isRejected();

    public abstract boolean isHost();

    public abstract boolean isMyTurn();

    public abstract boolean isPaused();
}
