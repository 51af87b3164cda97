/*
 * Matches only restart-group nodes with a non-null content description; other node types never
 * match, and positions come from the inherited binary-search locator.
 */
package io.heap.autocapture.compose.tree.buffer

import io.heap.autocapture.compose.tree.IndexedTreeNode
import io.heap.autocapture.compose.tree.RestartGroupTreeNode

class IndexedTreeNodeContentDescriptionFilter : IndexedTreeNodeFilter() {
    override val filterFunction: (IndexedTreeNode) -> Boolean = {
        val item = it as? RestartGroupTreeNode
        item != null && item.contentDescription != null
    }

}
