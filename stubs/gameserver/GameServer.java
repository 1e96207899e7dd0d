// Stand-in for the game's SmartFoxServer 2X server (zone "Valratix"): an in-process server reached through the host and port of ConfigData. It keeps accounts and rooms in memory; it deals each hand, relays game messages and keeps each table's score with Round's own rules.
package gameserver;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import app.bitmap.Round;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;
import sfs2x.client.requests.BaseRequest;
import sfs2x.client.requests.MessageRecipientMode;
import sfs2x.client.util.SFSErrorCodes;

/**
 * Serves a card game's clients in memory. handle takes each request under the shared LOCK, checks
 * the session, and dispatches by request kind and, for extension requests, by command, answering
 * only through the Sink of each session concerned. Accounts outlive sessions, sessions carry login
 * state and group subscriptions, and tables serve both as chat rooms and as four-seat game rooms
 * whose membership changes go out through notifyGroup, usersChanged and buddyChanged. A game table
 * is seated by startTable in a friendly room or by match in a rated lobby; start then deals, and
 * gameMessage scores plays and relays them with seats turned to each receiver's view.
 */
public class GameServer {

    /** Guards the state of every server and the client views that read it. */
    public static final Object LOCK = new Object();

    /**
     * Keyed by the lowercased host and the port, so each address maps to one server for the life
     * of the process.
     */
    private static final Map<String, GameServer> servers = new HashMap<>();

    /** The rules of the rated lobby: RuleSettings' defaults in its 11-byte form. */
    private static final byte[] RATED_RULES = {10, 1, 1, 0, 0, 0, 1, 4, 0, 0, 0};

    /** The most chat lines one history answer holds. */
    private static final int HISTORY_PAGE = 30;

    /** Settings (system properties): the e-mail addresses of the admin and moderator accounts, comma-separated, and the lowest version code a login may send. */
    public static final String ADMINS = "gameserver.admins", MODERATORS = "gameserver.moderators", MIN_VERSION = "gameserver.minVersion";

    /** Receives the events of one session. */
    public interface Sink {
        /**
         * Called with the receiving session, an event type and alternating keys and values, for
         * example ("roomJoin", "room", table); every answer of the server goes out this way, and
         * handle itself returns nothing.
         */
        void post(Session to, String type, Object... keysAndValues);
    }

    /**
     * An account outlives its sessions; session points to the one logged in with it most recently,
     * or is null.
     */
    public static class Account {
        public final int id;
        public final String email;
        /**
         * Compared as plain text at login, on a password change and on deletion.
         */
        String password;
        public String nick;
        /**
         * avatar is -1 while a photo is set; status is set by command O, 0 when its flag is true
         * and -1 otherwise.
         */
        public int avatar, rating, status;
        public boolean admin, moderator;
        public Session session;
        /**
         * Buddy accounts mapped to their blocked flag; Account does not override equals, so
         * entries are keyed by the object itself.
         */
        public final Map<Account, Boolean> buddies = new LinkedHashMap<>();
        final Map<String, Object> settings = new LinkedHashMap<>();
        byte[] photo;
        /**
         * Epoch milliseconds; login refuses the account while this lies in the future.
         */
        long bannedUntil;

        Account(int id, String email, String password, String nick) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.nick = nick;
        }
    }

    public static class Session {
        public final int id;
        private final Sink sink;
        public Account account;
        public boolean loggedIn;
        /**
         * Groups whose room add, remove and count events this session receives through
         * notifyGroup; login adds Chats and logout clears them.
         */
        public final Set<String> groups = new HashSet<>();

        Session(int id, Sink sink) {
            this.id = id;
            this.sink = sink;
        }

        /** The user name: the numeric player id, or the negative session id for a guest. */
        public String name() {
            // Example: account 12 gives "12", a guest on session 7 gives "-7"; usersChanged and
            // publicMessage parse the name back into a number.
            return account != null ? "" + account.id : "" + -id;
        }

        /** The user variables n (nickname), a (avatar, < 0 for a photo) and r (rating x 100). */
        public Object var(String name) {
            switch (name) {
                // A guest has the nickname "", avatar 0 and rating 0.
                case "n": return account != null ? account.nick : "";
                case "a": return account != null ? account.avatar : 0;
                case "r": return account != null ? account.rating : 0;
                default: return null;
            }
        }

        void post(String type, Object... keysAndValues) {
            sink.post(this, type, keysAndValues);
        }
    }

    /**
     * A room: the chat lobbies and the game tables alike, where only game tables get seats and
     * hands.
     */
    public static class Table {
        public final int id;
        /**
         * password is "" for an open room; joinTable checks a password only when it is not empty.
         */
        public final String name, group, password;
        public final boolean game;
        public final int maxUsers, maxSpectators;
        /**
         * Room variables: u wraps the rules bytes in an SFSObject under the same key u, p holds
         * the seated players (0 in rated lobbies), s whether the game has started, r an optional
         * byte given at creation.
         */
        public final Map<String, Object> vars = new LinkedHashMap<>();
        /**
         * users includes the spectators; the seated players are the users not in spectators.
         */
        public final List<Session> users = new ArrayList<>(), spectators = new ArrayList<>();
        /**
         * A temporary room is removed once its last user leaves.
         */
        final boolean temporary;
        /**
         * Rows of {player id, avatar, rating, time in ms, nick, message}, oldest first, at most
         * 100.
         */
        final List<Object[]> history = new ArrayList<>();
        /**
         * seats is null until the first deal and is indexed by absolute seat; seats 0 and 2 form
         * team 0 in Score.of. A null entry is a seat left empty or vacated.
         */
        Session[] seats;
        /**
         * Five cards per absolute seat from the latest deal; plays do not change these.
         */
        int[][] hands;
        int dealer, upCard;
        final Score score = new Score();
        /** The seated players done with the hand (game message 3). */
        final Set<Session> ready = new HashSet<>();

        Table(int id, String name, String group, String password, boolean game, int maxUsers, boolean temporary, byte[] rules) {
            this.id = id;
            this.name = name;
            this.group = group;
            this.password = password == null ? "" : password;
            this.game = game;
            this.maxUsers = maxUsers;
            // Only game tables take spectators; in a chat room join never marks anyone as one.
            this.maxSpectators = game ? 8 : 0;
            this.temporary = temporary;
            if (rules != null) {
                SFSObject u = new SFSObject();
                u.putByteArray("u", rules);
                vars.put("u", u);
            }
        }
    }

    /** A table's team scores, counted by Round's own rules from the bids and plays relayed. */
    static class Score extends Round {
        /**
         * The plays of the current trick as {absolute seat, card}.
         */
        private final List<int[]> trick = new ArrayList<>();

        Score() {
            super(null);
            scores = new int[2];
        }

        /** A new hand; the scores start again once a team has reached the table's points. */
        void deal(int points) {
            // Example: with points 10 and team scores of 10 and 6, the next deal starts both at 0;
            // with 9 and 6 they carry on.
            if (Math.max(scores[0], scores[1]) >= points) {
                scores = new int[2];
            }
            // No trump until a bid names a suit; tricksWon is cleared here, since play only adds
            // to it.
            trumpSuit = -1;
            alone = false;
            tricksWon = new int[4];
            trick.clear();
        }

        /** A bid: suit -1 is a pass. */
        void bid(int seat, int suit, boolean lone) {
            // A pass changes nothing, so the last bid that names a suit sets trump, caller and the
            // lone flag.
            if (suit >= 0) {
                trumpSuit = suit;
                callerSeat = seat;
                alone = lone;
            }
        }

        /** A card played; the best card takes the trick, and after the fifth trick the teams score. */
        void play(int seat, int card) {
            trick.add(new int[] {seat, card});
            // With alone set a trick ends after three plays, otherwise after four.
            if (trick.size() < (alone ? 3 : 4)) {
                return;
            }
            // The first card stays best until beats(card, best) holds for a later one.
            int[] best = trick.get(0);
            for (int[] played : trick) {
                if (beats(played[1], best[1])) {
                    best = played;
                }
            }
            // The trick goes to the absolute seat of the winning card.
            tricksWon[best[0]]++;
            trick.clear();
            // After five tricks both teams add scoreFor; nothing resets here, so the next hand
            // needs deal first.
            if (tricksWon[0] + tricksWon[1] + tricksWon[2] + tricksWon[3] == 5) {
                for (int team = 0; team < 2; team++) {
                    scores[team] += scoreFor(team);
                }
            }
        }

        /** The score of the team the seat plays for. */
        int of(int seat) {
            // Seats 0 and 2 share team 0 and seats 1 and 3 team 1; of(3) reads scores[1].
            return scores[seat % 2];
        }
    }

    /**
     * Insertion-ordered, so notifications go out in connect and creation order; the counters start
     * at 1 and no id is reused.
     */
    private final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Table> tables = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextSession = 1, nextAccount = 1, nextTable = 1;

    /** The server at host:port, started on first use; null without a host. */
    public static GameServer at(String host, int port) {
        // No server is created for a null or empty host.
        if (host == null || host.isEmpty()) {
            return null;
        }
        synchronized (LOCK) {
            // Hosts that differ only in letter case share one server.
            return servers.computeIfAbsent(host.toLowerCase() + ":" + port, key -> new GameServer());
        }
    }

    private GameServer() {
        // The four lobbies take ids 1 to 4: two chat rooms in Chats and two rated lobbies in
        // Rated_Games, none temporary, so they are never removed.
        addTable(new Table(nextTable++, "Chat", "Chats", null, false, 1000, false, null));
        addTable(new Table(nextTable++, "Deutsch", "Chats", null, false, 1000, false, null));
        Table rated = addTable(new Table(nextTable++, "Rated", "Rated_Games", null, false, 1000, false, RATED_RULES));
        // usersChanged rewrites p only on game tables, so in the lobbies p stays 0.
        rated.vars.put("p", 0);
        // the second rated lobby adds the Canadian loner (byte 2 is 0); both stick the dealer (byte 3 is 0)
        byte[] lonerRules = RATED_RULES.clone();
        lonerRules[2] = 0;
        rated = addTable(new Table(nextTable++, "Rated Canadian loner", "Rated_Games", null, false, 1000, false, lonerRules));
        rated.vars.put("p", 0);
    }

    private Table addTable(Table table) {
        tables.put(table.id, table);
        return table;
    }

    /**
     * The live map view, not a copy: it changes as tables are added and removed.
     */
    public Collection<Table> tables() {
        return tables.values();
    }

    public Session connect(Sink sink) {
        synchronized (LOCK) {
            // Session ids start at 1, and guest names are derived from them.
            Session session = new Session(nextSession++, sink);
            sessions.put(session.id, session);
            return session;
        }
    }

    /** Ends a session; the client gets connectionLost with reason. */
    public void drop(Session session, String reason) {
        synchronized (LOCK) {
            // Removing the session first makes a second drop of it, or a drop of null, do nothing;
            // handle also ignores sessions that have been removed.
            if (session == null || sessions.remove(session.id) == null) {
                return;
            }
            // The session leaves its rooms and its buddies are told before connectionLost goes
            // out.
            logout(session);
            session.post("connectionLost", "reason", reason);
        }
    }

    public void handle(Session session, BaseRequest request) {
        synchronized (LOCK) {
            // Only sessions still connected are served, and before a successful login only a login
            // request is.
            if (!sessions.containsKey(session.id) || !session.loggedIn && !request.kind.equals("login")) {
                return;
            }
            Object[] args = request.args;
            try {
                switch (request.kind) {
                    // args[0] is the user, args[1] the password and args[3] the login parameters.
                    case "login": login(session, (String) args[0], (String) args[1], (ISFSObject) args[3]); break;
                    case "logout":
                        logout(session);
                        session.post("logout");
                        break;
                    case "subscribe":
                        session.groups.add((String) args[0]);
                        session.post("roomGroupSubscribe", "groupId", args[0]);
                        break;
                    case "unsubscribe": session.groups.remove((String) args[0]); break;
                    case "leave": leave(session, table(args[0])); break;
                    case "kick":
                        if (moderates(session)) {
                            // args[0] is a session id; drop ignores an unknown one.
                            drop(sessions.get((Integer) args[0]), "kick");
                        }
                        break;
                    // args[2] is the room; an unknown or missing room gives null, which
                    // publicMessage ignores.
                    case "public": publicMessage(session, (String) args[0], table(args[2])); break;
                    // args[1] is the recipient's session id and args[0] the text.
                    case "private": privateMessage(session, sessions.get((Integer) args[1]), (String) args[0]); break;
                    case "admin":
                        if (moderates(session)) {
                            adminMessage((String) args[0], (MessageRecipientMode) args[1]);
                        }
                        break;
                    case "addBuddy": addBuddy(session, (String) args[0]); break;
                    case "removeBuddy": buddyChange(session, (String) args[0], "buddyRemove", null); break;
                    case "blockBuddy": buddyChange(session, (String) args[0], "buddyBlock", (Boolean) args[1]); break;
                    // The command name, its parameters and the room, which is null for commands
                    // outside a room.
                    case "ext": extension(session, (String) args[0], (ISFSObject) args[1], table(args[2])); break;
                    case "invitationReply": invitationReply(session, (Invitation) args[0], (Integer) args[1]); break;
                    default: break;
                }
            } catch (RuntimeException e) {
                // a malformed request gets no answer
            }
        }
    }

    private Table table(Object room) {
        // Finds the table by the Room's id; a room already removed gives null.
        return room == null ? null : tables.get(((Room) room).getId());
    }

    /**
     * A linear scan that returns the first table with the name in creation order.
     */
    private Table tableByName(String name) {
        for (Table table : tables.values()) {
            if (table.name.equals(name)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Case-insensitive; register refuses a second account with the same address, so at most one
     * matches.
     */
    private Account accountByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private void login(Session session, String user, String password, ISFSObject params) {
        // A second login on the same session is ignored without an answer.
        if (session.loggedIn) {
            return;
        }
        // The lowest version comes from the system property and defaults to 0; parameters without
        // v skip the check.
        if (params != null && params.containsKey("v") && params.getInt("v") < Integer.getInteger(MIN_VERSION, 0)) {
            session.post("loginError", "errorCode", (short) 28, "errorMessage", SFSErrorCodes.getErrorMessage((short) 28));
            return;
        }
        // An empty user name logs in a guest: no account, but logged in and subscribed to Chats,
        // while extension lets guests use only r, R and D.
        if (user.isEmpty()) {
            session.account = null;
        } else {
            Account account = accountByEmail(user);
            // The milliseconds of ban still to run; zero or less once it has expired.
            long banned = account == null ? 0 : account.bannedUntil - System.currentTimeMillis();
            // Code 2 for an unknown address, 3 for a wrong password, 4 for a ban still running; a
            // wrong password is reported before a ban.
            short code = account == null ? 2 : !account.password.equals(password) ? 3 : banned > 0 ? 4 : (short) 0;
            if (code != 0) {
                session.post("loginError", "errorCode", code, "errorMessage", SFSErrorCodes.getErrorMessage(code, user, "" + banned));
                return;
            }
            session.account = account;
            // The account now points at the newest session; logout of an older one leaves this
            // link alone.
            account.session = session;
            // Admin and moderator flags are taken from the system properties again at each login.
            account.admin = named(ADMINS, account.email);
            account.moderator = named(MODERATORS, account.email);
        }
        session.loggedIn = true;
        session.groups.add("Chats");
        SFSObject data = new SFSObject();
        if (session.account != null) {
            Account account = session.account;
            // m carries the rating, g, v, b and s fixed values, and the stored settings follow
            // under their own keys.
            data.putInt("m", account.rating);
            data.putInt("g", 0);
            data.putBool("v", false);
            data.putBool("b", false);
            data.putBool("s", false);
            for (Map.Entry<String, Object> setting : account.settings.entrySet()) {
                if (setting.getValue() instanceof Boolean) {
                    data.putBool(setting.getKey(), (Boolean) setting.getValue());
                } else {
                    // Settings hold only Integers or Booleans, so every other value here is an
                    // Integer.
                    data.putInt(setting.getKey(), (Integer) setting.getValue());
                }
            }
            // Those who list this account as a buddy learn it is online.
            buddyChanged(account);
        }
        session.post("login", "data", data);
        // the variables the login set come to the player as an update
        if (session.account != null) {
            session.post("userVariablesUpdate", "user", session, "changedVars", new ArrayList<>(Arrays.asList("n", "a", "r")));
        }
    }

    /** Whether the setting lists the e-mail address. */
    private static boolean named(String setting, String email) {
        // Each listed address is trimmed and compared without letter case.
        for (String name : System.getProperty(setting, "").split(",")) {
            if (name.trim().equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the session's account is an admin or a moderator, who may kick, ban and send admin requests. */
    private static boolean moderates(Session session) {
        return session.account != null && (session.account.admin || session.account.moderator);
    }

    private void logout(Session session) {
        // Iterates over a copy, since leave may remove a temporary table from tables during the
        // loop.
        for (Table table : new ArrayList<>(tables.values())) {
            if (table.users.contains(session)) {
                // tellSelf is false, so the session gets no userExitRoom of its own on logout or
                // drop.
                leave(session, table, false);
            }
        }
        session.loggedIn = false;
        session.groups.clear();
        // The check keeps the logout of an older session from clearing a newer login's link.
        if (session.account != null && session.account.session == session) {
            session.account.session = null;
            buddyChanged(session.account);
        }
    }

    private void join(Session session, Table table) {
        // Rejoining a room the session is already in repeats only roomJoin and the history, with
        // no new entry or announcement.
        if (!table.users.contains(session)) {
            table.users.add(session);
            // A started game or a full seating makes the newcomer a spectator: a fifth user at a
            // four-seat table that has not started counts 5 - 0 > 4.
            if (table.game && (table.seats != null || table.users.size() - table.spectators.size() > table.maxUsers)) {
                table.spectators.add(session);
            }
            for (Session other : table.users) {
                if (other != session) {
                    other.post("userEnterRoom", "user", session, "room", table);
                }
            }
            // The player list in p and the user count are updated before the newcomer gets
            // roomJoin.
            usersChanged(table);
        }
        session.post("roomJoin", "room", table);
        // the latest lines of a room come with the join; the history then pages back from them
        history(session, table, new SFSObject());
    }

    private void leave(Session session, Table table) {
        leave(session, table, true);
    }

    private void leave(Session session, Table table, boolean tellSelf) {
        // A null table or a session that is not a member leaves nothing to do.
        if (table == null || !table.users.contains(session)) {
            return;
        }
        // The seat is read while the session is still among the users; the seats array itself is
        // not cleared by the removal.
        int seat = seatOf(table, session);
        table.users.remove(session);
        table.spectators.remove(session);
        if (tellSelf) {
            session.post("userExitRoom", "user", session, "room", table);
        }
        for (Session other : table.users) {
            other.post("userExitRoom", "user", session, "room", table);
        }
        if (seat >= 0) {
            // The seat is vacated but the hand goes on; each remaining user gets game message {1,
            // the seat as seen by them, 0}.
            table.seats[seat] = null;
            for (Session other : table.users) {
                sendGame(other, table, new byte[] {1, (byte) relative(table, other, seat), 0});
            }
        }
        // An emptied temporary table is removed and announced only to its group's subscribers,
        // since it has no users left; usersChanged is skipped for it.
        if (table.temporary && table.users.isEmpty()) {
            tables.remove(table.id);
            notifyGroup(table, "roomRemove");
            return;
        }
        usersChanged(table);
    }

    /** Keeps the seated players in room variable p and tells who sees the room. */
    private void usersChanged(Table table) {
        // p is rebuilt from scratch with each seated player's id, nick, avatar and rating; guests
        // appear with negative ids.
        if (table.game) {
            SFSArray players = new SFSArray();
            for (Session user : table.users) {
                if (!table.spectators.contains(user)) {
                    SFSObject player = new SFSObject();
                    player.putInt("id", Integer.parseInt(user.name()));
                    player.putUtfString("n", (String) user.var("n"));
                    player.putInt("a", (Integer) user.var("a"));
                    player.putInt("r", (Integer) user.var("r"));
                    players.addSFSObject(player);
                }
            }
            table.vars.put("p", players);
        }
        notifyGroup(table, "userCountChange");
    }

    /** Posts an event on table to everyone subscribed to its group or inside it. */
    private void notifyGroup(Table table, String type) {
        // Members are told even when not subscribed, for example players in a Rated_Tables room.
        for (Session session : sessions.values()) {
            if (session.loggedIn && (session.groups.contains(table.group) || table.users.contains(session))) {
                session.post(type, "room", table);
            }
        }
    }

    private void publicMessage(Session session, String message, Table table) {
        // Only members of the room may post in it.
        if (table == null || !table.users.contains(session)) {
            return;
        }
        table.history.add(new Object[] {Integer.parseInt(session.name()), session.var("a"), session.var("r"), System.currentTimeMillis(), session.var("n"), message});
        // Only the newest 100 lines are kept.
        if (table.history.size() > 100) {
            table.history.remove(0);
        }
        for (Session user : table.users) {
            // The sender gets its own message back like every other member.
            user.post("publicMessage", "sender", session, "message", message, "room", table);
        }
    }

    private void privateMessage(Session session, Session recipient, String message) {
        // Sender and recipient need not share a room; an absent or logged-out recipient gets
        // nothing and the sender no error.
        if (recipient != null && recipient.loggedIn) {
            recipient.post("privateMessage", "sender", session, "message", message);
        }
    }

    private void adminMessage(String message, MessageRecipientMode mode) {
        List<Session> targets = new ArrayList<>();
        // Mode 0 targets one user, whose id is a session id; any other mode targets a Room and
        // reaches all its members, spectators included.
        if (mode.mode == 0) {
            targets.add(sessions.get(((User) mode.target).getId()));
        } else {
            Table table = table(mode.target);
            if (table != null) {
                targets.addAll(table.users);
            }
        }
        for (Session target : targets) {
            if (target != null) {
                target.post("adminMessage", "message", message);
            }
        }
    }

    private void addBuddy(Session session, String name) {
        // The name is an account id in decimal; a non-numeric one throws NumberFormatException,
        // which handle swallows.
        Account buddy = accounts.get(Integer.parseInt(name));
        if (session.account == null || buddy == null || buddy == session.account) {
            session.post("buddyError", "errorMessage", SFSErrorCodes.getErrorMessage((short) 2, name));
            return;
        }
        // putIfAbsent keeps the blocked flag of a buddy added twice, yet buddyAdd is posted again.
        session.account.buddies.putIfAbsent(buddy, false);
        session.post("buddyAdd", "buddy", buddy);
    }

    /** Removes a buddy (blocked == null) or sets its blocked flag. */
    private void buddyChange(Session session, String name, String type, Boolean blocked) {
        Account buddy = accounts.get(Integer.parseInt(name));
        // An unknown id gives null, which is never a key, so nothing happens.
        if (session.account == null || !session.account.buddies.containsKey(buddy)) {
            return;
        }
        if (blocked == null) {
            session.account.buddies.remove(buddy);
        } else {
            session.account.buddies.put(buddy, blocked);
        }
        session.post(type, "buddy", buddy);
    }

    /** Tells the online players who list account as a buddy that its variables changed. */
    private void buddyChanged(Account account) {
        for (Session session : sessions.values()) {
            // Buddy lists are one-way: only those who list the account hear of it, whether or not
            // it lists them.
            if (session.loggedIn && session.account != null && session.account.buddies.containsKey(account)) {
                session.post("buddyVariablesUpdate", "buddy", account);
            }
        }
    }

    /** Tells the player and those sharing a room with it that a user variable changed. */
    private void userVariableChanged(Session session, String name) {
        // A set, so a user sharing several rooms gets a single update.
        Set<Session> others = new HashSet<>();
        for (Table table : tables.values()) {
            if (table.users.contains(session)) {
                others.addAll(table.users);
                if (table.game) {
                    // The seated players' list in p carries nick, avatar and rating, so each game
                    // table's p is rebuilt.
                    usersChanged(table);
                }
            }
        }
        others.remove(session);
        session.post("userVariablesUpdate", "user", session, "changedVars", new ArrayList<>(Collections.singletonList(name)));
        for (Session other : others) {
            other.post("userVariablesUpdate", "user", session, "changedVars", new ArrayList<>(Collections.singletonList(name)));
            // For an avatar change the others also get extension answer a with the account id.
            if (name.equals("a")) {
                SFSObject params = new SFSObject();
                params.putInt("i", session.account.id);
                reply(other, "a", params, null);
            }
        }
        // session.account must not be null; extension reaches this only for n and a, which guests
        // cannot send, and admin_remove_avatar only with an account's session.
        buddyChanged(session.account);
    }

    private void reply(Session session, String cmd, SFSObject params, Table from) {
        if (from == null) {
            // Answers sent for a room carry its id as sourceRoom.
            session.post("extensionResponse", "cmd", cmd, "params", params);
        } else {
            session.post("extensionResponse", "cmd", cmd, "params", params, "sourceRoom", from.id);
        }
    }

    /** An error answer: code c, its arguments in d, or the text e. */
    private void error(Session session, String cmd, int code, String text, Object... args) {
        SFSObject params = new SFSObject();
        params.putInt("c", code);
        // Example: error(session, "m", 12, null, "Table 5") gives c 12, d ["Table 5"] and no e.
        if (args.length > 0) {
            SFSArray list = new SFSArray();
            for (Object arg : args) {
                list.addUtfString(String.valueOf(arg));
            }
            params.putSFSArray("d", list);
        }
        if (text != null) {
            params.putUtfString("e", text);
        }
        reply(session, cmd, params, null);
    }

    private void extension(Session session, String cmd, ISFSObject params, Table room) {
        Account me = session.account;
        // Commands for a room are ignored from non-members.
        if (room != null && !room.users.contains(session)) {
            return;
        }
        if (me == null && !cmd.equals("r") && !cmd.equals("R") && !cmd.equals("D")) {
            return;
        }
        // Commands starting with admin_ need an admin or moderator account.
        if (cmd.startsWith("admin_") && !moderates(session)) {
            return;
        }
        // The key gains "@room" when a room is given: "g" with a room becomes "g@room", while "g"
        // without one, or an account command sent with a room, matches no case.
        switch (cmd + (room != null ? "@room" : "")) {
            case "r": register(session, params); break;
            case "R":
                // R only answers whether the address is registered: error 2 with the address if
                // not, an empty answer if so.
                if (accountByEmail(params.getUtfString("e")) == null) {
                    error(session, "R", 2, null, params.getUtfString("e"));
                } else {
                    reply(session, "R", new SFSObject(), null);
                }
                break;
            case "D": deleteAccount(session, params); break;
            case "p":
                // p carries the old password and d the new one.
                if (!me.password.equals(params.getUtfString("p"))) {
                    error(session, "p", 3, null, me.email);
                } else {
                    me.password = params.getUtfString("d");
                    reply(session, "p", new SFSObject(), null);
                }
                break;
            case "n":
                me.nick = params.getUtfString("d");
                userVariableChanged(session, "n");
                break;
            case "a":
                // An INT sets a preset avatar and drops the photo; any other value is taken as
                // photo bytes with avatar -1.
                if (params.get("a").getTypeId() == SFSDataType.INT) {
                    me.avatar = params.getInt("a");
                    me.photo = null;
                } else {
                    me.photo = params.getByteArray("a");
                    me.avatar = -1;
                }
                userVariableChanged(session, "a");
                break;
            case "A":
                // Asks for the photo of account i; no answer comes when there is none.
                Account owner = accounts.get(params.getInt("i"));
                if (owner != null && owner.photo != null) {
                    SFSObject photo = new SFSObject();
                    photo.putInt("i", owner.id);
                    photo.putByteArray("d", owner.photo);
                    reply(session, "A", photo, null);
                }
                break;
            case "O":
                me.status = params.getBool("d") ? 0 : -1;
                buddyChanged(me);
                break;
            case "C": me.settings.put("c", params.getInt("d")); break;
            case "M": me.settings.put("p", params.getInt("d")); break;
            case "I": me.settings.put("I", params.getInt("d")); break;
            case "L": me.settings.put("L", params.getBool("d")); break;
            case "m": createTable(session, params); break;
            case "j": joinTable(session, params); break;
            // i is the invitee's account id, d the table id.
            case "i": invite(session, accounts.get(params.getInt("i")), tables.get(params.getInt("d"))); break;
            case "P":
                Account to = accounts.get(params.getInt("i"));
                // The recipient is given by account id; an offline account gives null, which
                // privateMessage ignores.
                privateMessage(session, to == null ? null : to.session, params.getUtfString("d"));
                break;
            case "l": leaderboard(session, params); break;
            case "f": search(session, params); break;
            case "admin_send_message":
                Account target = accounts.get(params.getInt("i"));
                if (target != null && target.session != null) {
                    target.session.post("adminMessage", "message", params.getUtfString("d"));
                }
                break;
            case "admin_ban":
                Account banned = accounts.get(params.getInt("i"));
                if (banned != null) {
                    // t is a duration in ms from now; drop does nothing when the account is
                    // offline, and login refuses it with code 4 until then.
                    banned.bannedUntil = System.currentTimeMillis() + params.getLong("t");
                    drop(banned.session, "ban");
                }
                break;
            case "admin_lift_ban":
                Account lifted = accounts.get(params.getInt("i"));
                if (lifted != null) {
                    // With 0 the remaining time at login is negative, so the account may log in
                    // again.
                    lifted.bannedUntil = 0;
                }
                break;
            case "admin_remove_avatar":
                Account shown = accounts.get(params.getInt("i"));
                if (shown != null) {
                    shown.photo = null;
                    shown.avatar = 0;
                    // An offline account simply shows avatar 0 at its next login.
                    if (shown.session != null) {
                        userVariableChanged(shown.session, "a");
                    }
                }
                break;
            case "admin_delete_account":
                Account deleted = accounts.get(params.getInt("i"));
                if (deleted != null) {
                    removeAccount(deleted, "kick");
                }
                break;
            // i is the account id of the partner for seat 2.
            case "s@room": startTable(session, room, params.getInt("i")); break;
            case "o@room":
                // Seats exist only once dealt, so before that o gets no answer.
                if (room.seats != null) {
                    sendSeats(session, room);
                }
                break;
            case "g@room": gameMessage(session, room, params.getByteArray("d")); break;
            case "h@room": history(session, room, params); break;
            case "t@room":
                SFSObject template = new SFSObject();
                template.putInt("i", me.id);
                // t relays one byte with the sender's account id to everyone else in the room.
                template.putByte("d", params.getByte("d"));
                relay(session, room, "t", template);
                break;
            case "v@room":
                SFSObject voice = new SFSObject();
                voice.putInt("i", me.id);
                voice.putByteArray("d", params.getByteArray("d"));
                // v relays the bytes d and the int t with the sender's id.
                voice.putInt("t", params.getInt("t"));
                relay(session, room, "v", voice);
                break;
            default: break;
        }
    }

    private void register(Session session, ISFSObject params) {
        String email = params.getUtfString("e");
        // A logged-in account cannot register another; a guest can, and registering does not log
        // in.
        if (session.account != null) {
            return;
        }
        if (accountByEmail(email) != null) {
            error(session, "r", 99, "E-mail address already registered: " + email);
            return;
        }
        // Account ids run from 1 in order; rating and avatar start at 0.
        Account account = new Account(nextAccount++, email, params.getUtfString("p"), params.getUtfString("n"));
        accounts.put(account.id, account);
        reply(session, "r", new SFSObject(), null);
    }

    /** Deletes the account when the password comes with it; without one, nothing is deleted. */
    private void deleteAccount(Session session, ISFSObject params) {
        Account account = accountByEmail(params.getUtfString("e"));
        String password = params.getUtfString("p");
        if (account == null) {
            error(session, "D", 2, null, params.getUtfString("e"));
            return;
        }
        // Without a password the check is skipped, and nothing is deleted below.
        if (password != null && !password.equals(account.password)) {
            error(session, "D", 3, null, params.getUtfString("e"));
            return;
        }
        SFSObject answer = new SFSObject();
        if (password != null) {
            removeAccount(account, "manual");
            // The answer carries t 0 only when the account was deleted.
            answer.putLong("t", 0L);
        }
        reply(session, "D", answer, null);
    }

    /** Ends the account's session with reason and forgets the account. */
    private void removeAccount(Account account, String reason) {
        // drop leaves every room and posts connectionLost with the reason; an offline account's
        // null session makes it do nothing.
        drop(account.session, reason);
        accounts.remove(account.id);
        for (Account other : accounts.values()) {
            // The account also leaves every other account's buddy list.
            other.buddies.remove(account);
        }
    }

    private void createTable(Session session, ISFSObject params) {
        // The id is advanced only on success: with nextTable 7 and no name, the table is "Table
        // 7"; a duplicate name gives error 12 and leaves 7 free.
        int id = nextTable;
        String name = params.containsKey("n") ? params.getUtfString("n") : "Table " + id;
        if (tableByName(name) != null) {
            error(session, "m", 12, null, name);
            return;
        }
        nextTable++;
        // A friendly table: group Friendly_Games, four seats, temporary, password p (null becomes
        // ""), rules u.
        Table table = addTable(new Table(id, name, "Friendly_Games", params.getUtfString("p"), true, 4, true, params.getByteArray("u")));
        table.vars.put("s", false);
        // r is stored as an int, and only when positive.
        if (params.containsKey("r") && params.getByte("r") > 0) {
            table.vars.put("r", (int) params.getByte("r"));
        }
        // Subscribers learn of the room before its creator's join changes its count.
        notifyGroup(table, "roomAdd");
        join(session, table);
    }

    private void joinTable(Session session, ISFSObject params) {
        // i is either an Integer table id or a table name.
        Object id = params.getClass("i");
        Table table = id instanceof Integer ? tables.get(id) : tableByName((String) id);
        if (table == null) {
            error(session, "j", 22, null);
            return;
        }
        if (!table.password.isEmpty() && !table.password.equals(params.getUtfString("p"))) {
            error(session, "j", 21, null, table.name);
            return;
        }
        // Full means all eight spectator places taken and the game either started or four players
        // seated; with 8 spectators, no deal and 3 seated, a newcomer may still join and take a
        // seat.
        if (table.game && table.spectators.size() >= table.maxSpectators
                && (table.seats != null || table.users.size() - table.spectators.size() >= table.maxUsers)) {
            error(session, "j", 20, null);
            return;
        }
        join(session, table);
        // A join in a rated lobby may seat a new game.
        if (table.group.equals("Rated_Games")) {
            match(table);
        }
    }

    /** Seats four waiting players of a rated lobby at a new game room; the lobby stays joined. */
    private void match(Table lobby) {
        // Takes the earliest lobby members not seated at a started table, at most four.
        List<Session> waiting = new ArrayList<>();
        for (Session user : lobby.users) {
            boolean playing = false;
            for (Table table : tables.values()) {
                playing |= table.seats != null && seatOf(table, user) >= 0;
            }
            if (!playing && waiting.size() < 4) {
                waiting.add(user);
            }
        }
        if (waiting.size() < 4) {
            return;
        }
        int id = nextTable++;
        // Named after the lobby and the id, for example "Rated 9", with the lobby's rules copied.
        Table table = addTable(new Table(id, lobby.name + " " + id, "Rated_Tables", null, true, 4, true, ((ISFSObject) lobby.vars.get("u")).getByteArray("u")));
        for (Session player : waiting) {
            // The new table has no seats yet, so all four join as players, not spectators.
            join(player, table);
        }
        // Seats follow the lobby order; the players stay in the lobby too.
        start(table, waiting.toArray(new Session[4]));
    }

    /** A seated player starts a friendly table: it takes seat 0, the player of account id partner seat 2. */
    private void startTable(Session session, Table table, int partner) {
        // Ignored on chat rooms, once a hand is dealt, and from spectators.
        if (!table.game || table.seats != null || table.spectators.contains(session)) {
            return;
        }
        List<Session> players = new ArrayList<>(table.users);
        players.removeAll(table.spectators);
        Session[] seats = new Session[4];
        seats[0] = session;
        for (Session player : players) {
            // The partner is matched by name, the account id as text.
            if (player != session && player.name().equals("" + partner)) {
                seats[2] = player;
            }
        }
        // The rest fill the free seats in order: with caller A, partner C and others B and D,
        // seats are [A, B, C, D]; with no partner found they are filled 1, 2, 3.
        int next = 1;
        for (Session player : players) {
            if (player != seats[0] && player != seats[2]) {
                while (seats[next] != null) {
                    next++;
                }
                seats[next] = player;
            }
        }
        // All interested sessions see s turn true, and each member gets answer s for the room
        // before the deal.
        table.vars.put("s", true);
        notifyGroup(table, "roomVariablesUpdate");
        for (Session user : table.users) {
            reply(user, "s", new SFSObject(), table);
        }
        start(table, seats);
    }

    /** Deals a hand, the first by a random dealer, and sends everyone at the table the seats and the game state. */
    private void start(Table table, Session[] seats) {
        byte[] rules = ((ISFSObject) table.vars.get("u")).getByteArray("u");
        // Byte 1 of the rules being 0 adds card 24, the joker.
        int[] deck = new int[rules[1] == 0 ? 25 : 24];
        for (int i = 0; i < deck.length; i++) {
            // An inside-out shuffle: card i goes to a random place j no greater than i, and the
            // card there moves to i, giving a uniform order of 0..n-1.
            int j = random.nextInt(i + 1);
            deck[i] = deck[j];
            deck[j] = i;
        }
        // The first deal at a table picks a random dealer; later deals pass it to the next seat.
        table.dealer = table.seats == null ? random.nextInt(4) : (table.dealer + 1) % 4;
        table.seats = seats;
        // Byte 0 of the rules is the points after which deal starts the scores again.
        table.score.deal(rules[0]);
        table.ready.clear();
        table.hands = new int[4][];
        for (int seat = 0; seat < 4; seat++) {
            // Dealt one card each in turn: seat s gets deck[s], deck[s + 4] and so on up to deck[s
            // + 16], twenty cards in all.
            table.hands[seat] = new int[] {deck[seat], deck[4 + seat], deck[8 + seat], deck[12 + seat], deck[16 + seat]};
        }
        // the joker (card 24) is never the up card
        table.upCard = deck[20] == 24 ? deck[21] : deck[20];
        // Every member, spectators included, gets the seats and the full state.
        for (Session user : table.users) {
            sendSeats(user, table);
            sendGame(user, table, state(table, user));
        }
    }

    private int seatOf(Table table, Session session) {
        // -1 for a spectator or before the first deal.
        return table.seats == null ? -1 : Arrays.asList(table.seats).indexOf(session);
    }

    /** Each seated player sees itself at seat 0. */
    private int relative(Table table, Session to, int seat) {
        // Example: absolute seat 3 seen from seat 1 is (3 - 1 + 4) % 4 = 2, the partner opposite;
        // a spectator sees absolute seats.
        return (seat - Math.max(seatOf(table, to), 0) + 4) % 4;
    }

    private void sendSeats(Session to, Table table) {
        List<Integer> ids = new ArrayList<>();
        for (int seat = 0; seat < 4; seat++) {
            // The list is turned so index 0 is the receiver's own seat, with -1 for an empty one;
            // seats must already be set.
            Session player = table.seats[(seat + Math.max(seatOf(table, to), 0)) % 4];
            ids.add(player == null ? -1 : Integer.parseInt(player.name()));
        }
        SFSObject params = new SFSObject();
        params.putIntArray("d", ids);
        reply(to, "o", params, table);
    }

    private void sendGame(Session to, Table table, byte[] message) {
        SFSObject params = new SFSObject();
        params.putByteArray("d", message);
        reply(to, "g", params, table);
    }

    /** The full state (message 0) of the dealt hand in the layout Round.readDelta reads. */
    private byte[] state(Table table, Session to) {
        // A spectator gets -1 here and sees the table as seat 0 does, without cards.
        int mine = seatOf(table, to);
        int dealer = relative(table, to, table.dealer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // type, state 6 (bidding on the up card), alone, stuck, discardPending (1 = false)
        out.write(0);
        out.write(6);
        out.write(1);
        out.write(1);
        out.write(1);
        // turn, trick leader, caller, dealer, trump suit, up card, team scores
        out.write((dealer + 1) % 4);
        out.write(dealer);
        out.write(dealer);
        out.write(dealer);
        out.write(-1);
        out.write(table.upCard);
        // The receiver's team score comes first, then the other team's.
        out.write(table.score.of(Math.max(mine, 0)));
        out.write(table.score.of(Math.max(mine, 0) + 1));
        for (int seat = 0; seat < 4; seat++) {
            int[] hand = table.hands[(seat + Math.max(mine, 0)) % 4];
            out.write(0);
            // The up card shows only in the dealer's slot.
            out.write(seat == dealer ? table.upCard : -1);
            // Only the receiver's own hand is sent, with its count; the other seats get -1.
            out.write(seat == 0 && mine >= 0 ? hand.length : -1);
            for (int i = 0; seat == 0 && mine >= 0 && i < hand.length; i++) {
                out.write(hand[i]);
            }
        }
        // no trick history, not failed
        out.write(0);
        out.write(1);
        // Seated players get two more bytes, so their state ends four bytes after the trick
        // history.
        if (mine >= 0) {
            out.write(15);
            out.write(0);
        }
        return out.toByteArray();
    }

    /**
     * Answers a resync (0) with the full state; relays plays (10), bids (12) and discards (13) to
     * the others and scores them; deals the next hand once every seated player is done (3); a
     * player who leaves (1) gets its game ended and leaves the room.
     */
    private void gameMessage(Session session, Table table, byte[] data) {
        // The seat is read before the checks; -1 for spectators.
        int seat = seatOf(table, session);
        if (data == null || data.length == 0 || table.seats == null) {
            return;
        }
        // A resync is answered for spectators too.
        if (data[0] == 0) {
            sendGame(session, table, state(table, session));
            return;
        }
        if (seat < 0) {
            return;
        }
        if (data[0] == 1) {
            // the quitter's state: an end state (19) marked failed, so the app leaves the table
            byte[] end = state(table, session);
            end[1] = 19;
            // Because a seated player's state ends with two extra bytes, length - 3 is the
            // not-failed byte written as 1; 0 marks it failed.
            end[end.length - 3] = 0;
            sendGame(session, table, end);
            // leave vacates the seat and sends the others message 1 with that seat.
            leave(session, table);
            return;
        }
        if (data[0] == 3) {
            table.ready.add(session);
            // Empty seats do not hold up the next deal, which passes the dealer on.
            for (Session player : table.seats) {
                if (player != null && !table.ready.contains(player)) {
                    return;
                }
            }
            start(table, table.seats);
            return;
        }
        if (data[0] != 10 && data[0] != 12 && data[0] != 13) {
            return;
        }
        if (data[0] == 12) {
            // data[1] is the suit, -1 for a pass, and data[2] 0 marks a lone bid.
            table.score.bid(seat, data[1], data[2] == 0);
        } else if (data[0] == 10) {
            // data[1] is the card played.
            table.score.play(seat, data[1]);
        }
        for (Session other : table.users) {
            if (other != session) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(data[0]);
                // Discards pass on only the type byte; plays and bids carry the sender's seat as
                // seen by the receiver and data[1] and data[2], so they need at least three bytes.
                if (data[0] != 13) {
                    out.write(relative(table, other, seat));
                    out.write(data, 1, 2);
                }
                sendGame(other, table, out.toByteArray());
            }
        }
    }

    /**
     * Chat history, oldest line first, which the client puts above the lines it has: the latest
     * page of lines older than d (of all lines when d is 0), then with the time of its oldest line,
     * where the next page ends; or every line of user i, then with time 0.
     */
    private void history(Session session, Table table, ISFSObject params) {
        // Both keys are optional: without them the answer is the newest page.
        long before = params.containsKey("d") ? params.getLong("d") : 0L;
        int user = params.containsKey("i") ? params.getInt("i") : 0;
        List<Object[]> lines = new ArrayList<>();
        for (Object[] line : table.history) {
            // A user query takes that player's lines whatever d is.
            if (user != 0 ? (Integer) line[0] == user : before == 0 || (Long) line[3] < before) {
                lines.add(line);
            }
        }
        if (user == 0 && lines.size() > HISTORY_PAGE) {
            lines = lines.subList(lines.size() - HISTORY_PAGE, lines.size());
        }
        // The end is 0 for a user query, else the time of the oldest line sent, else d, else the
        // current time.
        long end = user != 0 ? 0L : !lines.isEmpty() ? (Long) lines.get(0)[3] : before != 0 ? before : System.currentTimeMillis();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Layout: long end, then per line int id, byte avatar, short rating, long time, UTF
            // nick and UTF message.
            out.writeLong(end);
            for (Object[] line : lines) {
                out.writeInt((Integer) line[0]);
                out.writeByte((Integer) line[1]);
                out.writeShort((Integer) line[2]);
                out.writeLong((Long) line[3]);
                out.writeUTF((String) line[4]);
                out.writeUTF((String) line[5]);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SFSObject answer = new SFSObject();
        answer.putByteArray("d", bytes.toByteArray());
        reply(session, "h", answer, table);
    }

    private void invite(Session session, Account invitee, Table table) {
        // A missing invitee, offline invitee or unknown table is ignored without an answer.
        if (invitee == null || invitee.session == null || table == null) {
            return;
        }
        SFSObject params = new SFSObject();
        params.putInt("i", table.id);
        // The invitation carries the password so the invitee can join a closed table.
        params.putUtfString("p", table.password);
        invitee.session.post("invitation", "inviter", session, "params", params);
    }

    /** Tells the inviter the invitee's reply to its invitation: 0 accepts, 1 declines. */
    private void invitationReply(Session session, Invitation invitation, int reply) {
        // The inviter is found by the User's id, a session id.
        Session inviter = sessions.get(invitation.getInviter().getId());
        if (inviter != null && inviter.loggedIn) {
            inviter.post("invitationReply", "invitee", session, "reply", reply);
        }
    }

    /** Sends cmd with params to everyone at the table but the sender. */
    private void relay(Session session, Table table, String cmd, SFSObject params) {
        for (Session other : table.users) {
            if (other != session) {
                reply(other, cmd, params, table);
            }
        }
    }

    /** Players by rating, best first: s entries from index i, with the list size p on a first request. */
    private void leaderboard(Session session, ISFSObject params) {
        List<Account> ranked = new ArrayList<>(accounts.values());
        // Highest rating first; equal ratings in account id order.
        ranked.sort((a, b) -> a.rating != b.rating ? b.rating - a.rating : a.id - b.id);
        int start = params.containsKey("i") ? params.getInt("i") : 0;
        // Bounds are clamped: with 25 accounts, i 20 and s 10, entries 20 to 24, five in all.
        List<Account> page = ranked.subList(Math.min(start, ranked.size()), Math.min(start + params.getInt("s"), ranked.size()));
        SFSObject answer = entries(page, false);
        answer.putInt("i", start);
        // t is echoed when given, else the current time.
        answer.putLong("t", params.containsKey("t") ? params.getLong("t") : System.currentTimeMillis());
        if (!params.containsKey("i")) {
            // The total p comes only with a request without i.
            answer.putInt("p", ranked.size());
        }
        reply(session, "l", answer, null);
    }

    /** Player lookup by id (keys id or i), e-mail (e) or nickname (n). */
    private void search(Session session, ISFSObject params) {
        List<Account> found = new ArrayList<>();
        for (Account account : accounts.values()) {
            // Any one matching key adds the account; the nickname matches as a case-insensitive
            // substring.
            if (params.containsKey("id") && account.id == params.getInt("id")
                    || params.containsKey("i") && account.id == params.getInt("i")
                    || params.containsKey("e") && account.email.equalsIgnoreCase(params.getUtfString("e"))
                    || params.containsKey("n") && account.nick.toLowerCase().contains(params.getUtfString("n").toLowerCase())) {
                found.add(account);
            }
        }
        reply(session, "f", entries(found, true), null);
    }

    /** s entries in d: int id, byte avatar, short rating, UTF nick (and an empty UTF when withExtra). */
    private SFSObject entries(List<Account> list, boolean withExtra) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Account account : list) {
                out.writeInt(account.id);
                // writeByte keeps the low 8 bits, so a photo avatar of -1 goes out as 255; the
                // rating goes as a short.
                out.writeByte(account.avatar);
                out.writeShort(account.rating);
                out.writeUTF(account.nick);
                if (withExtra) {
                    out.writeUTF("");
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SFSObject answer = new SFSObject();
        answer.putInt("s", list.size());
        answer.putByteArray("d", bytes.toByteArray());
        return answer;
    }
}
