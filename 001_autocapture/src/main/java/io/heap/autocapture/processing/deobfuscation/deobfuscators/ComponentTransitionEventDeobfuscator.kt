package io.heap.autocapture.processing.deobfuscation.deobfuscators

import io.heap.autocapture.capture.util.ComponentTransitionEvent
import io.heap.autocapture.processing.contract.Deobfuscator

/**
 * Restores the class names of the fragments shown and hidden and of the active contexts.
 */
internal class ComponentTransitionEventDeobfuscator : Deobfuscator<ComponentTransitionEvent> {
  override fun deobfuscate(
    obfuscated: ComponentTransitionEvent,
    classMap: Map<String, String>
  ) = ComponentTransitionEvent(
    obfuscated.invisibleToVisible.deobfuscate(classMap),
    obfuscated.visibleToInvisible.deobfuscate(classMap),
    obfuscated.activeContexts.deobfuscate(classMap)
  )
}
