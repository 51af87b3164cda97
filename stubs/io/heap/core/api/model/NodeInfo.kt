/*
 * Stand-in for the core SDK's description of one element (io.heap.core.api.model), which is the
 * maker's and can't be had here.
 */
package io.heap.core.api.model

import com.contentsquare.proto.unifiedanalytics.ingest.v1.UnifiedAnalyticsCommonProtos

data class NodeInfo(
    val nodeName: String = "",
    val text: String? = null,
    val id: String? = null,
    val accessibilityLabel: String? = null,
    val boundingBox: BoundingBoxInfo? = null
) {
    class Builder {
        private var node = NodeInfo()

        fun setNodeName(nodeName: String) = apply { node = node.copy(nodeName = nodeName) }
        fun setNodeText(text: String) = apply { node = node.copy(text = text) }
        fun setId(id: String) = apply { node = node.copy(id = id) }
        fun setAccessibilityLabel(label: String) = apply { node = node.copy(accessibilityLabel = label) }
        fun setBoundingBox(boundingBox: BoundingBoxInfo) = apply { node = node.copy(boundingBox = boundingBox) }
        fun build(): NodeInfo = node
    }

    /** This node as one element of an element path. */
    fun forUnifiedAnalytics() = UnifiedAnalyticsCommonProtos.ElementNode(nodeName, text, id, accessibilityLabel)
}
