package io.heap.autocapture.capture.util

import io.heap.core.api.model.NodeInfo

internal data class ComponentTransitionEvent(
    val invisibleToVisible: List<NodeInfo>,
    val visibleToInvisible: List<NodeInfo>,
    val activeContexts: List<NodeInfo>
)
