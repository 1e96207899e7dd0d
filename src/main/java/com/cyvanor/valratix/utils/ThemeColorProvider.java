package com.cyvanor.valratix.utils;

/**
 * Whether a screen fits system windows, and its background colour for a given screen edge.
 */
public interface ThemeColorProvider {
    public boolean shouldFitSystemWindows();

    public int getBackgroundColor(int edge);
}
