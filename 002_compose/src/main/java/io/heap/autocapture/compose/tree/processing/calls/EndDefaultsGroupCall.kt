/*
 * Closes a defaults group by popping the top element of the current stack frame, which must be a
 * DefaultsGroupStackElement.
 */
package io.heap.autocapture.compose.tree.processing.calls

import io.heap.autocapture.compose.tree.processing.stack.CompositionStack

/**
 * Processes the END_DEFAULTS token, ending the defaults group
 * started after a RestartGroupStackElement.
 */
internal class EndDefaultsGroupCall() : ProcessableGroupCall {

    override fun process(compositionStack: CompositionStack) {
        val compositionStackFrame = compositionStack.getCurrentStackFrame()
            ?: throw IllegalStateException(
                "EndDefaultsGroupCall: Unable to resolve stack frame for defaults group."
            )
        compositionStackFrame.endCurrentDefaultsGroupStackElement()

        // A defaults group always sits on top of a restart group, so an empty frame here means the
        // calls came out of order.
        if (compositionStackFrame.isEmpty()) {
            throw IllegalStateException(
                "A CompositionStackFrame must end with a RestartGroupStackElement."
            )
        }
    }
}
