/*
 * Runs a block unless a bail already happened; any throwable except ThreadDeath triggers a bail
 * and yields failure.
 */
package io.heap.autocapture.notification.util

import io.heap.core.common.bail.Bailer

internal inline fun runUnsafe(block: () -> Unit): UnsafeRunResult {
  return try {
    if (Bailer.hasBailed()) {
      UnsafeRunBailed
    } else {
      block()
      UnsafeRunSuccess
    }
  } catch (td: ThreadDeath) {
    throw td
  } catch (t: Throwable) {
    Bailer.bail(t)
    UnsafeRunFailure
  }
}
