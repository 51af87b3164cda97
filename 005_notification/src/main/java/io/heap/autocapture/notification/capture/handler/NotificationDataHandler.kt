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
import java.util.WeakHashMap

/** Handles storing, augmenting and capturing of notifications */
class NotificationDataHandler {
    /** Stores a cache of all PendingIntents in this application and their metadata */
    private val pendingIntentsMap = WeakHashMap<PendingIntent, PendingIntentData?>()

    private val mainHandler = Handler(Looper.getMainLooper())

    private var notificationSource: NotificationInteractionSource = NotificationInteractionSource.UNKNOWN

    private val resetFlagRunnable = Runnable {
        // Reset flag after time has elapsed.
        clearPushNotificationFlag()
    }

    /** Stores metadata for a [PendingIntent] for later use */
    fun storePendingIntentData(
        pendingIntent: PendingIntent?,
        context: Context?,
        type: PendingIntentType,
        intents: List<Intent>,
        requestCode: Int,
        flags: Int,
        options: Bundle? = null
    ) {
        // Without both a context and a PendingIntent there is nothing to re-request later, so
        // nothing is cached.
        if (context == null || pendingIntent == null) return
        pendingIntentsMap[pendingIntent] =
            PendingIntentData(
                type,
                context,
                intents,
                requestCode,
                flags and PendingIntent.FLAG_IMMUTABLE == PendingIntent.FLAG_IMMUTABLE,
                options
            )
    }

    /**
     * Find the contentIntent and actions with cached metadata and augment them with notification
     * metadata like title, body, action name and channel.
     */
    fun augmentNotificationIntents(notification: Notification) {
        val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val body = notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // channelId exists only from API 26 (O); on older releases no channel extra is added.
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notification.channelId else null

        notification.contentIntent?.let {
            augmentNotificationPendingIntentWithData(title, body, it, channel)
        }
        notification.actions?.forEach {
            augmentNotificationPendingIntentWithData(title, body, it.actionIntent, channel, it.title)
        }
        // The source flag is consumed by one notification: after augmentation it resets to
        // UNKNOWN, so a later unrelated notification is not credited to the same push or geofence
        // event.
        clearPushNotificationFlag()
    }

    /** Augments the PendingIntent specified with the relevant notification details */
    private fun augmentNotificationPendingIntentWithData(
        titleText: CharSequence?,
        bodyText: CharSequence?,
        pIntent: PendingIntent?,
        channel: String?,
        actionText: CharSequence? = null
    ) {
        if (pIntent == null) return
        // Only PendingIntents previously cached by storePendingIntentData can be augmented; any
        // others are left untouched.
        val data = pendingIntentsMap[pIntent] ?: return

        // Extras go only on the last intent; for TYPE_ACTIVITIES this is the last entry of the
        // array passed to getActivities, the activity that is started on top.
        val intent = data.intents.last()
        intent.putExtra(EXTRA_IS_FROM_NOTIFICATION, true)
        // The enum is stored as Serializable; attemptCaptureNotificationEvent reads it back with a
        // safe cast and falls back to UNKNOWN if the cast fails.
        intent.putExtra(EXTRA_NOTIFICATION_SOURCE, notificationSource)

        titleText?.let { intent.putExtra(EXTRA_NOTIFICATION_TITLE_TEXT, it) }
        bodyText?.let { intent.putExtra(EXTRA_NOTIFICATION_BODY_TEXT, it) }
        actionText?.let { intent.putExtra(EXTRA_NOTIFICATION_ACTION_TEXT, it) }
        channel?.let { intent.putExtra(EXTRA_NOTIFICATION_CHANNEL, it) }

        // Only the last intent is mutated in place; the PendingIntent must be re-requested with
        // FLAG_UPDATE_CURRENT for the new extras to reach the system copy of the intent.
        updatePendingIntentWithData(data)
    }

    /**
     * Captures a notification interaction from the notification extras of the intent, if present,
     * and then removes those extras. Further calls are suppressed once this has been called.
     */
    fun attemptCaptureNotificationEvent(
        handlingObject: Any,
        intent: Intent
    ) {
        // Suppression is set before the notification check, so one call suppresses later calls
        // even when this intent did not come from a notification.
        if (EventSuppressor.isSuppressing()) return
        EventSuppressor.suppress()

        if (!intent.getBooleanExtra(EXTRA_IS_FROM_NOTIFICATION, false)) return

        val actionName = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_TEXT)
        val titleText = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE_TEXT)
        val bodyText = intent.getStringExtra(EXTRA_NOTIFICATION_BODY_TEXT)
        val channel = intent.getStringExtra(EXTRA_NOTIFICATION_CHANNEL)
        // canonicalName can be null for anonymous or local classes, giving a null destination.
        val destinationClassName = handlingObject.javaClass.canonicalName
        val source = intent.getSerializableExtra(EXTRA_NOTIFICATION_SOURCE) as? NotificationInteractionSource
            ?: NotificationInteractionSource.UNKNOWN

        NotificationAutocaptureSource.trackNotificationInteraction(
            NotificationInteractionProperties(
                notificationSource = source,
                notificationTitle = titleText,
                notificationBody = bodyText,
                notificationChannel = channel,
                notificationActionName = actionName,
                notificationDestination = destinationClassName
            )
        )

        // Removing the extras after tracking means a later pass over the same intent finds no
        // EXTRA_IS_FROM_NOTIFICATION and records nothing again.
        removeHeapExtras(intent)
    }

    /** Removes this lib's associated Intent extras */
    private fun removeHeapExtras(intent: Intent) {
        intent.run {
            removeExtra(EXTRA_IS_FROM_NOTIFICATION)
            removeExtra(EXTRA_NOTIFICATION_ACTION_TEXT)
            removeExtra(EXTRA_NOTIFICATION_TITLE_TEXT)
            removeExtra(EXTRA_NOTIFICATION_BODY_TEXT)
            removeExtra(EXTRA_NOTIFICATION_CHANNEL)
            removeExtra(EXTRA_NOTIFICATION_SOURCE)
        }
    }

    /** Updates internal state to indicate a push message was received */
    fun onPushMessageReceived() = setNotificationSource(NotificationInteractionSource.PUSH_SERVICE)

    /** updates internal state to indicate a geofence event was detected */
    fun onGeofenceEventDetected() = setNotificationSource(NotificationInteractionSource.GEOFENCE)

    /** Updates the notification interaction source flag and sets it to clear itself after a timeout */
    private fun setNotificationSource(source: NotificationInteractionSource) {
        // Removing any pending reset first restarts the 15000 ms window, so the latest event
        // always gets the full timeout rather than being cut short by an earlier one.
        mainHandler.removeCallbacks(resetFlagRunnable)
        notificationSource = source
        mainHandler.postDelayed(resetFlagRunnable, DEFAULT_PUSH_NOTIFICATION_FLAG_TIMEOUT)
    }

    /** Clears the notification interaction source flag set when a push or geofence event is detected */
    private fun clearPushNotificationFlag() {
        // Cancelling the delayed reset keeps a stale runnable from firing after the flag was
        // already cleared and then set again.
        mainHandler.removeCallbacks(resetFlagRunnable)
        notificationSource = NotificationInteractionSource.UNKNOWN
    }

    /** Updates the corresponding [PendingIntent] with new data */
    @SuppressLint("NewApi")
    private fun updatePendingIntentWithData(data: PendingIntentData) {
        val immutability = if (data.immutable) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_MUTABLE
        }
        // FLAG_UPDATE_CURRENT keeps the same token but replaces its extras, and the original
        // immutability is reapplied so the re-requested PendingIntent keeps the flag it was
        // created with.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or immutability

        with(data) {
            when (type) {
                PendingIntentType.TYPE_ACTIVITY -> PendingIntent.getActivity(
                    context,
                    requestCode,
                    intents[0],
                    flags
                )
                PendingIntentType.TYPE_ACTIVITIES -> {
                    PendingIntent.getActivities(context, requestCode, intents.toTypedArray(), flags)
                }
                PendingIntentType.TYPE_SERVICE -> PendingIntent.getService(
                    context,
                    requestCode,
                    intents[0],
                    flags
                )
                PendingIntentType.TYPE_FOREGROUND_SERVICE -> {
                    PendingIntent.getForegroundService(context, requestCode, intents[0], flags)
                }
                PendingIntentType.TYPE_BROADCAST ->
                    PendingIntent.getBroadcast(context, requestCode, intents[0], flags)
            }
        }
    }

    internal companion object {
        private const val EXTRA_IS_FROM_NOTIFICATION =
            "io.heap.autocapture.notification.EXTRA_IS_FROM_NOTIFICATION"

        private const val EXTRA_NOTIFICATION_TITLE_TEXT =
            "io.heap.autocapture.notification.EXTRA_NOTIFICATION_TITLE_TEXT"

        private const val EXTRA_NOTIFICATION_BODY_TEXT =
            "io.heap.autocapture.notification.EXTRA_NOTIFICATION_BODY_TEXT"

        private const val EXTRA_NOTIFICATION_ACTION_TEXT =
            "io.heap.autocapture.notification.EXTRA_NOTIFICATION_ACTION_TEXT"

        private const val EXTRA_NOTIFICATION_CHANNEL =
            "io.heap.autocapture.notification.EXTRA_NOTIFICATION_CHANNEL"

        private const val EXTRA_NOTIFICATION_SOURCE =
            "io.heap.autocapture.notification.EXTRA_NOTIFICATION_SOURCE"

        /**
         * The time, in milliseconds, that a push or geofence source remains attached to newly
         * posted notifications.
         */
        private const val DEFAULT_PUSH_NOTIFICATION_FLAG_TIMEOUT = 15000L
    }
}
