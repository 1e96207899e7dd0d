// Stand-in for androidx.credentials' GetPasswordOption (not served by any registry).
package M;

public final class K_2 {
}
