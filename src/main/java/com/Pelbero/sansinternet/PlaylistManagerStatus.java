package com.Pelbero.sansinternet;

/** Where a playlist manager stands; the names are stored with name() and read back with valueOf. */
public enum PlaylistManagerStatus {
    /**
     * Stored by name, so a renamed constant can't be read back from old values; reordering them
     * changes nothing.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
