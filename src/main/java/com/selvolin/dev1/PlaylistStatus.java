package com.selvolin.dev1;

/**
 * Status of the most recent load, expand or save of a playlist manager, kept in its shared
 * preferences under the constant's name.
 */
enum PlaylistStatus
{
  UNKNOWN,
  /**
   * Stored by name, so renaming a constant breaks statuses already saved.
   */
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
