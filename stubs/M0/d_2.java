// Stand-in for the Play Integrity API's IntegrityTokenRequest (not served by any registry); a() = builder,
// a_2 is the Builder (b = setNonce, a = build).
package M0;

public final class d_2 {
    private final String nonce;

    private d_2(String nonce) {
        this.nonce = nonce;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static final class a_2 {
        private String nonce;

        public a_2 b(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public d_2 a() {
            return new d_2(nonce);
        }
    }
}
