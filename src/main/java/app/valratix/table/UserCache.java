package app.valratix.table;

import com.cyvanor.valratix.MainActivity;
import com.cyvanor.valratix.R;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.User;

public class UserCache {
    private final MainActivity activity;
    public SortedMap entries;
    public BanInfo ban;

    public UserCache(MainActivity activity) {
        this.activity = activity;
        this.entries = new ConcurrentSkipListMap();
    }

    // Looks a variable up on the buddy, then the online user, then the local cache
    private Object lookupVariable(int userId, String varName) {
        try {
            Buddy buddy = this.activity.sessionManager.client.getBuddyManager().getBuddyByName("" + userId);
            if (buddy != null && buddy.containsVariable("$" + varName)) {
                return buddy.getVariable("$" + varName).getValue();
            }

            User user = this.activity.sessionManager.client.getUserManager().getUserByName("" + userId);
            if (user == null) {
                user=this.activity.sessionManager.client.getMySelf();
                if(user != null && !(Integer.parseInt(user.getName())==userId)) {
                    user=null;
                }
            }

            if (user != null && user.containsVariable(varName)) {
                return user.getVariable(varName).getValue();
            } else {
                // The cache is keyed by boxed Integer, and only "n", "a" and "r" are served from
                // it.
                CachedUser cachedUser = (CachedUser)this.entries.get(userId);
                if (cachedUser != null) {
                    if (varName.equals("n")) {
                        return cachedUser.name;
                    }

                    if (varName.equals("a")) {
                        return cachedUser.avatar;
                    }

                    if (varName.equals("r")) {
                        return cachedUser.rating;
                    }
                }

                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public String describeBan(int userId) {
        if (this.ban != null && this.ban.id == userId) {
            String result = "Banned";
            // An until value of 0 means no end time is shown.
            if (this.ban.until != 0L) {
                result = result + " until " + LobbyConnection.formatTime(this.ban.until);
            }

            if (this.ban.reason != null) {
                result = result + " " + this.ban.reason;
            }

            if (this.ban.deviceNotSupported) {
                result = result + ". Device not supported";
            }

            return result;
        } else {
            return null;
        }
    }

    public void clear() {
        this.entries.clear();
    }

    /**
     * Entries whose flag bits all clear are removed, so the cache holds only users with at least
     * one flag set. The concurrent map allows removal while iterating.
     */
    public void clearFlags(int flags) {
        Iterator it = this.entries.keySet().iterator();

        while(it.hasNext()) {
            int key = (Integer)it.next();
            CachedUser user = (CachedUser)this.entries.get(key);
            if (user != null) {
                user.flags &= ~flags;
                if (user.flags == 0) {
                    this.entries.remove(key);
                }
            }
        }

    }

    public void clearFlag(int userId, int flags) {
        CachedUser cachedUser = (CachedUser)this.entries.get(userId);
        if (cachedUser != null) {
            cachedUser.flags &= ~flags;
            if (cachedUser.flags == 0) {
                this.entries.remove(userId);
            }
        }

    }

    public double getRating(int userId) {
        if (userId == -1) {
            // Id -1 is the robot, whose rating is ten times the robot level.
            return 10 * this.activity.sessionManager.gameState.level;
        } else {
            Object result = this.lookupVariable(userId, "r");
            // Ratings are stored in hundredths, so 1234 gives 12.34.
            return result != null ? (Integer)result / 100.0 : 0.0;
        }
    }

    public boolean hasPhoto(int userId) {
        Object result = this.lookupVariable(userId, "a");
        return result != null && (Integer)result < 0;
    }

    public String getAvatar(int userId) {
        if (userId == -1) {
            return "avatar_robot";
        } else {
            Object result = this.lookupVariable(userId, "a");
            int avatar = result == null ? 0 : (Integer)result;
            // Only -1 through 35 are kept, and other values fall back to 0. A negative value
            // selects the user's photo unless the player is marked.
            if (avatar < -1 || avatar >= 36) {
                avatar = 0;
            }

            if (avatar < 0 && this.activity.sessionManager.isPlayerMarked(userId)) {
                avatar = 0;
            }

            if (avatar >= 0) {
                return "avatar" + avatar;
            } else {
                return "photo_" + userId;
            }
        }
    }

    public String getName(int userId) {
        if (userId == -1) {
            return this.activity.getString(R.string.robot_name);
        } else {
            Object result = this.lookupVariable(userId, "n");
            return result != null ? (String)result : "";
        }
    }

    /**
     * Flags are ORed into the existing value, while name, avatar and rating are overwritten.
     */
    public void put(int userId, String name, int avatar, int rating, int flags) {
        CachedUser cachedUser = (CachedUser)this.entries.get(userId);
        boolean isNew = cachedUser == null;
        if (cachedUser == null) {
            cachedUser = new CachedUser();
        }

        cachedUser.name = name;
        cachedUser.avatar = avatar;
        cachedUser.rating = rating;
        cachedUser.flags |= flags;
        if (isNew) {
            this.entries.put(userId, cachedUser);
        }

    }

    /**
     * Throws if the user name is not numeric or a variable is missing.
     */
    public void add(User user, int flags) {
        this.put(
                Integer.parseInt(user.getName()),
                user.getVariable("n").getStringValue(),
                user.getVariable("a").getIntValue(),
                user.getVariable("r").getIntValue(),
                flags
        );
    }

    public void setBan(int userId, long expiryTime, boolean deviceNotSupported, String reason) {
        this.ban = new BanInfo();
        this.ban.id = userId;
        this.ban.until = expiryTime;
        this.ban.deviceNotSupported = deviceNotSupported;
        this.ban.reason = reason;
    }

    public void addFlag(int userId, int flags) {
        CachedUser cachedUser = (CachedUser)this.entries.get(userId);
        if (cachedUser == null) {
            String cachedName = (String)this.lookupVariable(userId, "n");
            Integer cachedAvatar = (Integer)this.lookupVariable(userId, "a");
            Integer cachedRating = (Integer)this.lookupVariable(userId, "r");
            int rating = cachedRating != null ? cachedRating : 0;
            this.put(userId, cachedName == null ? "" : cachedName, cachedAvatar == null ? 0 : cachedAvatar, rating, flags);
        } else {
            cachedUser.flags |= flags;
        }

    }

    public void updateBuddy(Buddy buddy) {
        // Only users already in the cache are refreshed; unknown buddies are ignored.
        CachedUser cachedUser = (CachedUser)this.entries.get(Integer.parseInt(buddy.getName()));
        if (cachedUser != null) {
            cachedUser.name = buddy.getVariable("$n").getStringValue();
            cachedUser.avatar = buddy.getVariable("$a").getIntValue();
            cachedUser.rating = buddy.getVariable("$r").getIntValue();
        }

    }

    public void updateUser(User user) {
        CachedUser cachedUser = (CachedUser)this.entries.get(Integer.parseInt(user.getName()));
        if (cachedUser != null) {
            cachedUser.name = user.getVariable("n").getStringValue();
            cachedUser.avatar = user.getVariable("a").getIntValue();
            cachedUser.rating = user.getVariable("r").getIntValue();
        }

    }

    static class BanInfo {
        public int id;
        public long until;
        public String reason;
        public boolean deviceNotSupported;

        private BanInfo() {}
    }

    private static class CachedUser {
        public String name;
        public int avatar;
        public int rating;
        public int flags;

        public CachedUser() {}
    }
}
