/*
 * Builds the active contexts list from two sources: a node named after the current activity class,
 * if one is set, and the node info of each visible fragment. The combined list is sorted by node
 * name.
 */
package io.heap.autocapture.capture.util

import androidx.annotation.RestrictTo
import io.heap.autocapture.state.PageviewState
import io.heap.core.api.model.NodeInfo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object ActiveContextsRetriever {
    fun getActiveContexts(): List<NodeInfo> {
        val processedContexts = mutableListOf<NodeInfo>()
        PageviewState.currentActivityClassName?.let {
            val activeActivityBuilder = NodeInfo.Builder()
            activeActivityBuilder.setNodeName(it)
            processedContexts.add(activeActivityBuilder.build())
        }
        processedContexts.addAll(FragmentState.INSTANCE.visibleFragments.map {
            it.nodeInfo
        })

        return processedContexts.sortedBy { it.nodeName }
    }
}
