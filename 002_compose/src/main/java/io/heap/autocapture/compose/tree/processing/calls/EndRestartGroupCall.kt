/*
 * Closes a restart group by popping the top restart element of the current frame; if the frame is
 * then empty its root has ended, so the frame itself is popped.
 */
package io.heap.autocapture.compose.tree.processing.calls

import androidx.compose.runtime.RecomposeScope

import io.heap.autocapture.compose.tree.processing.stack.CompositionStack

/**
 * Processes the token pushed by a call to [Composer.endRestartGroup].
 * This should correspond to a [StartRestartGroupCall] with the same [recomposeScope].
 *
 * If the [CompositionStackFrame] is empty after processing this group call,
 * it will be popped off of the current [CompositionStack],
 * with the popped frame's root restart group being recorded as an invalidation
 * on the new current frame's top element if applicable.
 *
 * Fails if there is no current [CompositionStackFrame] to which this call corresponds.
 */
internal class EndRestartGroupCall(
    recomposeScope: RecomposeScope,
) : RestartGroupCall(recomposeScope) {

    override fun process(compositionStack: CompositionStack) {
        val compositionStackFrame = compositionStack.getCurrentStackFrame()
            ?: throw IllegalStateException(
                "EndRestartGroupCall: Unable to resolve stack frame for " +
                    "recompose scope with hash code: ${recomposeScope.hashCode()}."
            )

        // Throws if the top element is a defaults group, so END_DEFAULTS must arrive before this
        // call.
        compositionStackFrame.endCurrentRestartGroupStackElement()

        if (compositionStackFrame.isEmpty()) {
            // Popping hands the frame to the shadow composition and records its root as an
            // invalidation in the frame below.
            compositionStack.endCurrentStackFrame()
        }
    }
}
