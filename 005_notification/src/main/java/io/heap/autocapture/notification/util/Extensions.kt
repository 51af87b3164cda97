/*
 * Copies notification interaction properties, dropping title or body text that the options do not
 * allow capturing.
 */
package io.heap.autocapture.notification.util

import io.heap.autocapture.notification.NotificationOptions
import io.heap.core.api.model.NotificationInteractionProperties

/**
 * Returns a new object; all other fields pass through unchanged.
 */
internal fun NotificationInteractionProperties.applyOptions(
  options: NotificationOptions,
): NotificationInteractionProperties =
  NotificationInteractionProperties(
    this.source,
    if (options.captureTitleText) titleText else null,
    if (options.captureBodyText) bodyText else null,
    this.category,
    this.action,
    this.componentOrClassName,
  )
