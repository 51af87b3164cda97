/*
 * Stand-in for the core SDK's notification origins (io.heap.core.api.model), which are the
 * maker's and can't be had here.
 */
package io.heap.core.api.model

enum class NotificationInteractionSource { UNKNOWN, PUSH_SERVICE, GEOFENCE }
