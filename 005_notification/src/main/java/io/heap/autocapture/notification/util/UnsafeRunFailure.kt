/*
 * Result for a run whose block threw: only onFailure callbacks fire.
 */
package io.heap.autocapture.notification.util

object UnsafeRunFailure : UnsafeRunResult() {
  override fun onFailure(callback: () -> Unit): UnsafeRunResult {
    callback.invoke()
    return this
  }

  override fun onBailed(callback: () -> Unit): UnsafeRunResult = this
}
