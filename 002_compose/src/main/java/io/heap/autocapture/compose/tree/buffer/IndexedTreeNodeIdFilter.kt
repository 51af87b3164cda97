/*
 * Matches only restart-group nodes whose id is non-null; the as? cast makes every other node type
 * fail the predicate.
 */
package io.heap.autocapture.compose.tree.buffer

import io.heap.autocapture.compose.tree.IndexedTreeNode
import io.heap.autocapture.compose.tree.RestartGroupTreeNode

class IndexedTreeNodeIdFilter : IndexedTreeNodeFilter() {
    override val filterFunction: (IndexedTreeNode) -> Boolean = {
        val item = it as? RestartGroupTreeNode
        item != null && item.id != null
    }
}
