/*
 * Handles the view source's lifecycle callbacks. App and activity foreground events become
 * pageviews tracked with Heap.trackPageview, and the current pageview is kept in PageviewState so
 * activePageview can return it. A single INSTANCE holds the recording, foreground,
 * pageview-disabled and toggle-capture flags, and companion accessors expose them.
 * onStartRecording applies the config flags. onStopRecording and onApplicationBackgrounded clear
 * the pageview state so a later activity foreground tracks a fresh pageview, and onSessionStart
 * reissues an existing pageview under the new session.
 */
package io.heap.autocapture

import android.os.Build

import com.contentsquare.core.statemanager.model.PaConfig

import io.heap.autocapture.capture.util.ViewUtils
import io.heap.autocapture.state.PageviewState
import io.heap.core.Heap
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo

import java.util.Date

/**
 * The Android View API autocapture source. You should use this class if
 * you have an Android app using the [View System](https://developer.android.com/guide/topics/ui)
 * for its UI (example: a non-Compose Android app).
 */
@Suppress("unused")
internal class ViewAutocaptureSource : Source {
    companion object {
        /**
         * This is the only instance. register, deregister and all companion accessors use it, so
         * its flags are process-wide.
         */
        internal val INSTANCE = ViewAutocaptureSource()

        val sourceInfo = SourceInfo(
            "android_view_autocapture",
            "0.9.2",
            "Android ${Build.VERSION.RELEASE}",
            mapOf()
        )

        /**
         * Reads the instance flag, which onStartRecording sets to true and onStopRecording sets to
         * false.
         */
        val isRecording get() = INSTANCE.hasRecordingStarted

        internal val isAppForegrounded get() = INSTANCE.appForegrounded

        internal var shouldCaptureValueOnToggleChangeEvents: Boolean
            get() = INSTANCE.captureValueOnToggleChangeEvents
            set(value) { INSTANCE.captureValueOnToggleChangeEvents = value }
    }

    override val name: String get() = sourceInfo.name
    override val version: String get() = sourceInfo.version
    private var hasRecordingStarted = false
    private var appForegrounded = false
    private var sourcePageviewAutocaptureDisabled = false
    private var captureValueOnToggleChangeEvents = false

    /**
     * Ignores both parameters and returns whatever PageviewState holds, which is null after
     * backgrounding or stopping.
     */
    override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? = PageviewState.pageview

    override suspend fun onApplicationBackgrounded(timestamp: Date) {
        PageviewState.updatePageview(null)
        // Resetting the stored hash to 0 makes the next onActivityForegrounded see a different
        // hash and track a new pageview, even for the same activity.
        PageviewState.updateActivityHashCode(0)
        PageviewState.currentActivityClassName = null
        appForegrounded = false
    }

    override suspend fun onApplicationForegrounded(timestamp: Date) {
        appForegrounded = true
    }

    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {
        // When the config disables pageview autocapture, no pageview is tracked and PageviewState
        // is left as it is.
        if (sourcePageviewAutocaptureDisabled) return

        // Example: activity A with hash 123 is paused and resumed, so the stored 123 equals 123
        // and nothing is tracked. Switching to B with hash 456 tracks a pageview and stores 456.
        val previousActivityHashCode = PageviewState.activityHashCode

        // If the activity is just being resumed from a pause, do not capture a new pageview.
        if (activity.activityHashCode == previousActivityHashCode) return

        val pageview = Heap.trackPageview(
            properties = PageviewProperties
                .Builder()
                .setComponentOrClassName(activity.activityClassName)
                .build(),
            sourceInfo = ViewAutocaptureSource.sourceInfo
        )
        // Class name, pageview and hash are all updated after tracking, so a later resume of the
        // same activity matches the stored hash.
        PageviewState.currentActivityClassName = activity.activityClassName
        PageviewState.updatePageview(pageview)
        PageviewState.updateActivityHashCode(activity.activityHashCode)
    }

    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {
        if (sourcePageviewAutocaptureDisabled) return

        val previousPageview = PageviewState.pageview

        // A session started in the background clears the pageview state instead of reissuing it.
        if (!foregrounded) {
            PageviewState.currentActivityClassName = null
            PageviewState.updatePageview(null)
            PageviewState.updateActivityHashCode(0)
            return
        }

        // When a session switches and a pageview already exists, we need to reissue that pageview
        if (previousPageview != null) {
            // reissuePageview returns the current pageview unchanged if it already belongs to
            // sessionId, and otherwise tracks a copy with the same properties. It also stores the
            // result itself, so this update repeats that store.
            val reissuedPageview = reissuePageview(previousPageview, sessionId, timestamp)
            PageviewState.updatePageview(reissuedPageview)
        }
    }

    override suspend fun onStartRecording(paConfig: PaConfig) {
        // Config "enable" flags are inverted into "disabled" flags; for example, enableTextCapture
        // false sets interactionTextCaptureDisabled to true.
        ViewUtils.interactionTextCaptureDisabled = !paConfig.autocapture.interaction.enableTextCapture
        ViewUtils.interactionAccessibilityLabelCaptureDisabled = !paConfig.autocapture.interaction.enableAccessibilityLabelCapture
        sourcePageviewAutocaptureDisabled = !paConfig.autocapture.pageview.enabled
        // This is set after the config flags, so isRecording turns true only once they are
        // applied.
        hasRecordingStarted = true
    }

    override suspend fun onStopRecording() {
        hasRecordingStarted = false
        PageviewState.updatePageview(null)
        PageviewState.updateActivityHashCode(0)
        // Only the text capture flag is restored here. The accessibility label flag and the
        // pageview-disabled flag keep their last values until the next onStartRecording.
        ViewUtils.interactionTextCaptureDisabled = false
    }

    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? {
        // When a session switches and a pageview already exists, we need to reissue that pageview
        if (sourcePageviewAutocaptureDisabled) return null

        // Example: if the stored pageview has session S1, a call with S1 returns it without
        // tracking, while a call with S2 tracks a new pageview.
        if (PageviewState.pageview?.sessionId == sessionId) return PageviewState.pageview
        // The new pageview copies the previous pageview's properties but is tracked in the session
        // that is current now.
        val reissuedPageview = Heap.trackPageview(
            properties = pageview.properties,
            sourceInfo = ViewAutocaptureSource.sourceInfo
        )
        PageviewState.updatePageview(reissuedPageview)
        return reissuedPageview
    }
}
