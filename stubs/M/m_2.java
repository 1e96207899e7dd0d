// Stand-in for androidx.credentials' CredentialManager (not served by any registry): a sign-in
// stand-in with no password store behind it. a = getCredentialAsync returns only the password
// created through b = createCredentialAsync in this process, else reports N.n_2 (no credential).
package M;

import android.app.Activity;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class m_2 {
    private static volatile M_2 saved;

    m_2() {
    }

    public void a(Activity activity, H_2 request, CancellationSignal signal, Executor executor, n_2 callback) {
        M_2 credential = saved;
        if (credential != null && request.hasPasswordOption()) {
            executor.execute(() -> callback.onResult(new I_2(credential)));
        } else {
            executor.execute(() -> callback.a(new N.n_2("No credentials available")));
        }
    }

    public void b(Activity activity, e_2 request, CancellationSignal signal, Executor executor, n_2 callback) {
        saved = new M_2(request.id, request.password);
        executor.execute(() -> callback.onResult(new c_2()));
    }
}
