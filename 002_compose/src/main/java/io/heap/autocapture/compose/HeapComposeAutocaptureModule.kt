/*
 * Hands the shared AutocaptureSemanticsPropertyKey.paViewHierarchy key to callers of
 * ComposeAutocaptureInterface, returned as Any as the interface declares.
 */
package io.heap.autocapture.compose

import com.contentsquare.core.communication.ComposeAutocaptureInterface
import io.heap.autocapture.compose.util.AutocaptureSemanticsPropertyKey

class HeapComposeAutocaptureModule : ComposeAutocaptureInterface {
    override fun getAutocaptureSemanticsPropertyKey(): Any {
        return AutocaptureSemanticsPropertyKey.PaViewHierarchy
    }
}
