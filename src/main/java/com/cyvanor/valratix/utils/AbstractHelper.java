/*
 * An empty abstract class that declares no fields, methods or behaviour.
 */
package com.cyvanor.valratix.utils;

public abstract class AbstractHelper {
}
