/*
 * Acts as a zero-argument function that builds a ClickCaptureHandler for the capture layer.
 */
package io.heap.autocapture.capture

import io.heap.autocapture.capture.handler.ClickCaptureHandler

/**
 * Provides a ClickCaptureHandler with HeapInstrumentation's InteractionEventHandler.
 */
internal object ClickCaptureHandlerProvider : () -> ClickCaptureHandler {
    override operator fun invoke(): ClickCaptureHandler {
        // Reads HeapInstrumentation's handler on each call, so every invocation yields a fresh
        // handler bound to it.
        return ClickCaptureHandler(HeapInstrumentation.interactionEventHandler)
    }
}
