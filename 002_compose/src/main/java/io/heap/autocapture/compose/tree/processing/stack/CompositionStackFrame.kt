/*
 * Tracks the open groups of one recomposition frame as a stack: restart and defaults groups are
 * pushed when they start, popped when they end, and each new one is visited as a child of the
 * element below it. The first restart group becomes the root, which supplies size and delta and is
 * recorded as an invalidation when the frame is popped.
 */
package io.heap.autocapture.compose.tree.processing.stack

import androidx.compose.runtime.RecomposeScope

import io.heap.autocapture.compose.tree.ShadowRecomposeScope
import io.heap.autocapture.compose.tree.interfaces.ShadowComposition

import java.util.Stack

/**
 * Representation of a stack frame in which Composer calls for a recompose scope have been processed.
 *
 * @param [recomposeScope] the recompose scope that started this frame.
 */
internal class CompositionStackFrame(
    val recomposeScope: RecomposeScope,
    private val shadowComposition: ShadowComposition,
) {

    /**
     * The top is the innermost open group; the stack is empty once the root restart group ends.
     */
    internal val stackElements = Stack<SkippableGroupStackElement>()
    /**
     * Set when a restart group is pushed onto an empty element stack; reading it before that
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var rootRestartGroup: RestartGroupStackElement
    /**
     * Set by onSkipStarted, cleared by onSkipEnded.
     */
    private var skipInProgress = false

    /**
     * Size of the root restart group.
     */
    val size: Int
        get() = rootRestartGroup.size

    /**
     * Delta of the root restart group.
     */
    val delta: Int
        get() = rootRestartGroup.delta

    fun isEmpty(): Boolean = stackElements.empty()

    internal fun isSkipInProgress(): Boolean = skipInProgress

    private fun getCurrentStackElement(): SkippableGroupStackElement? =
        if (!isEmpty()) {
            stackElements.peek()
        } else {
            null
        }

    /**
     * @return New [RestartGroupStackElement] started in group represented by the node most recently put on [stackElements],
     * or set as the root restart group if there is none.
     */
    fun startNewRestartGroupStackElement(
        recomposeScope: RecomposeScope,
        className: String?,
        methodName: String?,
        text: String?,
        contentDescription: String?,
        heapRedactSetting: Boolean?,
        key: Int,
        isLambda: Boolean = false
    ): RestartGroupStackElement {
        val newStackElement = RestartGroupStackElement(
            recomposeScope,
            className,
            methodName,
            text,
            contentDescription,
            heapRedactSetting,
            key,
            isLambda,
            shadowComposition,
        )

        // With no open element the new group is the frame's root; otherwise it nests under the
        // innermost open group.
        val currentStackElement = getCurrentStackElement()
        if (currentStackElement == null) {
            rootRestartGroup = newStackElement
        } else {
            currentStackElement.visitChild(newStackElement)
        }

        // The cast holds because the pushed element is the one just built.
        return stackElements.push(newStackElement) as RestartGroupStackElement
    }

    fun endCurrentRestartGroupStackElement(): RestartGroupStackElement {
        // The element is popped before its type is checked, so a defaults group on top is removed
        // and then reported as an IllegalArgumentException.
        return stackElements.pop().let {
            if (it is RestartGroupStackElement) {
                it
            } else {
                throw IllegalArgumentException(
                    "Incorrect class for stack element: ${it::class.java.name}. " +
                        "Should be RestartGroupStackElement."
                )
            }
        }
    }

    fun startNewDefaultsGroupStackElement(): DefaultsGroupStackElement {
        val currentStackElement = getCurrentStackElement()
            ?: throw IllegalStateException(
                "currentStackElement cannot be null when attempting to push a new defaults group."
            )

        // Defaults groups open directly inside a restart group, never inside another defaults
        // group.
        val currentRestartGroup = currentStackElement.let {
            if (it is RestartGroupStackElement) {
                it
            } else {
                throw IllegalArgumentException(
                    "Invalid type for currentStackElement in startNewDefaultsGroupStackElement: " +
                        "${it::class.java.name}. " +
                        "currentStackElement must be an instance of RestartGroupStackElement"
                )
            }
        }

        // Finds the shadow tree node by the scope's hash code; the group's size is that node's
        // first child's size, e.g. 3 for a first child of size 3, or 0 when no node exists yet.
        val shadowRecomposeScope = ShadowRecomposeScope(currentRestartGroup.recomposeScope.hashCode())
        val treeNode = shadowComposition.treeNodeForRecomposeScope(shadowRecomposeScope)
        val defaultsGroupSize = (
            if (treeNode != null) {
                shadowComposition.getFirstChildOfNode(treeNode).size
            } else {
                0
            }
            )

        val newStackElement = DefaultsGroupStackElement(defaultsGroupSize)
        currentRestartGroup.visitChild(newStackElement)
        return stackElements.push(newStackElement) as DefaultsGroupStackElement
    }

    fun endCurrentDefaultsGroupStackElement(): DefaultsGroupStackElement {
        // As when ending a restart group, the top is popped before the check, here failing with
        // ClassCastException.
        return stackElements.pop().let {
            if (it is DefaultsGroupStackElement) {
                it
            } else {
                throw ClassCastException(
                    "Incorrect class for stack element: ${it::class.java.name}. " +
                        "Should be DefaultsGroupStackElement."
                )
            }
        }
    }

    fun onSkipStarted() {
        // The flag is set before the element check, so it stays set even when this throws.
        skipInProgress = true
        val currentStackElement = getCurrentStackElement()
            ?: throw IllegalStateException("Missing stack element in onSkipStarted.")
        currentStackElement.onSkipStarted()
    }

    fun onSkipEnded() {
        skipInProgress = false
    }

    fun onStackFramePopped(oldStackFrame: CompositionStackFrame) {
        // Nothing is recorded when this frame has no open element.
        getCurrentStackElement()?.recordInvalidation(oldStackFrame.rootRestartGroup)
    }
}
