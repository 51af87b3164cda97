/*
 * Stand-in for the core SDK's job runner (io.heap.core.common.util), which is the maker's and
 * can't be had here. Jobs run one at a time, in order, on one background thread; a job that throws
 * makes the SDK bail.
 */
package io.heap.core.common.util

import io.heap.core.common.bail.Bailer
import java.util.concurrent.Executors

class JobRunnerService {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "heap-job-runner").apply { isDaemon = true }
    }

    fun execute(block: () -> Unit) {
        executor.execute {
            try {
                block()
            } catch (t: Throwable) {
                Bailer.bail(t)
            }
        }
    }
}
