package io.heap.autocapture.capture.util

import io.heap.autocapture.ViewAutocaptureSource
import io.heap.autocapture.processing.deobfuscation.DeobfuscationManager
import io.heap.autocapture.processing.deobfuscation.deobfuscators.ComponentTransitionEventDeobfuscator
import io.heap.autocapture.state.PageviewState
import io.heap.core.Heap
import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.model.NodeInfo

internal object CaptureUtil {

    /**
     * Returns null when not recording, so callers must handle the missing event.
     */
    fun createInteractionEvent(): InteractionEvent? {
        if (!ViewAutocaptureSource.isRecording) {
            return null
        }
        return Heap.uncommittedInteractionEvent(
                sourceInfo = ViewAutocaptureSource.sourceInfo)
    }

    fun emitComponentTransitionEvent(invisibleToVisible: List<NodeInfo>, visibleToInvisible: List<NodeInfo>) {
        if (!ViewAutocaptureSource.isRecording) {
            return
        }
        val componentTransitionEvent = ComponentTransitionEvent(
            invisibleToVisible,
            visibleToInvisible,
            ActiveContextsRetriever.getActiveContexts()
        )
        val pageview = PageviewState.pageview
        DeobfuscationManager.deobfuscate(
            componentTransitionEvent,
            ComponentTransitionEventDeobfuscator()
        ) { deobfuscatedComponentTransitionEvent ->
            Heap.trackComponentTransition(
                deobfuscatedComponentTransitionEvent.invisibleToVisible,
                deobfuscatedComponentTransitionEvent.visibleToInvisible,
                sourceInfo = ViewAutocaptureSource.sourceInfo,
                pageview = pageview,
                activeContexts = deobfuscatedComponentTransitionEvent.activeContexts
            )
        }
    }
}
