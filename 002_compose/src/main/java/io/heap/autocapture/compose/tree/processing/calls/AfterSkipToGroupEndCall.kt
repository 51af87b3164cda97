/*
 * Ends a skip: it takes the top stack frame of the CompositionStack and clears that frame's skip
 * flag, failing if no frame exists.
 */
package io.heap.autocapture.compose.tree.processing.calls

import androidx.compose.runtime.RecomposeScope

import io.heap.autocapture.compose.tree.processing.stack.CompositionStack

/**
 * Processes [Composer.afterSkipToGroupEnd].
 */
internal class AfterSkipToGroupEndCall(
    recomposeScope: RecomposeScope,
) : RestartGroupCall(recomposeScope) {

    override fun process(compositionStack: CompositionStack) {
        val compositionStackFrame = compositionStack.getCurrentStackFrame()
            ?: throw IllegalStateException(
                "AfterSkipToGroupEndCall: Unable to resolve stack frame for " +
                    "recompose scope with hash code: ${recomposeScope.hashCode()}."
            )

        // After this, StartRestartGroupCall reuses this frame rather than pushing a new one.
        compositionStackFrame.onSkipEnded()
    }
}
