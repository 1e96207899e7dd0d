// Stand-in for androidx.credentials' GetCredentialRequest (not served by any registry); a_2 is its
// Builder (a = addCredentialOption, b = build).
package M;

import java.util.ArrayList;
import java.util.List;

public final class H_2 {
    private final List<Object> options;

    private H_2(List<Object> options) {
        this.options = options;
    }

    boolean hasPasswordOption() {
        for (Object option : options) {
            if (option instanceof K_2) {
                return true;
            }
        }
        return false;
    }

    public static final class a_2 {
        private final List<Object> options = new ArrayList<>();

        public a_2 a(K_2 option) {
            options.add(option);
            return this;
        }

        public H_2 b() {
            return new H_2(new ArrayList<>(options));
        }
    }
}
