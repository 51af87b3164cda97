/*
 * Runs a block so that no Throwable escapes except ThreadDeath. When the Bailer already reports a
 * bail, the block is not run at all. Any other throw is passed to Bailer.bail and turned into
 * UnsafeRunFailure. Because the function is inline, the block's code is placed at each call site,
 * inside this try.
 */
@file:JvmName("UnsafeRunKt")

package io.heap.autocapture.util

import io.heap.core.common.bail.Bailer

/**
 * Runs [block] and returns the result.
 *
 * If the Bailer had previously been triggered, returns [UnsafeRunBailed].
 * If the [block] throws any [Throwable], returns [UnsafeRunFailure].
 * Otherwise returns [UnsafeRunSuccess].
 *
 * If any call results in a throwable being thrown, this function triggers the Bailer.
 *
 * This tool is useful for performing potentially throwing calls without letting the throwable propagate.
 */
internal inline fun runUnsafe(block: () -> Unit): UnsafeRunResult {
    return try {
        // hasBailed is called inside the try, so a throw from it is handled the same way as a
        // throw from block.
        if (Bailer.hasBailed()) {
            UnsafeRunBailed
        } else {
            block()
            UnsafeRunSuccess
        }
    } catch (td: ThreadDeath) {
        // Never override the `ThreadDeath` to respect thread lifecycles
        throw td
    } catch (t: Throwable) {
        Bailer.bail(t)
        UnsafeRunFailure
    }
}
