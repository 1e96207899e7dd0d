// Stand-in for androidx.credentials' Credential (not served by any registry).
package M;

public abstract class k_2 {
}
