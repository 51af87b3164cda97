/*
 * Forwards notification interactions to Heap. All shared State is read and changed only inside
 * updateState, which holds the lock. An event is sent only after apply has set the options. Before
 * recording starts, an event is held back only if captureInitialNotifications has set a retention
 * window. onStartRecording turns recording on, clears the window and the buffer under the lock,
 * then replays the buffered events whose timestamps fall inside the window, with the options
 * applied. Every Heap call is made after the lock is released.
 */
package io.heap.autocapture.notification

import android.os.Build

import com.contentsquare.core.statemanager.model.PaConfig

import io.heap.autocapture.notification.util.applyOptions
import io.heap.core.Heap
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.common.util.addMillisTo
import io.heap.core.logs.HeapLogger
import io.heap.core.support.FairLock

import java.util.Date

/** A source that hooks into our agent's lifecycle events to manage notification autocapture. */
object NotificationAutocaptureSource : Source {

    /**
     * This value is passed with every tracked event, and name and version read from it.
     */
    private val sourceInfo = SourceInfo(
        "notification_autocapture",
        BuildConfig.NOTIFICATION_AUTOCAPTURE_SDK_VERSION,
        "UserNotifications ${Build.VERSION.RELEASE}",
        mapOf())

    override val name: String
        get() = sourceInfo.name

    override val version: String
        get() = sourceInfo.version

    internal object State {
        var isRecording: Boolean = false
        var notificationOptions: NotificationOptions? = null
        var initialNotifications = mutableListOf<Pair<Date, NotificationInteractionProperties>>()
        var initialNotificationRetentionDuration: Long? = null
    }

    // NOTE: This lock is used to guard the state above. Make sure that all of the state accesses
    // and mutations are within it.
    private val fairLock = FairLock()

    /**
     * Runs the lambda with State as its receiver while holding fairLock and returns the lambda's
     * result, so a caller can decide on a value under the lock and act on it after the lock is
     * released.
     */
    private fun <T> updateState(stateMutator: State.() -> T) =
        fairLock {
            stateMutator(State)
        }

    //region Configuration options

    fun apply(captureTitleText: Boolean, captureBodyText: Boolean) =
        updateState {
            // This replaces any earlier options. Live events use the options set at the time of
            // the event, and buffered events use those set when recording starts.
            notificationOptions = NotificationOptions(captureTitleText, captureBodyText)
        }

    //endregion

    //region Interaction events

    fun captureInitialNotifications(retentionDuration: Long) {
        HeapLogger.trace("Capturing initial notifications for the next ${retentionDuration}ms.", name)

        updateState {
            // The window is measured back from the moment recording starts, not from this call. It
            // is cleared at the next onStartRecording, so it covers only that one start.
            initialNotificationRetentionDuration = retentionDuration
        }
    }

    fun trackNotificationInteraction(properties: NotificationInteractionProperties,
                                     timestamp: Date = Date()) {
        updateState {
            val options = notificationOptions

            // The branches are checked in order. With no options the event is dropped even while
            // recording. While recording it is sent at once. Otherwise it is buffered only if a
            // window is set, and dropped if not. Only the recording branch returns non-null.
            when {
                options == null -> {
                    HeapLogger.debug("Notification capture hasn't been initialized. " +
                            "Ignoring notification event.", name)
                    null
                }

                isRecording -> {
                    HeapLogger.debug("Applying configuration options to the notification event properties before capture.", name)
                    properties.applyOptions(options)
                }

                // We're not recording, but we should capture the notification since we're waiting
                // for recording to start.
                initialNotificationRetentionDuration != null -> {
                    HeapLogger.debug("Notification capture hasn't been initialized. " +
                            "Storing initial notification until recording starts.", name)

                    // The event's own timestamp is stored so onStartRecording can compare it
                    // against the window.
                    initialNotifications.add(Pair(timestamp, properties))
                    null
                }

                else -> null
            }
        }?.let { notificationProperties ->
            HeapLogger.debug("Capturing notification event.", name)

            // This runs outside the lock, because the lambda's result was returned before the
            // call.
            Heap.trackNotificationInteraction(
                notificationProperties,
                timestamp,
                sourceInfo)
        }
    }

    //endregion

    //region Source system event callbacks

    override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? = null

    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {}

    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {}

    override suspend fun onApplicationForegrounded(timestamp: Date) {}

    override suspend fun onApplicationBackgrounded(timestamp: Date) {}

    override suspend fun reissuePageview(pageview: Pageview,
                                         sessionId: String,
                                         timestamp: Date): Pageview? = null

    override suspend fun onStopRecording() {
        HeapLogger.trace("Received onStopRecording message.", name)

        updateState {
            // From here on, events are dropped unless a new retention window has been set.
            isRecording = false
        }
    }

    override suspend fun onStartRecording(paConfig: PaConfig) {
        HeapLogger.trace("Received onStartRecording message.", name)

        val timestamp = Date()

        // Capture the initial notifications if they exist, and we're still within the initial window of time.
        val pendingNotifications = updateState {
            // For example, with a 5000 ms window the cutoff is the start time shifted by -5000 ms.
            // An event stored 3 s before the start passes, and one stored 8 s before is dropped.
            val initialNotificationDuration = initialNotificationRetentionDuration ?: -1

            isRecording = true
            // Clearing the window means later events are either sent live or dropped, never
            // buffered.
            initialNotificationRetentionDuration = null

            // The snapshot is taken before the clear, so filtering works on a copy.
            val initial = initialNotifications.toList()
            initialNotifications.clear()

            // If options are not set, the stored notifications are dropped since they can't be applied.
            notificationOptions?.let { options ->
                HeapLogger.debug("Filtering old notifications from the list of ${initial.size} initial " +
                        "notification(s).", name)

                // Keep only the notifications received within the retention window.
                initial
                    .filter { it.first >= addMillisTo(timestamp, -initialNotificationDuration) }
                    .map { it.second.applyOptions(options) }
            } ?: emptyList()
        }

        HeapLogger.debug("Capturing ${pendingNotifications.size} initial notification(s).", name)

        for (notification in pendingNotifications) {
            // Each replayed event is sent with the recording start time, not the time it was
            // stored.
            Heap.trackNotificationInteraction(notification, timestamp, sourceInfo)
        }
    }

    //endregion
}
