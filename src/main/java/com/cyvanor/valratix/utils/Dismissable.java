/*
 * Declares close, which the picker fragments implement to remove themselves.
 */
package com.cyvanor.valratix.utils;

public interface Dismissable {
    boolean close();
}
