/*
 * Opens a restart group after choosing its frame: the current frame is reused unless the stack is
 * empty or that frame is mid-skip, when a new frame for this recompose scope is pushed. The new
 * element then becomes the frame's root or a child of its top element.
 */
package io.heap.autocapture.compose.tree.processing.calls

import androidx.compose.runtime.RecomposeScope

import io.heap.autocapture.compose.tree.processing.stack.CompositionStack
import io.heap.autocapture.compose.tree.processing.stack.CompositionStackFrame

/**
 * Processes the token pushed by a call to [Composer.startRestartGroup].
 * This should correspond to an [EndRestartGroupCall] with the same [recomposeScope].
 *
 * Upon processing this token, if a [CompositionStackFrame] has not yet been started,
 * or the current frame is being skipped, a new frame will be started and added
 * to the current [CompositionStack].
 */
internal class StartRestartGroupCall(
    recomposeScope: RecomposeScope,
    val className: String?,
    val methodName: String?,
    val text: String?,
    val contentDescription: String?,
    val heapRedactSetting: Boolean?,
    val key: Int,
    private val isLambda: Boolean = false
) : RestartGroupCall(recomposeScope) {

    override fun process(compositionStack: CompositionStack) {
        // Example: with scope A's frame open and not skipping, starting B nests B under A; after a
        // skip starts in A's frame, starting C pushes a new frame with C as its root.
        val compositionStackFrame: CompositionStackFrame = if (!compositionStack.isEmpty() &&
            compositionStack.getCurrentStackFrame()?.isSkipInProgress() != true
        ) {
            compositionStack.getCurrentStackFrame()
                ?: throw IllegalStateException(
                    "StartRestartGroupCall: Unable to resolve stack frame for " +
                        "recompose scope with hash code: ${recomposeScope.hashCode()}."
                )
        } else {
            compositionStack.startNewStackFrame(recomposeScope)
        }

        compositionStackFrame.startNewRestartGroupStackElement(
            recomposeScope,
            className,
            methodName,
            text,
            contentDescription,
            heapRedactSetting,
            key,
            isLambda
        )
    }
}
