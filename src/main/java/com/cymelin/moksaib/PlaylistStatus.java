/*
 * Lists the states a playlist manager can report while loading, expanding or saving a playlist, or
 * after doing so.
 */
package com.cymelin.moksaib;

/**
 * What a playlist manager is doing or last did with its playlist. The managers persist the
 * name() and broadcast it; the screens read it back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Stored values are read back by name, so renaming or removing a constant makes valueOf throw
     * on an older stored name.
     */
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
