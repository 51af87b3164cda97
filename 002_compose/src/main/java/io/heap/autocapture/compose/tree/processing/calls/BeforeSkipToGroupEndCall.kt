/*
 * Starts a skip: it sets the top stack frame's skip flag and notifies that frame's top element,
 * failing when no frame exists.
 */
package io.heap.autocapture.compose.tree.processing.calls

import androidx.compose.runtime.RecomposeScope

import io.heap.autocapture.compose.tree.processing.stack.CompositionStack

/**
 * Processes [Composer.beforeSkipToGroupEnd]
 */
internal class BeforeSkipToGroupEndCall(
    recomposeScope: RecomposeScope,
) : RestartGroupCall(recomposeScope) {

    override fun process(compositionStack: CompositionStack) {
        val compositionStackFrame = compositionStack.getCurrentStackFrame()
            ?: throw IllegalStateException(
                "BeforeSkipToGroupEndCall: Unable to resolve stack frame for " +
                    "recompose scope with hash code: ${recomposeScope.hashCode()}."
            )

        // Restart groups started while the flag is set go into new frames.
        compositionStackFrame.onSkipStarted()
    }
}
