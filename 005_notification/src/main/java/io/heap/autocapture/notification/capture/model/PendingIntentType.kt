package io.heap.autocapture.notification.capture.model

/**
 * Represents the different types of [android.app.PendingIntent]s that are possible.
 *
 * * @see [getActivity]
 * * @see [getActivities]
 * * @see [getService]
 * * @see [getForegroundService]
 * * @see [getBroadcast]
 *
 */
internal enum class PendingIntentType {
  /**
   * One value per PendingIntent factory method, so a captured intent records which factory created
   * it.
   */
  TYPE_ACTIVITY,
  TYPE_ACTIVITIES,
  TYPE_SERVICE,
  TYPE_FOREGROUND_SERVICE,
  TYPE_BROADCAST,
}
