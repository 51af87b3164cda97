/*
 * Represents a defaults group in the tree: an indexed node with only a parent and a size. Its
 * debug description needs the parent to be a restart group and reads that parent's scope hash and
 * size.
 */
package io.heap.autocapture.compose.tree

import io.heap.autocapture.compose.tree.interfaces.TreeNode

data class DefaultsGroupTreeNode(
    override var parent: TreeNode?,
    override var size: Int
) : IndexedTreeNode(parent, size) {

    override fun toTruncatedString(): String {
        if (parent is RestartGroupTreeNode) {
            val parentRestartGroup = parent as RestartGroupTreeNode
            return "DefaultsGroupTreeNode(size = " +
                "$size. parent = TreeNode(recompose scope = " +
                "${parentRestartGroup.shadowRecomposeScope.hashCode()}. " +
                "parent size = ${parentRestartGroup.size}.).)"
        } else {
            // Any other parent, including null or another defaults group, makes the description
            // throw instead of returning text.
            throw IllegalStateException(
                "Defaults group cannot have another defaults group " +
                    "or null as its parent: $parent."
            )
        }
    }
}
