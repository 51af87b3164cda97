/*
 * Stand-in for the core SDK's lock (io.heap.core.support), which is the maker's and can't be had
 * here: a fair lock that runs a block while holding it.
 */
package io.heap.core.support

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class FairLock {
    private val lock = ReentrantLock(true)

    operator fun <T> invoke(block: () -> T): T = lock.withLock(block)
}
