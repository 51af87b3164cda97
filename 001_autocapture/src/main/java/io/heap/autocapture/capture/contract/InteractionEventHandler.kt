/*
 * Single-method contract for receiving captured interaction events for further handling.
 */
package io.heap.autocapture.capture.contract

import io.heap.core.api.model.InteractionEvent

interface InteractionEventHandler {
    fun handleInteractionEvent(interactionEvent: InteractionEvent)
}
