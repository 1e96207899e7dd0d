// Stand-in for androidx.credentials' CreatePasswordRequest (not served by any registry).
package M;

public final class e_2 {
    final String id;
    final String password;

    public e_2(String id, String password) {
        this.id = id;
        this.password = password;
    }
}
