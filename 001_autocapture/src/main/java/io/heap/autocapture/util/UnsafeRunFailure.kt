/*
 * The outcome for a run whose block threw. Only onFailure callbacks run, and every call returns
 * the same object for chaining.
 */
package io.heap.autocapture.util

object UnsafeRunFailure : UnsafeRunResult() {
    override fun onFailure(callback: () -> Unit): UnsafeRunResult {
        callback()
        return this
    }

    override fun onBailed(callback: () -> Unit): UnsafeRunResult {
        // Do nothing
        return this
    }
}
