// Stand-in for androidx.credentials' CredentialManager.create (not served by any registry).
package M;

import android.content.Context;

public final class l_2 {
    private l_2() {
    }

    public static m_2 a(Context context) {
        return new m_2();
    }
}
