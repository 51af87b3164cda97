/*
 * Holds the state that Compose autocapture code reads through the companion's static accessors,
 * all backed by one shared INSTANCE. Heap drives this state through the Source callbacks.
 * Foreground and background events flip appForegrounded. Starting recording turns recording on and
 * reads the text and accessibility-label capture flags from the config, while stopping recording
 * resets both flags to disabled. The session and pageview callbacks do nothing and return null.
 */
package io.heap.autocapture.compose

import android.os.Build
import com.contentsquare.core.statemanager.model.PaConfig
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.SourceInfo
import java.util.Date

class ComposeAutocaptureSource : Source {
    companion object {
        /**
         * This is the single shared instance: the SDK registers this object and the accessors
         * below read its fields, so a separately constructed source would not affect them.
         */
        internal val INSTANCE: ComposeAutocaptureSource = ComposeAutocaptureSource()
        val sourceInfo: SourceInfo =
            SourceInfo(
                name = SOURCE_NAME,
                version = "0.9.4",
                platform = "Android ${Build.VERSION.RELEASE}",
                customVars = mapOf(),
            )

        const val SOURCE_NAME = "android_compose_autocapture"

        internal fun isAppForegrounded(): Boolean {
            return INSTANCE.appForegrounded
        }

        internal fun isTextCaptureDisabled(): Boolean {
            return INSTANCE.textCaptureDisabled
        }

        internal fun isAccessibilityLabelCaptureDisabled(): Boolean {
            return INSTANCE.accessibilityLabelCaptureDisabled
        }

        internal fun isHeapRecording(): Boolean {
            return INSTANCE.isHeapRecording
        }

        internal fun isSemanticsCaptureDisabled(): Boolean {
            return INSTANCE.semanticsCaptureDisabled
        }
    }

    private var appForegrounded = false
    /**
     * The capture flags start disabled and stay so until onStartRecording reads the config.
     */
    private var textCaptureDisabled: Boolean = true
    private var accessibilityLabelCaptureDisabled: Boolean = true
    private var isHeapRecording = false
    internal var semanticsCaptureDisabled: Boolean = true

    override val name: String
        get() = sourceInfo.name

    override val version: String
        get() = sourceInfo.version

    override suspend fun onApplicationBackgrounded(timestamp: Date) {
        appForegrounded = false
    }

    override suspend fun onApplicationForegrounded(timestamp: Date) {
        appForegrounded = true
    }

    override suspend fun onStartRecording(paConfig: PaConfig) {
        isHeapRecording = true
        // The config says "enable" and the fields say "disabled", hence the negation:
        // enableTextCapture true gives textCaptureDisabled false.
        textCaptureDisabled = !paConfig.autocapture.interaction.enableTextCapture
        accessibilityLabelCaptureDisabled =
            !paConfig.autocapture.interaction.enableAccessibilityLabelCapture
    }

    override suspend fun onStopRecording() {
        isHeapRecording = false
        // Both flags return to their disabled defaults, so nothing is captured between recordings.
        textCaptureDisabled = true
        accessibilityLabelCaptureDisabled = true
    }

    override suspend fun onSessionStart(
        sessionId: String,
        timestamp: Date,
        foregrounded: Boolean,
    ) {
        // no-op
    }

    override suspend fun activePageview(
        sessionId: String,
        timestamp: Date,
    ): Pageview? {
        // Returning null means this source never supplies a pageview.
        return null
    }

    override suspend fun reissuePageview(
        pageview: Pageview,
        sessionId: String,
        timestamp: Date,
    ): Pageview? {
        return null
    }

    override suspend fun onActivityForegrounded(
        activity: ActivityInfo,
        timestamp: Date,
    ) {
        // no-op
    }
}
