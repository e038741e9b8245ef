/*
 * Status values are stored by name, so renaming a constant makes readStatus fail on values stored
 * earlier.
 */
package com.dormevel.com;

/**
 * The playlist manager's status, persisted so any component can read it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
