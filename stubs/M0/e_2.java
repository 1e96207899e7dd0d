// Stand-in for the Play Integrity API's IntegrityTokenResponse (not served by any registry); a = token.
package M0;

public abstract class e_2 {
    public abstract String a();
}
