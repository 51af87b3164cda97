/*
 * Stand-in for the core SDK's autocapture configuration (com.contentsquare.core), which is the
 * maker's and can't be had here. Heap.startRecording builds it from the Options.
 */
package com.contentsquare.core.statemanager.model

data class PaConfig(val autocapture: Autocapture) {
    data class Autocapture(val interaction: Interaction, val pageview: Pageview)
    data class Interaction(val enableTextCapture: Boolean, val enableAccessibilityLabelCapture: Boolean)
    data class Pageview(val enabled: Boolean)
}
