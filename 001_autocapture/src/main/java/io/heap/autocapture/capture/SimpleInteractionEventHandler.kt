package io.heap.autocapture.capture

import io.heap.autocapture.capture.contract.InteractionEventHandler
import io.heap.autocapture.processing.deobfuscation.DeobfuscationManager
import io.heap.autocapture.processing.deobfuscation.deobfuscators.InteractionEventDeobfuscator
import io.heap.core.api.model.InteractionEvent

class SimpleInteractionEventHandler : InteractionEventHandler {

    override fun handleInteractionEvent(interactionEvent: InteractionEvent) {
        DeobfuscationManager.deobfuscate(interactionEvent, interactionEventDeobfuscator) { event ->
            event.commit()
        }
    }

    companion object {
        private val interactionEventDeobfuscator = InteractionEventDeobfuscator()
    }
}
