// Stand-in for the User Messaging Platform's FormError (not served by any registry); this stand-in never fails.
package com.google.android.ump;

public final class FormError {
    private FormError() {
    }
}
