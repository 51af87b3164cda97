/*
 * Opens a defaults group on top of the current frame's top restart group, after checking that a
 * non-empty frame exists and is not being skipped.
 */
package io.heap.autocapture.compose.tree.processing.calls

import io.heap.autocapture.compose.tree.processing.stack.CompositionStack

/**
 * START_DEFAULTS token represents the default values added
 * after a RestartGroupStackElement
 */
internal class StartDefaultsGroupCall() : ProcessableGroupCall {

    override fun process(compositionStack: CompositionStack) {
        val compositionStackFrame = compositionStack.getCurrentStackFrame()
        // Defaults groups need an enclosing restart group, so a missing or empty frame means no
        // startRestartGroup came first.
        if (compositionStackFrame == null || compositionStackFrame.isEmpty()) {
            throw IllegalStateException(
                "Failed to process Composer.startDefaults call: Missing CompositionStackFrame " +
                    "with initial RestartGroupStackElement."
            )
        } else {
            // Skipped frames take no new defaults groups.
            if (compositionStackFrame.isSkipInProgress()) {
                throw IllegalStateException(
                    "Illegal attempt to process defaults group in stack frame " +
                        "that is currently being skipped."
                )
            }
            compositionStackFrame.startNewDefaultsGroupStackElement()
        }
    }
}
