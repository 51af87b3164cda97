/*
 * Stand-in for the core SDK's activity description (io.heap.core.api.contract), which is the
 * maker's and can't be had here.
 */
package io.heap.core.api.contract

data class ActivityInfo(val activityHashCode: Int, val activityClassName: String)
