package io.heap.autocapture.notification

/**
 * Which texts of a notification are captured; set through [NotificationAutocaptureSource.apply].
 */
internal data class NotificationOptions(val captureTitleText: Boolean, val captureBodyText: Boolean)
