/*
 * Plain status values with no behaviour; the holder of a status makes the transitions between
 * them, not this enum.
 */
package com.mivorio.dev897117.app1027671;

/** Where a playlist manager stands with its playlist: loading, expanding and saving, and their outcomes. */
public enum PlaylistStatus {
    UNKNOWN,
    FRESH,
    STALE,
    NOT_FOUND,
    LOADING,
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
