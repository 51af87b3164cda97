/*
 * Acts as a zero-argument function that builds a CheckableCaptureHandler for the capture layer.
 */
package io.heap.autocapture.capture

import io.heap.autocapture.capture.handler.CheckableCaptureHandler

/**
 * Provides a CheckableCaptureHandler with HeapInstrumentation's InteractionEventHandler.
 */
internal object CheckableCaptureHandlerProvider : () -> CheckableCaptureHandler {
    override operator fun invoke(): CheckableCaptureHandler {
        // Reads HeapInstrumentation's handler on each call, so every invocation yields a fresh
        // handler bound to the current value.
        return CheckableCaptureHandler(HeapInstrumentation.interactionEventHandler)
    }
}
