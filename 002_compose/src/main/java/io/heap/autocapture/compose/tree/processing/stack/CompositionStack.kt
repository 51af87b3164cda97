/*
 * Holds frames for nested recompositions as a LIFO stack: a frame is pushed when a restart group
 * has no usable frame and popped once its root group ends, and each pop is reported to the shared
 * ShadowComposition.
 */
package io.heap.autocapture.compose.tree.processing.stack

import androidx.compose.runtime.RecomposeScope

import io.heap.autocapture.compose.tree.interfaces.ShadowComposition
import io.heap.core.logs.HeapLogger

import java.util.Stack

/**
 * Class representing a stack of [CompositionStackFrame]s
 */
internal class CompositionStack(
    private val shadowComposition: ShadowComposition
) {

    internal val stackFrames = Stack<CompositionStackFrame>()

    fun isEmpty(): Boolean = stackFrames.empty()

    fun getCurrentStackFrame(): CompositionStackFrame? =
        if (!isEmpty()) {
            stackFrames.peek()
        } else {
            null
        }

    fun startNewStackFrame(
        recomposeScope: RecomposeScope
    ): CompositionStackFrame =
        stackFrames.push(
            CompositionStackFrame(
                recomposeScope,
                shadowComposition,
            )
        )

    fun endCurrentStackFrame(): CompositionStackFrame {
        // pop() throws EmptyStackException when no frame exists; the new top frame, or null, is
        // passed along with the old one.
        val oldFrame = stackFrames.pop()
        shadowComposition.updateWithStackFrame(oldFrame, getCurrentStackFrame())
        getCurrentStackFrame()?.onStackFramePopped(oldFrame)
        // Once the outermost frame is popped, the whole shadow composition is traced.
        if (stackFrames.empty()) {
            HeapLogger.trace {
                "(CompositionStack) Printing shadow composition ${shadowComposition.hashCode()}: " +
                    shadowComposition.toString()
            }
        }
        return oldFrame
    }
}
