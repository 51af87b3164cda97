/*
 * Matches restart-group nodes with non-null text, so positions found by the inherited search refer
 * only to nodes that carry text.
 */
package io.heap.autocapture.compose.tree.buffer

import io.heap.autocapture.compose.tree.IndexedTreeNode
import io.heap.autocapture.compose.tree.RestartGroupTreeNode

class IndexedTreeNodeTextFilter : IndexedTreeNodeFilter() {
    override val filterFunction: (IndexedTreeNode) -> Boolean = {
        val item = it as? RestartGroupTreeNode
        item != null && item.text != null
    }
}
