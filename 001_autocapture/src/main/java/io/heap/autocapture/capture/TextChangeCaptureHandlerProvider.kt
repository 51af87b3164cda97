/*
 * Acts as a zero-argument function that builds a TextChangeCaptureHandler for the capture layer.
 */
package io.heap.autocapture.capture

import io.heap.autocapture.capture.handler.TextChangeCaptureHandler

/**
 * Provides a TextChangeCaptureHandler with HeapInstrumentation's InteractionEventHandler.
 */
internal object TextChangeCaptureHandlerProvider : () -> TextChangeCaptureHandler {
    override operator fun invoke(): TextChangeCaptureHandler {
        // Reads HeapInstrumentation's handler on each call, so every invocation yields a fresh
        // handler bound to it.
        return TextChangeCaptureHandler(HeapInstrumentation.interactionEventHandler)
    }
}
