/*
 * Raises a flag on suppress() and clears it from the main looper's next message, so isSuppressing
 * stays true only until that queued reset runs.
 */
package io.heap.autocapture.notification.control

import android.os.Handler
import android.os.Looper

internal object EventSuppressor {
    private val uiHandler by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Handler bound to the main thread's looper.
        Handler(Looper.getMainLooper())
    }

    private var suppressing = false

    /**
     * The same Runnable is posted on every suppress() call, and each one runs reset().
     */
    private val runnable = Runnable { reset() }

    fun isSuppressing(): Boolean = suppressing

    fun suppress() {
        suppressing = true
        // The reset is queued ahead of any other pending main-thread messages
        uiHandler.postAtFrontOfQueue(runnable)
    }

    private fun reset() {
        suppressing = false
    }
}
