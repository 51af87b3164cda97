/*
 * Provides static hooks that wrap platform calls or observe component entry points, and passes
 * what they see to one shared NotificationDataHandler. Each wrapper first makes the real call. If
 * that call throws, the wrapper logs it and rethrows, so the handler is never reached. If it
 * succeeds, the wrapper calls the handler inside runUnsafe and returns the platform result
 * unchanged. PendingIntent factories record how each intent was created, builder hooks augment the
 * built notification's intents, and lifecycle hooks offer every incoming non-null Intent to the
 * handler as a possible notification event.
 */
package io.heap.autocapture.notification.capture

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.google.android.gms.location.GeofencingEvent

import io.heap.autocapture.notification.capture.handler.NotificationDataHandler
import io.heap.autocapture.notification.capture.model.PendingIntentType
import io.heap.autocapture.notification.util.runUnsafe
import io.heap.core.logs.HeapLogger

import kotlin.jvm.JvmStatic

object HeapInstrumentation {

    /**
     * Every HeapLogger.error call in this object passes this tag as its second argument, so all
     * rethrown caller errors are logged under one library name.
     */
    private const val LIBRARY_NAME = "heap-notification-autocapture"

    // PENDING INTENT INSTRUMENTATIONS

    @JvmStatic
    fun instrument_android_app_PendingIntent_getActivity(
        context: Context?,
        requestCode: Int,
        intent: Intent,
        flags: Int
    ): PendingIntent? {
        // The try is an expression, so pendingIntent holds the platform's return value, which may
        // be null. For example, the platform returns null when FLAG_NO_CREATE is set and no
        // matching PendingIntent exists.
        val pendingIntent = try {
            PendingIntent.getActivity(context, requestCode, intent, flags)
        } catch (t: Throwable) {
            HeapLogger.error("User-caused error invoking PendingIntent.getActivity(Context, Int, Intent, Int) with" +
                " Context ($context), requestCode ($requestCode), Intent ($intent), and flags ($flags)." +
                " Rethrowing exception. Check your code.", LIBRARY_NAME)
            // The same throwable is rethrown, so the caller sees exactly the exception the
            // uninstrumented call would have raised, and nothing is recorded for a creation that
            // failed.
            throw t
        }
        // This runs only after a successful creation and outside the try above. The possibly null
        // pendingIntent is stored together with its type, its intents as a list, the request code
        // and the flags.
        runUnsafe {
            notificationDataHandler.storePendingIntentData(pendingIntent, context,
                PendingIntentType.TYPE_ACTIVITY, listOf(intent), requestCode, flags)
        }
        // The caller gets the platform result itself, not a copy or a wrapper.
        return pendingIntent
    }

    /**
     * This overload differs from the one above only in forwarding options, both to the platform
     * and to storePendingIntentData.
     */
    @JvmStatic
    fun instrument_android_app_PendingIntent_getActivity(
        context: Context?,
        requestCode: Int,
        intent: Intent,
        flags: Int,
        options: Bundle?
    ): PendingIntent? {
        val pendingIntent = try {
            PendingIntent.getActivity(context, requestCode, intent, flags, options)
        } catch (t: Throwable) {
            HeapLogger.error("User-caused error invoking PendingIntent.getActivity(Context, Int, Intent, Int, Bundle)" +
                " with Context ($context), requestCode ($requestCode), Intent ($intent)," +
                " flags ($flags), and Bundle ($options). Rethrowing exception. Check your code.", LIBRARY_NAME)
            throw t
        }
        // Unlike the four-argument overload, this call passes options as an extra trailing
        // argument.
        runUnsafe {
            notificationDataHandler.storePendingIntentData(pendingIntent, context,
                PendingIntentType.TYPE_ACTIVITY, listOf(intent), requestCode, flags, options)
        }
        return pendingIntent
    }


    @JvmStatic
    fun instrument_android_app_PendingIntent_getActivities(
        context: Context?,
        requestCode: Int,
        intents: Array<Intent>,
        flags: Int
    ): PendingIntent? {
        // Here the platform receives the original array, so its ordering is what the handler later
        // sees through the list copy.
        val pendingIntent = try {
            PendingIntent.getActivities(context, requestCode, intents, flags)
        } catch (t: Throwable) {
            HeapLogger.error("User-caused error invoking PendingIntent.getActivities(Context, Int, Array<Intent>, Int)" +
                " with Context ($context), requestCode ($requestCode), Array<Intent> ($intents)," +
                " and flags ($flags). Rethrowing exception. Check your code.", LIBRARY_NAME)
            throw t
        }
        runUnsafe {
            // The spread operator turns the array into a list in the same order. For example,
            // intents [A, B, C] become listOf(A, B, C), tagged TYPE_ACTIVITIES.
            notificationDataHandler.storePendingIntentData(pendingIntent, context,
                PendingIntentType.TYPE_ACTIVITIES, listOf(*intents), requestCode, flags)
        }
        return pendingIntent
    }

    @JvmStatic
    fun instrument_android_app_PendingIntent_getActivities(
        context: Context?,
        requestCode: Int,
        intents: Array<Intent>,
        flags: Int,
        options: Bundle?
    ): PendingIntent? {
        val pendingIntent = try {
            PendingIntent.getActivities(context, requestCode, intents, flags, options)
        } catch (t: Throwable) {
            HeapLogger.error("User-caused error invoking PendingIntent.getActivities(Context, Int, Array<Intent>, Int," +
                " Bundle) with Context ($context), requestCode ($requestCode), Array<Intent> ($intents)," +
                " flags ($flags), and Bundle ($options). Rethrowing exception. Check your code.", LIBRARY_NAME)
            throw t
        }
        runUnsafe {
            // This is the same list conversion as in the four-argument getActivities, with options
            // also forwarded.
            notificationDataHandler.storePendingIntentData(pendingIntent, context,
                PendingIntentType.TYPE_ACTIVITIES, listOf(*intents), requestCode, flags, options)
        }
        return pendingIntent
    }

    @JvmStatic
    fun instrument_android_app_PendingIntent_getService(
        context: Context?,
        requestCode: Int,
        intent: Intent,
        flags: Int
    ): PendingIntent? {
        val pendingIntent = try {
            PendingIntent.getService(context, requestCode, intent, flags)
        } catch (t: Throwable) {
            HeapLogger.error("User-caused error invoking PendingIntent.getService(Context, Int, Intent, Int)" +
                " with Context ($context), requestCode ($requestCode), Intent ($intent), and" +
                " flags ($flags). Rethrowing exception. Check your code.", LIBRARY_NAME)
            throw t
        }
        runUnsafe {
            // Service PendingIntents are recorded with TYPE_SERVICE, so the handler can tell them
            // apart from foreground-service ones created below.
            notificationDataHandler.storePendingIntentData(pendingIntent, context,
                PendingIntentType.TYPE_SERVICE, listOf(intent), requestCode, flags)
        }
        return pendingIntent
    }

    /**
     * PendingIntent.getForegroundService exists only from API 26, so callers on older devices must
     * check the SDK level before reaching this hook.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @JvmStatic
    fun instrument_android_app_PendingIntent_getForegroundService(
        context: Context?,
        requestCode: Int,
        intent: Intent,
        flags: Int
    ): PendingIntent? {
        val pendingIntent = try {
            PendingIntent.getForegroundService(context, requestCode, intent, flags)
        } catch (t: Throwable) {
            HeapLogger.error("User-caused error invoking PendingIntent.getForegroundService(Context, Int, Intent, Int)" +
                " with Context ($context), requestCode ($requestCode), Intent ($intent), and" +
                " flags ($flags). Rethrowing exception. Check your code.", LIBRARY_NAME)
            throw t
        }
        runUnsafe {
            // This uses the same single-intent list form as getService, but with
            // TYPE_FOREGROUND_SERVICE.
            notificationDataHandler.storePendingIntentData(pendingIntent, context,
                PendingIntentType.TYPE_FOREGROUND_SERVICE, listOf(intent), requestCode, flags)
        }
        return pendingIntent
    }

    @JvmStatic
    fun instrument_android_app_PendingIntent_getBroadcast(
        context: Context?,
        requestCode: Int,
        intent: Intent,
        flags: Int
    ): PendingIntent? {
        val pendingIntent = try {
            PendingIntent.getBroadcast(context, requestCode, intent, flags)
        } catch (t: Throwable) {
            HeapLogger.error("User-caused error invoking PendingIntent.getBroadcast(Context, Int, Intent, Int)" +
                " with Context ($context), requestCode ($requestCode), Intent ($intent), and" +
                " flags ($flags). Rethrowing exception. Check your code.", LIBRARY_NAME)
            throw t
        }
        runUnsafe {
            // Broadcast PendingIntents are tagged TYPE_BROADCAST. Their delivery is observed later
            // through the BroadcastReceiver.onReceive hook.
            notificationDataHandler.storePendingIntentData(pendingIntent, context,
                PendingIntentType.TYPE_BROADCAST, listOf(intent), requestCode, flags)
        }
        return pendingIntent
    }

    // NOTIFICATION BUILDER INSTRUMENTATIONS

    @JvmStatic
    fun instrument_android_app_Notification_Builder_build(
        notificationBuilder: Notification.Builder
    ): Notification {
        val notification = try {
            // The platform build runs first. A builder error propagates unchanged through the
            // catch below.
            notificationBuilder.build()
        } catch (t: Throwable) {
            HeapLogger.error("User-caused error invoking Notification.Builder.build()" +
                "with Notification.Builder ($notificationBuilder). Rethrowing exception. Check your code.",
                LIBRARY_NAME)
            throw t
        }
        runUnsafe {
            // Augmentation receives the already built Notification, so it works on the intents the
            // notification carries rather than on the builder.
            notificationDataHandler.augmentNotificationIntents(notification)
        }
        return notification
    }

    @JvmStatic
    fun instrument_androidx_core_app_NotificationCompat_Builder_build(
        notificationBuilder: NotificationCompat.Builder
    ): Notification {
        val notification = try {
            notificationBuilder.build()
        } catch (t: Throwable) {
            HeapLogger.error("User-caused error invoking NotificationCompat.Builder.build()" +
                "with NotificationCompat.Builder ($notificationBuilder). Rethrowing exception. Check your code.",
                LIBRARY_NAME)
            throw t
        }
        runUnsafe {
            // This is the same post-build step as for the platform builder. Both builder kinds end
            // in one handler method.
            notificationDataHandler.augmentNotificationIntents(notification)
        }
        return notification
    }

    // LIFECYCLE CAPTURES

    @JvmStatic
    fun capture_android_app_Activity_onCreate(activity: Activity) {
        runUnsafe {
            // An Activity may have no intent, so only a non-null intent is offered to the handler,
            // with the activity as the receiving component.
            activity.intent?.let { intent ->
                notificationDataHandler.attemptCaptureNotificationEvent(activity, intent)
            }
        }
    }

    @JvmStatic
    fun capture_android_app_Activity_onNewIntent(
        activity: Activity,
        intent: Intent?
    ) {
        runUnsafe {
            // The new intent passed to onNewIntent is forwarded, not activity.intent, because the
            // activity may still hold its earlier intent.
            intent?.let { emitted ->
                notificationDataHandler.attemptCaptureNotificationEvent(activity, emitted)
            }
        }
    }

    @JvmStatic
    fun capture_android_content_BroadcastReceiver_onReceive(
        receiver: BroadcastReceiver,
        intent: Intent?
    ) {
        runUnsafe {
            // Null broadcasts are ignored. The receiver itself is passed as the component that
            // handled the intent.
            intent?.let {
                notificationDataHandler.attemptCaptureNotificationEvent(receiver, intent)
            }
        }
    }

    @JvmStatic
    fun capture_android_app_Service_onStartCommand(service: android.app.Service, intent: Intent?) {
        // Intent can be null here, so null intents are skipped rather than forwarded.
        runUnsafe {
            intent?.let {
                notificationDataHandler.attemptCaptureNotificationEvent(service, it)
            }
        }
    }

    @JvmStatic
    fun capture_android_app_IntentService_onHandleIntent(
        service: Service,
        intent: Intent?
    ) {
        runUnsafe {
            // This follows the same null-skip pattern as onStartCommand, with the IntentService
            // passed as a Service.
            intent?.let {
                notificationDataHandler.attemptCaptureNotificationEvent(service, it)
            }
        }
    }

    @JvmStatic
    fun capture_androidx_core_app_JobIntentService_onHandleWork(
        service: Service,
        intent: Intent?
    ) {
        runUnsafe {
            // JobIntentService work is also offered with the service as the component, so all
            // service paths reach the same capture method.
            intent?.let {
                notificationDataHandler.attemptCaptureNotificationEvent(service, it)
            }
        }
    }

    // ADDITIONAL DATA CAPTURES

    private val notificationDataHandler = NotificationDataHandler()

    @JvmStatic
    fun onPushMessageReceived() {
        // No arguments are taken or forwarded. The handler is only told that a push message
        // arrived.
        runUnsafe {
            notificationDataHandler.onPushMessageReceived()
        }
    }

    @JvmStatic
    fun instrument_com_google_android_gms_location_GeofencingEvent_fromIntent(
        intent: Intent?
    ): GeofencingEvent? {
        val event = try {
            // A null intent short-circuits to null without calling GeofencingEvent.fromIntent.
            // That null is then returned unchanged.
            if (intent != null) GeofencingEvent.fromIntent(intent) else null
        } catch (t: Throwable) {
            HeapLogger.error("User-caused error invoking GeofencingEvent.fromIntent(Intent) with Intent ($intent)." +
                " Rethrowing exception. Check your code.", LIBRARY_NAME)
            throw t
        }
        runUnsafe {
            // The handler is notified only when an event was actually parsed. No event details are
            // passed, only the fact of detection.
            if (event != null) {
                notificationDataHandler.onGeofenceEventDetected()
            }
        }
        // The parsed event, or null, is returned to the caller exactly as produced above.
        return event
    }
}
