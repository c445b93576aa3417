package com.mivorio.dev137436.app311241;

/**
 * Status of a playlist manager's last job; persisted by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
