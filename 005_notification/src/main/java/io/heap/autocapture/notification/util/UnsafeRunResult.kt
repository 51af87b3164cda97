/*
 * Outcome of runUnsafe; each handler returns the result so calls chain.
 */
package io.heap.autocapture.notification.util

sealed class UnsafeRunResult {
  abstract fun onFailure(callback: () -> Unit): UnsafeRunResult
  abstract fun onBailed(callback: () -> Unit): UnsafeRunResult
}
