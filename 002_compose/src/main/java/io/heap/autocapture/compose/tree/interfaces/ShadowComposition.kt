/*
 * Models a shadow copy of a composition whose tree nodes are looked up by shadow recompose scope.
 * Batches of recorded restart and defaults group calls are replayed in list order against a
 * composition stack built over this composition. Interactions, semantics and composition-context
 * links arrive separately, keyed by recompose scope, and buildNodeInfoList reads the result back
 * for a scope.
 */
package io.heap.autocapture.compose.tree.interfaces

import androidx.compose.runtime.RecomposeScope
import io.heap.autocapture.compose.tree.ShadowRecomposeScope
import io.heap.autocapture.compose.tree.TrackedSemantics
import io.heap.autocapture.compose.tree.processing.calls.ProcessableGroupCall
import io.heap.autocapture.compose.tree.processing.stack.CompositionStack
import io.heap.autocapture.compose.tree.processing.stack.CompositionStackFrame
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.logs.HeapLogger

internal interface ShadowComposition {

    /**
     * The return type is nullable, so callers must handle the case where no node is returned for
     * the scope.
     */
    fun treeNodeForRecomposeScope(
        shadowRecomposeScope: ShadowRecomposeScope,
    ): TreeNode?

    fun getFirstChildOfNode(
        node: TreeNode,
    ): TreeNode

    fun processRestartAndDefaultsGroupCalls(
        processableGroupCalls: List<ProcessableGroupCall>,
    ) {
        // Calls are processed in order; if one throws, it is logged and the remainder of this
        // batch is abandoned.
        val compositionStack = CompositionStack(this)
        processableGroupCalls.forEachIndexed { index, call ->
            try {
                call.process(compositionStack)
            } catch (e: Exception) {
                // The reported position is 1-based. For example, with 5 calls and a failure at
                // index 1, the message says call 2 of 5 and reports 3 remaining.
                HeapLogger.debug(
                    "(ShadowComposition) Abandoning composition pass batch after an invariant " +
                        "violation (${e::class.java.simpleName}) while processing call ${index + 1} " +
                        "of ${processableGroupCalls.size}: ${e.message} " +
                        "The remaining ${processableGroupCalls.size - index - 1} call(s) in this batch " +
                        "are discarded; affected content will re-enter the shadow composition on its " +
                        "next full recomposition."
                )
                // Returning here does not undo calls processed earlier in the batch, so their
                // effects stay in place.
                return
            }
        }
    }

    fun updateWithStackFrame(
        stackFrame: CompositionStackFrame,
        parentStackFrame: CompositionStackFrame?,
    )

    fun receiveUserInteraction(
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean,
        interactionType: InteractionType,
    )

    fun receiveSemantics(
        recomposeScope: RecomposeScope,
        trackedSemantics: TrackedSemantics,
    )

    /**
     * Here the context parameters are typed Any, whereas the processor interface takes a
     * CompositionContext.
     */
    fun associateCompositionContextWithComposition(
        compositionContext: Any,
        recomposeScope: RecomposeScope,
    )

    fun linkToParentCompositionContext(
        parentCompositionContext: Any,
    )

    fun unlinkParentCompositionContext()

    fun buildNodeInfoList(
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean,
    ): List<NodeInfo>
}
