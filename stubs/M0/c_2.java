// Stand-in for the Play Integrity API's IntegrityManager (not served by any registry): a = requestIntegrityToken;
// there is no integrity service, so every request fails.
package M0;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class c_2 {
    c_2() {
    }

    public Task<e_2> a(d_2 request) {
        return Tasks.forException(new Exception("Integrity API is not available."));
    }
}
