// Stand-in for the Play Integrity API's IntegrityManagerFactory (not served by any registry).
package M0;

import android.content.Context;

public final class b_2 {
    private b_2() {
    }

    public static c_2 a(Context context) {
        return new c_2();
    }
}
