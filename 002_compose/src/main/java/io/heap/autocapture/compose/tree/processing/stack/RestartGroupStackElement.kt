/*
 * Holds one restart group's call details and sizes itself from the shadow composition: the size
 * passed to the parent is that of the tree node found by the scope's hash code, or 0 when none
 * exists.
 */
package io.heap.autocapture.compose.tree.processing.stack

import androidx.compose.runtime.RecomposeScope

import io.heap.autocapture.compose.tree.ShadowRecomposeScope
import io.heap.autocapture.compose.tree.interfaces.ShadowComposition

/**
 * Representation of an invalidatable restart group associated with a distinct [RecomposeScope].
 */
internal class RestartGroupStackElement(
    val recomposeScope: RecomposeScope,
    val className: String?,
    val methodName: String?,
    val text: String?,
    var contentDescription: String?,
    val heapRedactSetting: Boolean?,
    val key: Int,
    val isLambda: Boolean,
    shadowComposition: ShadowComposition,
) : SkippableGroupStackElement(
    shadowComposition.treeNodeForRecomposeScope(
        ShadowRecomposeScope(recomposeScope.hashCode())
    )?.size ?: 0
) {
    /**
     * Starts null; nothing here assigns it.
     */
    var id: String? = null
}
