// Stand-in for androidx.credentials' NoCredentialException (not served by any registry).
package N;

public class n_2 extends Exception {
    public n_2(String message) {
        super(message);
    }
}
