/*
 * Tags notification click intents with the notification's title, body, action, channel and origin,
 * then turns those tags back into a tracked interaction when the intent is handled.
 * storePendingIntentData must run when a PendingIntent is created, or augmentNotificationIntents
 * finds no record of how to rebuild it once a notification is posted. The rebuild uses
 * FLAG_UPDATE_CURRENT, which writes the new extras into the existing PendingIntent.
 * onPushMessageReceived and onGeofenceEventDetected set a shared source for a 15 second window;
 * the next posted notification stamps it into its intents and clears it.
 * attemptCaptureNotificationEvent reads the extras back under EventSuppressor gating, reports the
 * event and strips the extras.
 */
package io.heap.autocapture.notification.capture.handler

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.heap.autocapture.notification.NotificationAutocaptureSource
import io.heap.autocapture.notification.capture.model.PendingIntentData
import io.heap.autocapture.notification.capture.model.PendingIntentType
import io.heap.autocapture.notification.control.EventSuppressor
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.api.model.NotificationInteractionSource
import io.heap.core.logs.HeapLogger
import java.util.WeakHashMap

internal class NotificationDataHandler {
    /**
     * Weak keys let an entry disappear once its PendingIntent is collected. Lookups match by
     * PendingIntent equality, so the instance a notification holds finds data stored for an equal
     * one.
     */
    private val pendingIntentsMap: WeakHashMap<PendingIntent, PendingIntentData> = WeakHashMap()
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Origin stamped into the intents of the next posted notification; it stays UNKNOWN unless a
     * push or geofence signal arrived within the timeout.
     */
    private var notificationSource: NotificationInteractionSource = NotificationInteractionSource.UNKNOWN
    /**
     * A single shared instance, so removeCallbacks can cancel a reset that was scheduled earlier.
     */
    private val resetFlagRunnable: Runnable = Runnable { clearPushNotificationFlag() }

    /**
     * Stores the data a pending intent was created with, so it can later be recreated
     * with extra notification data for handling in [attemptCaptureNotificationEvent].
     */
    fun storePendingIntentData(
        pendingIntent: PendingIntent?,
        context: Context?,
        type: PendingIntentType,
        intents: List<Intent>,
        requestCode: Int,
        flags: Int,
        options: Bundle? = null,
    ) {
        HeapLogger.trace(NotificationAutocaptureSource.name) { "Storing pending intent data for $type." }
        // Nothing is stored without both values, so a later augmentation of that PendingIntent
        // finds no entry and leaves it unchanged.
        if (context == null || pendingIntent == null) return
        // A later store for an equal PendingIntent replaces the earlier entry. Only the
        // immutability bit is kept from flags: for example, FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        // gives immutable = true, which the rebuild reuses.
        pendingIntentsMap[pendingIntent] = PendingIntentData(
            type = type,
            context = context,
            intents = intents,
            requestCode = requestCode,
            immutable = flags and PendingIntent.FLAG_IMMUTABLE == PendingIntent.FLAG_IMMUTABLE,
            options = options,
        )
    }

    /**
     * Appends extra information (title, body, action text, channel and source) to the intents
     * that trigger when notifications are clicked.
     */
    fun augmentNotificationIntents(notification: Notification) {
        val titleText = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val bodyText = notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // Notification channels exist only from API 26, so older devices report no channel.
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.channelId
        } else {
            null
        }
        // Augment primary content intent.
        notification.contentIntent?.let {
            augmentNotificationPendingIntentWithData(titleText, bodyText, it, channel)
        }
        // Augment action button intents.
        notification.actions?.forEach {
            augmentNotificationPendingIntentWithData(titleText, bodyText, it.actionIntent, channel, it.title)
        }
        // Each posted notification consumes the source, so a later notification without its own
        // push or geofence signal gets UNKNOWN.
        clearPushNotificationFlag()
    }

    private fun augmentNotificationPendingIntentWithData(
        titleText: CharSequence?,
        bodyText: CharSequence?,
        pendingIntent: PendingIntent?,
        channel: String?,
        actionText: CharSequence? = null,
    ) {
        HeapLogger.trace(NotificationAutocaptureSource.name) {
            "Augmenting pending intent with title: $titleText, body: $bodyText, channel: $channel, action: $actionText."
        }
        if (pendingIntent == null) {
            return
        }
        // PendingIntents never passed to storePendingIntentData cannot be rebuilt and stay
        // untouched.
        val data = pendingIntentsMap[pendingIntent] ?: return
        if (data.intents.isNotEmpty()) {
            // Extras go on the last intent, which is the top activity for TYPE_ACTIVITIES.
            // Single-intent types hand intents[0] to the platform, which is this same intent when
            // the list holds one element.
            data.intents.last().apply {
                putExtra(EXTRA_IS_FROM_NOTIFICATION, true)
                // The enum is stored as a Serializable and is read back by
                // attemptCaptureNotificationEvent.
                putExtra(EXTRA_NOTIFICATION_SOURCE, notificationSource)
                titleText?.let { putExtra(EXTRA_NOTIFICATION_TITLE_TEXT, it) }
                bodyText?.let { putExtra(EXTRA_NOTIFICATION_BODY_TEXT, it) }
                actionText?.let { putExtra(EXTRA_NOTIFICATION_ACTION_TEXT, it) }
                channel?.let { putExtra(EXTRA_NOTIFICATION_CHANNEL, it) }
            }
            // Changing the stored Intent alone does not alter what the system holds; the rebuild
            // pushes the extras into the PendingIntent.
            updatePendingIntentWithData(data)
        }
    }

    /**
     * handlingObject is used only for its class name, which is logged and reported as the
     * destination.
     */
    fun attemptCaptureNotificationEvent(handlingObject: Any, intent: Intent) {
        HeapLogger.trace(NotificationAutocaptureSource.name) {
            "Attempting to capture notification event in ${handlingObject.javaClass.name}."
        }
        // Needed to only ever report one event.
        if (EventSuppressor.isSuppressing()) {
            HeapLogger.debug("Event suppressor is suppressing. Ignoring event.", NotificationAutocaptureSource.name)
            return
        }
        // Need to immediately suppress events so true duplicates aren't sent.
        EventSuppressor.suppress()
        HeapLogger.trace("Suppressing duplicate events.", NotificationAutocaptureSource.name)
        // Suppression has already started by this point, even when the intent turns out to carry
        // no notification marker.
        if (!intent.getBooleanExtra(EXTRA_IS_FROM_NOTIFICATION, false)) {
            HeapLogger.trace(NotificationAutocaptureSource.name) { "Intent $intent is not from a notification. Ignoring." }
            return
        }
        val actionText = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_TEXT)
        val titleText = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE_TEXT)
        val bodyText = intent.getStringExtra(EXTRA_NOTIFICATION_BODY_TEXT)
        val channel = intent.getStringExtra(EXTRA_NOTIFICATION_CHANNEL)
        // canonicalName is null for anonymous and local classes, and destination is then null.
        val destinationName = handlingObject.javaClass.canonicalName
        // A missing extra, or one of another type, falls back to UNKNOWN.
        val notificationSource = (intent.getSerializableExtra(EXTRA_NOTIFICATION_SOURCE) as? NotificationInteractionSource)
            ?: NotificationInteractionSource.UNKNOWN
        HeapLogger.trace(NotificationAutocaptureSource.name) {
            "Capturing notification interaction with title: $titleText, body: $bodyText, channel: $channel, " +
                "action: $actionText, destination: $destinationName."
        }

        NotificationAutocaptureSource.trackNotificationInteraction(
            properties = NotificationInteractionProperties(
                source = notificationSource,
                title = titleText,
                text = bodyText,
                channel = channel,
                actionText = actionText,
                destination = destinationName,
            ),
        )

        // Once the extras are stripped, a second pass over the same Intent fails the marker check
        // and reports nothing.
        removeHeapExtras(intent)
    }

    private fun removeHeapExtras(intent: Intent) {
        intent.removeExtra(EXTRA_IS_FROM_NOTIFICATION)
        intent.removeExtra(EXTRA_NOTIFICATION_ACTION_TEXT)
        intent.removeExtra(EXTRA_NOTIFICATION_TITLE_TEXT)
        intent.removeExtra(EXTRA_NOTIFICATION_BODY_TEXT)
        intent.removeExtra(EXTRA_NOTIFICATION_CHANNEL)
        intent.removeExtra(EXTRA_NOTIFICATION_SOURCE)
    }

    /**
     * Called when a push notification is received.
     */
    fun onPushMessageReceived() {
        setNotificationSource(NotificationInteractionSource.PUSH_SERVICE)
    }

    /**
     * Called when a geofence event is detected.
     */
    fun onGeofenceEventDetected() {
        setNotificationSource(NotificationInteractionSource.GEOFENCE)
    }

    private fun setNotificationSource(source: NotificationInteractionSource) {
        // Cancelling the pending reset first restarts the window. A push at 0 s resets at 15 s,
        // but a second push at 10 s moves the reset to 25 s.
        mainHandler.removeCallbacks(resetFlagRunnable)
        notificationSource = source
        // The timeout is in milliseconds, so the source reverts to UNKNOWN after 15 seconds if no
        // notification is posted.
        mainHandler.postDelayed(resetFlagRunnable, DEFAULT_PUSH_NOTIFICATION_FLAG_TIMEOUT)
    }

    private fun clearPushNotificationFlag() {
        // This runs both from the delayed runnable and after a notification is augmented; in the
        // second case it cancels the scheduled run.
        mainHandler.removeCallbacks(resetFlagRunnable)
        notificationSource = NotificationInteractionSource.UNKNOWN
    }

    @SuppressLint("NewApi")
    private fun updatePendingIntentWithData(data: PendingIntentData) {
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent and replaces its extras with the
        // new intent's, so holders of the original token see the added data.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or when {
            data.immutable -> PendingIntent.FLAG_IMMUTABLE
            // From API 34, a mutable PendingIntent wrapping an implicit intent (one with no
            // component) is rejected unless FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT is added.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    data.intents.last().component == null ->
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
            else -> PendingIntent.FLAG_MUTABLE
        }
        // The returned PendingIntent is discarded; only the update matters. The same context,
        // request code and intent match the original, so the system updates that PendingIntent.
        // Any other type leaves it unchanged.
        when (data.type) {
            PendingIntentType.TYPE_ACTIVITY -> PendingIntent.getActivity(data.context, data.requestCode, data.intents[0], flags)
            PendingIntentType.TYPE_ACTIVITIES -> PendingIntent.getActivities(data.context, data.requestCode, data.intents.toTypedArray(), flags)
            PendingIntentType.TYPE_SERVICE -> PendingIntent.getService(data.context, data.requestCode, data.intents[0], flags)
            PendingIntentType.TYPE_FOREGROUND_SERVICE -> PendingIntent.getForegroundService(data.context, data.requestCode, data.intents[0], flags)
            PendingIntentType.TYPE_BROADCAST -> PendingIntent.getBroadcast(data.context, data.requestCode, data.intents[0], flags)
            else -> Unit
        }
    }

    companion object {
        private const val EXTRA_IS_FROM_NOTIFICATION = "io.heap.autocapture.notification.EXTRA_IS_FROM_NOTIFICATION"
        private const val EXTRA_NOTIFICATION_TITLE_TEXT = "io.heap.autocapture.notification.EXTRA_NOTIFICATION_TITLE_TEXT"
        private const val EXTRA_NOTIFICATION_BODY_TEXT = "io.heap.autocapture.notification.EXTRA_NOTIFICATION_BODY_TEXT"
        private const val EXTRA_NOTIFICATION_ACTION_TEXT = "io.heap.autocapture.notification.EXTRA_NOTIFICATION_ACTION_TEXT"
        private const val EXTRA_NOTIFICATION_CHANNEL = "io.heap.autocapture.notification.EXTRA_NOTIFICATION_CHANNEL"
        private const val EXTRA_NOTIFICATION_SOURCE = "io.heap.autocapture.notification.EXTRA_NOTIFICATION_SOURCE"
        private const val DEFAULT_PUSH_NOTIFICATION_FLAG_TIMEOUT = 15000L
    }
}
