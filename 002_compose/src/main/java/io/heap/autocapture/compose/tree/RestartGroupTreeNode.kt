/*
 * Models a restart group node that holds the recompose scope, the source class and method,
 * captured text, content description, id and redaction setting. Its truncated string describes the
 * parent only by scope hash or size rather than printing it whole, so the output never walks
 * further up the tree.
 */
package io.heap.autocapture.compose.tree

import io.heap.autocapture.compose.tree.interfaces.TreeNode

data class RestartGroupTreeNode(
    val shadowRecomposeScope: ShadowRecomposeScope,
    override var parent: TreeNode?,
    override var size: Int,
    val className: String?,
    val methodName: String?,
    var text: String?,
    var contentDescription: String?,
    var heapRedactSetting: Boolean?,
    private val key: Int,
    val isLambda: Boolean,
    val shadowCompositionHash: Int,
    var id: String?
) : IndexedTreeNode(parent, size) {

    override fun toTruncatedString(): String {
        // A restart-group parent is shown by its scope hash and size. Any other non-null parent is
        // labelled a defaults group and shows only its size.
        val parentDescription = if (parent != null) {
            if (parent is RestartGroupTreeNode) {
                val parentRestartGroup = (parent as RestartGroupTreeNode)
                "TreeNode(recompose scope = " +
                    "${parentRestartGroup.shadowRecomposeScope.hashCode()}. " +
                    "parent size = ${parentRestartGroup.size}.)"
            } else "TreeNode(defaults group. parent size = ${parent!!.size})"
        } else "null"
        // Nullable text fields go through formatText, so a missing value prints as the bare word
        // null while a present one appears in quotes.
        return "RestartGroupTreeNode(key = $key. class = $className. " +
            "method = $methodName. size = $size. " +
            "recompose scope = ${shadowRecomposeScope.hashCode()}. text = ${formatText(text)}. " +
            "contentDescription = ${formatText(contentDescription)}. id = ${formatText(id)}. " +
            "shadow composition hash = $shadowCompositionHash. " +
            "parent = $parentDescription.)"
    }

    private fun formatText(text: String?) = if (text != null) "\"$text\"" else "null"
}
