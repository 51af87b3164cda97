/*
 * Registers the shared Compose autocapture source with Heap, setting its semantics capture flag
 * before adding it; deregistration removes the source by its name.
 */
package io.heap.autocapture.compose

import io.heap.core.Heap
import io.heap.core.logs.HeapLogger
import kotlin.jvm.JvmStatic

object ComposeAutocaptureSDK {
    @JvmStatic
    fun register(enableSemanticsCapture: Boolean = false) {
        HeapLogger.debug("Attempting to register ${ComposeAutocaptureSource.INSTANCE.name}.")
        // The flag is stored inverted, so the default call leaves semantics capture disabled.
        ComposeAutocaptureSource.INSTANCE.semanticsCaptureDisabled = !enableSemanticsCapture
        Heap.addSource(ComposeAutocaptureSource.INSTANCE, false)
    }

    @JvmStatic
    fun deregister() {
        HeapLogger.debug("Attempting to deregister ${ComposeAutocaptureSource.INSTANCE.name}.")
        Heap.removeSource(ComposeAutocaptureSource.INSTANCE.name)
    }
}
