/*
 * Captures notification interactions and forwards them to Heap. Whether an interaction is sent,
 * buffered or dropped depends on options and recording flags kept in a shared State object, which
 * one lock guards. Before recording starts, interactions are buffered only if
 * captureInitialNotifications has set a retention duration. onStartRecording drains that buffer,
 * keeps entries inside the retention window and sends them. Options must first be set through
 * apply or captureInitialNotifications, or every interaction is dropped.
 */
package io.heap.autocapture.notification

import android.os.Build
import io.heap.autocapture.notification.util.applyOptions
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.common.util.addMillisTo
import io.heap.core.support.FairLock
import java.util.Date

object NotificationAutocaptureSource : Source {
    internal object State {
        var notificationOptions: NotificationOptions? = null
        var isRecording = false
        var initialNotifications: MutableList<Pair<Date, NotificationInteractionProperties>> = mutableListOf()
        var initialNotificationRetentionDuration: Long? = null
    }

    private val fairLock = FairLock()
    /**
     * Each read or write of State runs under fairLock and returns the block's result, so callers
     * can decide under the lock and act after releasing it.
     */
    private fun <T> updateState(stateMutator: State.() -> T): T = fairLock {
        stateMutator(State)
    }

    private val sourceInfo = SourceInfo("notification_autocapture", BuildConfig.NOTIFICATION_AUTOCAPTURE_SDK_VERSION, "UserNotifications ${Build.VERSION.RELEASE}", emptyMap())

    fun apply(captureTitleText: Boolean, captureBodyText: Boolean): Unit = updateState {
        notificationOptions = NotificationOptions(captureTitleText, captureBodyText)
    }

    /**
     * Options already set by apply are kept; otherwise defaults are filled in, since null options
     * make trackNotificationInteraction drop everything.
     */
    fun captureInitialNotifications(retentionDuration: Long): Unit = updateState {
        initialNotificationRetentionDuration = retentionDuration
        if (notificationOptions == null) {
            notificationOptions = NotificationOptions.initialNotificationCollectionOptions
        }
    }

    fun trackNotificationInteraction(properties: NotificationInteractionProperties, timestamp: Date = Date()) {
        updateState {
            // Null options drop the interaction. While recording, it is filtered through the
            // options and sent. Before recording with a retention set, it is buffered raw.
            // Otherwise it is dropped.
            notificationOptions?.let { options ->
                when {
                    isRecording -> properties.applyOptions(options)
                    initialNotificationRetentionDuration != null -> {
                        initialNotifications.add(timestamp to properties)
                        null
                    }
                    else -> null
                }
            }
        }?.let {
            // Runs after updateState returns, so Heap is never called while the lock is held.
            Heap.trackNotificationInteraction(it, timestamp, sourceInfo)
        }
    }

    override suspend fun onStartRecording(options: Options): Unit = Date().let { timestamp ->
        updateState {
            // The -1 fallback matters only when no retention was set, and then nothing was
            // buffered.
            val retentionDuration = initialNotificationRetentionDuration ?: -1L
            isRecording = true
            // Clearing retention stops any further buffering, even after onStopRecording.
            initialNotificationRetentionDuration = null
            // empty `initialNotifications` in order to prevent holding on to state not needed
            val storedNotifications = initialNotifications.toList()
            initialNotifications.clear()
            notificationOptions?.run {
                storedNotifications
                        .filter { it.first >= timestamp addMillisTo -retentionDuration }
                        .map {
                            it.second.applyOptions(this)
                        }
            } ?: listOf()
        }
                .forEach {
                    // Replayed interactions carry the recording start time, not the time they were
                    // buffered.
                    Heap.trackNotificationInteraction(it, timestamp, sourceInfo)
                }
    }

    override suspend fun onStopRecording(): Unit = updateState { isRecording = false }

    override val name: String
        get() = sourceInfo.name
    override val version: String
        get() = sourceInfo.version

    override suspend fun onApplicationForegrounded(timestamp: Date) {}
    override suspend fun onApplicationBackgrounded(timestamp: Date) {}
    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {}
    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {}

    /**
     * This source never supplies or reissues pageviews.
     */
    override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? {
        return null
    }

    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? {
        return null
    }
}
