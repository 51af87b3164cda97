/*
 * Acts as a zero-argument function that builds a ValueChangeCaptureHandler for the capture layer.
 */
package io.heap.autocapture.capture

import io.heap.autocapture.capture.handler.ValueChangeCaptureHandler

/**
 * Provides a ValueChangeCaptureHandler with HeapInstrumentation's InteractionEventHandler.
 */
internal object ValueChangeCaptureHandlerProvider : () -> ValueChangeCaptureHandler {
    override operator fun invoke(): ValueChangeCaptureHandler {
        // Reads HeapInstrumentation's handler on each call, so every invocation yields a fresh
        // handler bound to it.
        return ValueChangeCaptureHandler(HeapInstrumentation.interactionEventHandler)
    }
}
