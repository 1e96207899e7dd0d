/*
 * Keeps the list of saved accounts, newest first, persists it through the game manager, and reads
 * or writes it in the save stream. addProfile, removeProfile and removeByName change the list
 * under a lock on it and then save; the removals also ask an open login screen to refresh.
 * signInWithSavedCredential asks client for a stored credential and logs in with it.
 * saveCredential hands client the password recorded by setLoginName when a profile with that same
 * name is added, so setLoginName has to run first.
 */
package app.valratix.table;

import app.bitmap.SaveManager;
import app.ui.LoginFragment;

import androidx.core.content.ContextCompat;

import com.cyvanor.valratix.MainActivity;

import M.H_2;
import M.I_2;
import M.K_2;
import M.M_2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ProfileManager {
    public final ArrayList profiles;
    private final MainActivity activity;
    private M.m_2 client;
    /**
     * Set by setLoginName and cleared after a successful sign-in; saveCredential reads it but does
     * not clear it.
     */
    private String pendingPassword;
    private String lastLoginName;
    private M_2 currentUser;

    public ProfileManager(MainActivity activity) {
        this.activity = activity;
        this.profiles = new ArrayList();
        this.client = M.l_2.a(activity);
    }

    public int getCount() {
        return this.profiles.size();
    }

    public void addProfile(PlayerRecord rec) {
        // Records missing a name, key or token are ignored, since lookups and sameAs rely on them.
        if (rec.name == null || rec.key == null || rec.token == null) {
            return;
        }
        // Runs before the list changes, outside the lock.
        saveCredential(rec);
        synchronized (this.profiles) {
            // Finds the first record with the same name; idx ends at the list size when none
            // matches.
            int idx = 0;
            while (true) {
                if (idx < this.profiles.size()) {
                    if (!((PlayerRecord) this.profiles.get(idx)).name.equals(rec.name)) {
                        idx++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            if (idx < this.profiles.size()) {
                // An identical record already at the front needs no change and no save. Example:
                // with [A, B, C] and a new record for B, B is removed and reinserted to give [B,
                // A, C], then the list is saved.
                if (((PlayerRecord) this.profiles.get(idx)).sameAs(rec) && idx == 0) {
                    return;
                } else {
                    this.profiles.remove(idx);
                }
            }
            this.profiles.add(0, rec);
        }
        this.activity.gameManager.save();
    }

    public void onRefresh() {
    }

    public void onLogout(String key) {
    }

    public void removeProfile(PlayerRecord rec) {
        synchronized (this.profiles) {
            // List.remove uses equals, and PlayerRecord defines none, so only that same object is
            // removed.
            this.profiles.remove(rec);
        }
        this.activity.gameManager.save();
        // The login screen is found by its fragment tag and refreshed on the UI thread.
        LoginFragment fragment = (LoginFragment) this.activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN");
        if (fragment != null) {
            this.activity.runOnUiThread(fragment::refreshAccountList);
        }
    }

    public void signInWithSavedCredential() {
        // Without a client, the login screen is reset at once.
        if (this.client == null) {
            LoginFragment.resetLoginScreen(this.activity);
            onRefresh();
            return;
        }
        try {
            H_2 request = new H_2.a_2().a(new K_2()).b();
            // Passing the main executor makes both callbacks run on the main thread.
            this.client.a(this.activity, request, null, ContextCompat.getMainExecutor(this.activity), new M.n_2() {
                @Override
                public void onResult(Object response) {
                    handleProfileResult((I_2) response);
                }

                public void handleProfileResult(I_2 response) {
                    M.k_2 credential = response.a();
                    if (credential instanceof M_2) {
                        ProfileManager.this.currentUser = (M_2) credential;
                        if (ProfileManager.this.currentUser.a() != null) {
                            // The value from a() is lowercased and trimmed, then passed with b()
                            // to loginWithEmail; the pending password is dropped afterwards.
                            ProfileManager.this.activity.sessionManager.loginWithEmail(ProfileManager.this.currentUser.a().toLowerCase(Locale.ROOT).trim(), ProfileManager.this.currentUser.b());
                            ProfileManager.this.pendingPassword = null;
                            return;
                        }
                    }
                    // Any other credential type, or a null a(), falls back to resetting the login
                    // screen.
                    LoginFragment.resetLoginScreen(ProfileManager.this.activity);
                    ProfileManager.this.onRefresh();
                }

                public void handleProfileError(N.n_2 response) {
                    LoginFragment.resetLoginScreen(ProfileManager.this.activity);
                    ProfileManager.this.onRefresh();
                }

                @Override
                public void a(Object exception) {
                    handleProfileError((N.n_2) exception);
                }
            });
        } catch (Exception e) {
        }
    }

    public void removeByName(String name) {
        synchronized (this.profiles) {
            // Iterates backward so that removing an entry does not shift the unvisited ones; every
            // record with that name is removed.
            for (int i = this.profiles.size() - 1; i >= 0; i--) {
                if (((PlayerRecord) this.profiles.get(i)).name.equals(name)) {
                    this.profiles.remove(i);
                }
            }
        }
        this.activity.gameManager.save();
        LoginFragment fragment = (LoginFragment) this.activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN");
        if (fragment != null) {
            this.activity.runOnUiThread(fragment::refreshAccountList);
        }
    }

    public PlayerRecord getProfile(int idx) {
        return (PlayerRecord) this.profiles.get(idx);
    }

    public void readProfiles(DataInputStream ds) throws Exception {
        // Before format 37 there is no profile block. Records are appended to whatever the list
        // already holds.
        if (SaveManager.version >= 37) {
            int count = ds.readInt();
            for (int i = 0; i < count; i++) {
                this.profiles.add(new PlayerRecord(ds));
            }
        }
    }

    /**
     * A given password is kept. Without one, it is cleared only when the name differs from the
     * last query, so repeating the same name keeps it.
     */
    public void setLoginName(String name, String password) {
        if (password != null) {
            this.pendingPassword = password;
        } else if (!name.equals(this.lastLoginName)) {
            this.pendingPassword = null;
        }
        this.lastLoginName = name;
    }

    public void writeProfiles(DataOutputStream ds) throws IOException {
        synchronized (this.profiles) {
            // The lock keeps the count consistent with the records written after it; readProfiles
            // reads this count back.
            ds.writeInt(this.profiles.size());
            for (Object profile : this.profiles) {
                ((PlayerRecord) profile).writeTo(ds);
            }
        }
    }

    public void saveCredential(PlayerRecord rec) {
        try {
            // The password is handed over only for the name last given to setLoginName, and the
            // match is exact and case-sensitive.
            if (this.client != null && this.pendingPassword != null && rec.name.equals(this.lastLoginName)) {
                M.e_2 req = new M.e_2(rec.name, this.pendingPassword);
                // Both result handlers are empty, so the outcome does not affect the profile list.
                this.client.b(this.activity, req, null, ContextCompat.getMainExecutor(this.activity), new M.n_2() {
                    public void handleVerifyResult(M.c_2 response) {
                    }

                    @Override
                    public void onResult(Object resp) {
                        handleVerifyResult((M.c_2) resp);
                    }

                    public void handleVerifyError(N.f_2 exception) {
                    }

                    @Override
                    public void a(Object exception) {
                        handleVerifyError((N.f_2) exception);
                    }
                });
            }
        } catch (Exception e) {
        }
    }
}
