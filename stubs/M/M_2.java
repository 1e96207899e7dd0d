// Stand-in for androidx.credentials' PasswordCredential (not served by any registry); a = id, b = password.
package M;

public final class M_2 extends k_2 {
    private final String id;
    private final String password;

    M_2(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public String a() {
        return id;
    }

    public String b() {
        return password;
    }
}
