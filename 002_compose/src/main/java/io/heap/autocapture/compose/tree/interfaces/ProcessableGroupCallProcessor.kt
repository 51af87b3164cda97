/*
 * Declares the callbacks a processor receives as Compose restart and defaults groups start, skip
 * and end. It also declares hooks for linking a composition context to a recompose scope or to a
 * parent, recording semantics and user interactions, and building node info for a scope. Most
 * calls are keyed by a RecomposeScope, which ties each event to one scope. Instances are obtained
 * through the nested Factory.
 */
package io.heap.autocapture.compose.tree.interfaces

import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.RecomposeScope
import io.heap.autocapture.compose.tree.TrackedSemantics
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo

internal interface ProcessableGroupCallProcessor {

    interface Factory {
        fun create(): ProcessableGroupCallProcessor
    }

    fun associateCompositionContextWithComposition(
        compositionContext: CompositionContext,
        recomposeScope: RecomposeScope,
    )

    fun associateChildCompositionWithParent(
        compositionContext: CompositionContext,
    )

    fun unassociateChildCompositionWithParent()

    fun receiveUserInteraction(
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean,
        interactionType: InteractionType,
    )

    fun afterStartRestartGroup(
        recomposeScope: RecomposeScope,
        className: String,
        methodName: String,
        text: String?,
        contentDescription: String?,
        heapRedactSetting: Boolean?,
        key: Int,
    )

    /**
     * This overload carries an opaque block and a key in place of the class name, method name,
     * text, content description and redact setting of the first overload.
     */
    fun afterStartRestartGroup(
        recomposeScope: RecomposeScope,
        block: Any?,
        key: Int,
    )

    fun afterStartDefaultsGroup()

    fun beforeSkipToGroupEnd(recomposeScope: RecomposeScope)

    fun afterSkipToGroupEnd(recomposeScope: RecomposeScope)

    fun beforeEndDefaultsGroup()

    fun beforeEndRestartGroup(recomposeScope: RecomposeScope)

    fun onSemanticsObserved(
        recomposeScope: RecomposeScope,
        trackedSemantics: TrackedSemantics,
    )

    /**
     * The isModifierListener flag matches the one passed to receiveUserInteraction.
     */
    fun buildNodeInfoList(
        recomposeScope: RecomposeScope,
        isModifierListener: Boolean,
    ): List<NodeInfo>
}
