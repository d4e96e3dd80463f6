/*
 * Holds the outcome codes for path selection, as a nested enum.
 */
package com.renrilin.io.path;

/**
 * How a path came to be selected or not.
 */
public final class PathSelectionRules {

    private PathSelectionRules() {
    }

    public enum SelectedCode {
        SELECTED, NOT_SELECTED
    }
}
