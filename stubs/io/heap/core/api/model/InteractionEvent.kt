/*
 * Stand-in for the core SDK's interaction event (io.heap.core.api.model), which is the maker's and
 * can't be had here. A source fills it in and commit() has the core record it.
 */
package io.heap.core.api.model

import io.heap.core.Heap
import io.heap.core.api.plugin.model.SourceInfo

class InteractionEvent internal constructor(val sourceInfo: SourceInfo) {
    var activeContexts: List<NodeInfo> = emptyList()
    var nodes: List<NodeInfo> = emptyList()
    lateinit var interactionType: InteractionType
    var sourceProperties: Map<String, Any> = emptyMap()

    fun commit() = Heap.commit(this)
}
