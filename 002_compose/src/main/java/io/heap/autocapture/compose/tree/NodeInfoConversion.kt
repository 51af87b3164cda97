/*
 * Turns shadow-tree nodes and semantics values into what the core SDK receives. A node is named
 * by its composable's class and method; its text and content description are left out while the
 * recording's config turns their capture off, as the view module does.
 */
package io.heap.autocapture.compose.tree

import io.heap.autocapture.compose.ComposeAutocaptureSource
import io.heap.core.api.model.NodeInfo

/**
 * One NodeInfo per node, in the same order. An empty text, content description or id counts as
 * none.
 */
internal fun List<RestartGroupTreeNode>.toNodeInfoList(): List<NodeInfo> = map { node ->
    NodeInfo.Builder().setNodeName(listOfNotNull(node.className, node.methodName).joinToString(".")).apply {
        node.text?.takeIf { it.isNotEmpty() && !ComposeAutocaptureSource.isTextCaptureDisabled() }
            ?.let { setNodeText(it) }
        node.contentDescription
            ?.takeIf { it.isNotEmpty() && !ComposeAutocaptureSource.isAccessibilityLabelCaptureDisabled() }
            ?.let { setAccessibilityLabel(it) }
        node.id?.takeIf { it.isNotEmpty() }?.let { setId(it) }
    }.build()
}

/**
 * The semantics content description, a list of strings, as one: its non-blank entries joined by
 * spaces, or null when there are none.
 */
internal fun normalizeContentDescription(contentDescription: List<String>): String? =
    contentDescription.filter { it.isNotBlank() }.joinToString(" ").ifEmpty { null }
