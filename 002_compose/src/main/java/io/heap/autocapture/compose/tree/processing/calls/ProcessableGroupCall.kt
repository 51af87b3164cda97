/*
 * Common contract for every recorded Composer call: each applies its own change to a shared
 * CompositionStack.
 */
package io.heap.autocapture.compose.tree.processing.calls

import io.heap.autocapture.compose.tree.processing.stack.CompositionStack

/**
 * Call to Composer whose processing updates the [CompositionStack]
 * to reflect the tree modification encoded by that call.
 */
internal interface ProcessableGroupCall {

    fun process(compositionStack: CompositionStack)
}
