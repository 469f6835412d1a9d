/*
 * Lists the load, expand and save steps a playlist manager can report; values are persisted by
 * name, so renaming one breaks stored preferences.
 */
package com.mivorio.dev378700.app441919;

/** Steps of a playlist manager. Stored in preferences by name(), so the names must not change. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
