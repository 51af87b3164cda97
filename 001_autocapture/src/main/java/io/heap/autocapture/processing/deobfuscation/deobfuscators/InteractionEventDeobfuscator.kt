package io.heap.autocapture.processing.deobfuscation.deobfuscators

import io.heap.autocapture.processing.contract.Deobfuscator
import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.model.NodeInfo

/**
 * Restores the class names in an interaction event's nodes and active contexts.
 */
internal class InteractionEventDeobfuscator : Deobfuscator<InteractionEvent> {
  override fun deobfuscate(obfuscated: InteractionEvent, classMap: Map<String, String>): InteractionEvent {
    obfuscated.nodes = obfuscated.nodes.deobfuscate(classMap)
    obfuscated.activeContexts = obfuscated.activeContexts.deobfuscate(classMap)
    return obfuscated
  }
}

/**
 * Node names that are obfuscated class names come back as the original names; others stay.
 */
internal fun List<NodeInfo>.deobfuscate(classMap: Map<String, String>): List<NodeInfo> =
  map { node -> classMap[node.nodeName]?.let { node.copy(nodeName = it) } ?: node }
