/*
 * Sealed base class holding the InteractionEventHandler that subclasses reach through a protected
 * property.
 */
package io.heap.autocapture.capture.handler

import io.heap.autocapture.capture.contract.InteractionEventHandler

sealed class CaptureHandler(protected val interactionEventHandler: InteractionEventHandler)
