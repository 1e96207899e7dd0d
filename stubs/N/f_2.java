// Stand-in for androidx.credentials' CreateCredentialException (not served by any registry); this
// stand-in's create never fails.
package N;

public class f_2 extends Exception {
    private f_2() {
    }
}
