/*
 * The outcome when the block ran without throwing. Both handlers ignore their callbacks and return
 * this, so chains continue unchanged.
 */
package io.heap.autocapture.util

object UnsafeRunSuccess : UnsafeRunResult() {
    override fun onFailure(callback: () -> Unit): UnsafeRunResult {
        // Do nothing
        return this
    }

    override fun onBailed(callback: () -> Unit): UnsafeRunResult {
        // Do nothing
        return this
    }
}
