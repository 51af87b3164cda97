/*
 * The outcome for a run skipped after a bail. Only onBailed callbacks run, and every call returns
 * the same object for chaining.
 */
package io.heap.autocapture.util

object UnsafeRunBailed : UnsafeRunResult() {
    override fun onFailure(callback: () -> Unit): UnsafeRunResult {
        // Do nothing
        return this
    }

    override fun onBailed(callback: () -> Unit): UnsafeRunResult {
        callback()
        return this
    }
}
