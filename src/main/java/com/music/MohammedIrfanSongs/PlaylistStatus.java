/*
 * Names the steps of loading, expanding and saving a playlist, each with its outcome states, plus
 * UNKNOWN.
 */
package com.music.MohammedIrfanSongs;

/**
 * The playlist manager's status, stored by name in shared preferences.
 */
enum PlaylistStatus {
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
