/*
 * Three singleton outcomes of runUnsafe. Callers chain onFailure and onBailed, and each one runs
 * its callback only for its own outcome.
 */
package io.heap.autocapture.util

/**
 * A [UnsafeRunResult] is the returned value of [runUnsafe] after its execution.
 */
sealed class UnsafeRunResult {
    abstract fun onFailure(callback: () -> Unit): UnsafeRunResult
    abstract fun onBailed(callback: () -> Unit): UnsafeRunResult
}
