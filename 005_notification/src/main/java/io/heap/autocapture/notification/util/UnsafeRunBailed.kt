/*
 * Result for a skipped run: only onBailed callbacks fire, and calls chain.
 */
package io.heap.autocapture.notification.util

object UnsafeRunBailed : UnsafeRunResult() {
  override fun onFailure(callback: () -> Unit): UnsafeRunResult = this

  override fun onBailed(callback: () -> Unit): UnsafeRunResult {
    callback.invoke()
    return this
  }
}
