// Stand-in for androidx.credentials' GetCredentialResponse (not served by any registry); a = getCredential.
package M;

public final class I_2 {
    private final k_2 credential;

    I_2(k_2 credential) {
        this.credential = credential;
    }

    public k_2 a() {
        return credential;
    }
}
