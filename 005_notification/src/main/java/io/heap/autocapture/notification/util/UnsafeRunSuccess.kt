/*
 * Result for a completed run: neither callback is ever invoked.
 */
package io.heap.autocapture.notification.util

object UnsafeRunSuccess : UnsafeRunResult() {
  override fun onFailure(callback: () -> Unit): UnsafeRunResult = this

  override fun onBailed(callback: () -> Unit): UnsafeRunResult = this
}
