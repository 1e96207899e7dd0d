// Stand-in for androidx.credentials' CredentialManagerCallback (not served by any registry); a = onError.
package M;

public interface n_2 {
    void onResult(Object result);

    void a(Object error);
}
