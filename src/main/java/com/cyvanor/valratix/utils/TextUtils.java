/*
 * Replaces ASCII digits with the default locale's digits, e.g. '3' becomes U+0663 when the zero
 * digit is U+0660.
 */
package com.cyvanor.valratix.utils;

import java.text.DecimalFormatSymbols;

public abstract class TextUtils {
    public static String localizeDigits(String src) {
        char zeroDigit = new DecimalFormatSymbols().getZeroDigit();
        if (zeroDigit != '0') {
            for (int i = 0; i < 10; ++i) {
                src = src.replace((char) ('0' + i), (char) (zeroDigit + i));
            }
        }
        return src;
    }
}
