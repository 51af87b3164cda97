/*
 * Stand-in for the core SDK's bail switch (io.heap.core.common.bail), which is the maker's and
 * can't be had here. After an unexpected error the SDK bails: it logs the error once and every
 * capture path checks hasBailed() and stays quiet from then on.
 */
package io.heap.core.common.bail

import io.heap.core.logs.HeapLogger

object Bailer {
    @Volatile
    private var bailed = false

    fun hasBailed(): Boolean = bailed

    fun bail(t: Throwable) {
        if (bailed) return
        bailed = true
        HeapLogger.error("Capture has stopped after an unexpected error.", throwable = t)
    }
}
