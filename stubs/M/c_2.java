// Stand-in for androidx.credentials' CreateCredentialResponse (not served by any registry).
package M;

public final class c_2 {
    c_2() {
    }
}
