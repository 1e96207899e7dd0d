// Stand-in for the SmartFoxServer 2X client (sfs2x.client.SmartFox): talks to the in-process game server stand-in (gameserver.GameServer) at the host and port of ConfigData, and delivers its events on one event thread a network round trip later.
package sfs2x.client;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import gameserver.GameServer;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.SFSBuddy;
import sfs2x.client.entities.SFSRoom;
import sfs2x.client.entities.SFSUser;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.SFSInvitation;
import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.entities.variables.SFSVariable;
import sfs2x.client.requests.BaseRequest;
import sfs2x.client.requests.IRequest;
import sfs2x.client.util.ConfigData;

public class SmartFox {

    /** How long an answer takes to come back, as over a network. */
    private static final long ROUND_TRIP_MILLIS = 100;
    /** How long a dropped socket takes to be connected again. */
    private static final long RECONNECTION_MILLIS = 1000;

    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private final ScheduledThreadPoolExecutor events = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "SmartFox events");
        thread.setDaemon(true);
        return thread;
    });
    /** One view per room, so a room is the same object for as long as the connection lasts. */
    private final Map<GameServer.Table, SFSRoom> rooms = new HashMap<>();
    private GameServer server;
    private GameServer.Session viewer;
    private volatile GameServer.Session session;
    private ScheduledFuture<?> lagMonitor;

    public SmartFox() {
        events.setKeepAliveTime(5, TimeUnit.SECONDS);
        events.allowCoreThreadTimeOut(true);
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeAllEventListeners() {
        listeners.clear();
    }

    public void setDebug(boolean debug) {
        // the stand-in writes no log
    }

    public void connect(ConfigData config) {
        if (session != null) {
            return;
        }
        server = GameServer.at(config.getHost(), config.getPort());
        synchronized (GameServer.LOCK) {
            rooms.clear();
            viewer = session = server == null ? null : server.connect(this::receive);
        }
        post("connection", "success", session != null);
    }

    public void disconnect() {
        GameServer.Session current = session;
        if (current != null) {
            server.drop(current, "manual");
        }
    }

    /** An abrupt drop of the socket: the client reconnects and resumes the same session. */
    public void killConnection() {
        if (session != null) {
            post("connectionRetry");
            events.schedule(() -> post("connectionResume"), RECONNECTION_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    public boolean isConnected() {
        return session != null;
    }

    public void initCrypto() {
        // Reports success at once with no key exchange, unlike the real client, which fetches a
        // key over HTTPS first.
        post("cryptoInit", "success", session != null);
    }

    public void enableLagMonitor(boolean enabled) {
        enableLagMonitor(enabled, 4);
    }

    public synchronized void enableLagMonitor(boolean enabled, int intervalSeconds) {
        if (lagMonitor != null) {
            lagMonitor.cancel(false);
            lagMonitor = null;
        }
        if (enabled && session != null) {
            lagMonitor = events.scheduleAtFixedRate(() -> {
                if (session != null) {
                    // The event carries no arguments here, while the real pingPong event gives the
                    // measured lag as lagValue.
                    deliver(new BaseEvent("pingPong", new HashMap<>()));
                }
            }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
        }
    }

    public void send(IRequest request) {
        GameServer.Session current = session;
        if (current != null) {
            server.handle(current, (BaseRequest) request);
        }
    }

    /** Events from the server, called under GameServer.LOCK; the values become this client's views. */
    private void receive(GameServer.Session to, String type, Object... keysAndValues) {
        if (type.equals("connectionLost")) {
            session = null;
            enableLagMonitor(false);
        }
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof GameServer.Table) {
                value = room((GameServer.Table) value);
            } else if (value instanceof GameServer.Session) {
                value = new SFSUser(to, (GameServer.Session) value);
            } else if (value instanceof GameServer.Account) {
                value = new SFSBuddy(to, (GameServer.Account) value);
            }
            args.put((String) keysAndValues[i], value);
        }
        if (type.equals("invitation")) {
            args.put("invitation", new SFSInvitation((User) args.get("inviter"), (ISFSObject) args.get("params")));
        }
        events.schedule(() -> deliver(new BaseEvent(type, args)), ROUND_TRIP_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void post(String type, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        events.schedule(() -> deliver(new BaseEvent(type, args)), ROUND_TRIP_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void deliver(BaseEvent event) {
        for (IEventListener listener : listeners.getOrDefault(event.getType(), Collections.emptyList())) {
            try {
                listener.dispatch(event);
            } catch (RuntimeException e) {
                // a failing listener does not stop the event thread
            }
        }
    }

    private SFSRoom room(GameServer.Table table) {
        synchronized (GameServer.LOCK) {
            return rooms.computeIfAbsent(table, key -> new SFSRoom(viewer, key));
        }
    }

    /** The rooms this client knows: those of its subscribed groups and those it joined. */
    private List<Room> rooms(Predicate<GameServer.Table> filter) {
        List<Room> list = new ArrayList<>();
        GameServer.Session current = session;
        if (current != null) {
            synchronized (GameServer.LOCK) {
                for (GameServer.Table table : server.tables()) {
                    if ((current.groups.contains(table.group) || table.users.contains(current)) && filter.test(table)) {
                        list.add(room(table));
                    }
                }
            }
        }
        return list;
    }

    public User getMySelf() {
        GameServer.Session current = session;
        return current != null && current.loggedIn ? new SFSUser(current, current) : null;
    }

    public Room getRoomById(int id) {
        List<Room> list = rooms(table -> table.id == id);
        return list.isEmpty() ? null : list.get(0);
    }

    public Room getRoomByName(String name) {
        List<Room> list = rooms(table -> table.name.equals(name));
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Room> getRoomListFromGroup(String groupId) {
        return rooms(table -> table.group.equals(groupId));
    }

    public List<Room> getJoinedRooms() {
        GameServer.Session current = session;
        return rooms(table -> table.users.contains(current));
    }

    public RoomManager getRoomManager() {
        // Each call makes a new manager, where the real client always hands back the same one.
        return new RoomManager();
    }

    public UserManager getUserManager() {
        return new UserManager();
    }

    public BuddyManager getBuddyManager() {
        return new BuddyManager();
    }

    public class RoomManager {
        public List<String> getRoomGroups() {
            GameServer.Session current = session;
            synchronized (GameServer.LOCK) {
                return current == null ? new ArrayList<>() : new ArrayList<>(current.groups);
            }
        }

        public boolean containsRoomInGroup(String name, String groupId) {
            return !rooms(table -> table.name.equals(name) && table.group.equals(groupId)).isEmpty();
        }
    }

    public class UserManager {
        /** A user of one of the joined rooms, or null. */
        public User getUserByName(String name) {
            for (Room room : getJoinedRooms()) {
                User user = room.getUserByName(name);
                if (user != null) {
                    return user;
                }
            }
            return null;
        }
    }

    /** The buddy list of the logged-in account, ready as soon as the login is. */
    public class BuddyManager {
        public boolean isInited() {
            GameServer.Session current = session;
            return current != null && current.loggedIn && current.account != null;
        }

        public Buddy getBuddyByName(String name) {
            for (Buddy buddy : getBuddyList()) {
                if (buddy.getName().equals(name)) {
                    return buddy;
                }
            }
            return null;
        }

        public List<Buddy> getBuddyList() {
            List<Buddy> list = new ArrayList<>();
            GameServer.Session current = session;
            if (isInited()) {
                synchronized (GameServer.LOCK) {
                    for (GameServer.Account buddy : current.account.buddies.keySet()) {
                        list.add(new SFSBuddy(current, buddy));
                    }
                }
            }
            return list;
        }

        public BuddyVariable getMyVariable(String name) {
            GameServer.Session current = session;
            // Only "$o" gives a value here, while the real manager returns any of the user's buddy
            // variables by name.
            return name.equals("$o") && isInited() ? new SFSVariable(name, current.account.status) : null;
        }
    }
}
