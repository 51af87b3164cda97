/*
 * Keeps only restart-group nodes that are not lambdas and whose class name does not start with the
 * instrumentation prefix; a node with a null class name still matches.
 */
package io.heap.autocapture.compose.tree.buffer

import io.heap.autocapture.compose.tree.IndexedTreeNode
import io.heap.autocapture.compose.tree.RestartGroupTreeNode

class IndexedTreeNodeAncestorFilter : IndexedTreeNodeFilter() {
    override val filterFunction: (IndexedTreeNode) -> Boolean = {
        val indexedTreeNode = it as? RestartGroupTreeNode
        indexedTreeNode != null && !indexedTreeNode.isLambda &&
                indexedTreeNode.className?.startsWith("io.heap.autocapture.compose.instrumentation.HeapInstrumentation") != true
    }
}
