/*
 * Wraps the Android calls that create PendingIntents and build notifications, plus the lifecycle
 * hooks of activities, receivers and services, and returns the app's own result object each time.
 * The PendingIntent wrappers pass the created intent, its target Intents, request code, flags and
 * options to a single shared NotificationDataHandler. The builder wrappers hand each built
 * Notification to that same handler. The capture hooks give it a component's incoming Intent so it
 * can attempt to capture a notification event. Push-message and geofence signals are forwarded to
 * it as well, and apart from a log tag the handler is the only state this object holds across
 * calls.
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

import io.heap.autocapture.notification.NotificationAutocaptureSource
import io.heap.autocapture.notification.capture.handler.NotificationDataHandler
import io.heap.autocapture.notification.capture.model.PendingIntentType
import io.heap.autocapture.notification.util.runUnsafe
import io.heap.core.logs.HeapLogger

import kotlin.jvm.JvmStatic

/**
 * Entry points called by instrumented app code in place of the original calls.
 *
 * Each wrapper performs the original call, rethrowing any error it raises, and then records
 * notification data in a guarded block that bails on internal failure.
 */
@Suppress(
  // This class is heap's instrumentation injection point
  "unused",
  // We call static methods in Java
  "JVM_STATIC_ON_NON_COMPANION_OBJECT_FUN",
  // We rethrow and bail, but it is still ok
  "TOO_GENERIC_EXCEPTION_CAUGHT"
)
object HeapInstrumentation {

  /**
   * Tag passed to HeapLogger.error for the rethrow messages below, whereas the trace messages use
   * NotificationAutocaptureSource.name.
   */
  private const val LIBRARY_NAME = "heap-notification-autocapture"

  /**
   * Replaces PendingIntent.getActivity(Context, Int, Intent, Int). The single Intent is wrapped in
   * a one-element list so the handler receives the same shape as from getActivities. The result
   * may be null, for example when flags include FLAG_NO_CREATE and no matching PendingIntent
   * exists, and that null is still handed to the handler and returned as is.
   */
  @JvmStatic
  fun instrument_android_app_PendingIntent_getActivity(
    context: Context?,
    requestCode: Int,
    intent: Intent,
    flags: Int
  ): PendingIntent? {
    val pendingIntent = try {
      PendingIntent.getActivity(context, requestCode, intent, flags)
    } catch (t: Throwable) {
      HeapLogger.error(
        "User-caused error invoking PendingIntent.getActivity(Context, Int, Intent, Int) with " +
          "Context ($context), requestCode ($requestCode), Intent ($intent), and flags ($flags). " +
          "Rethrowing exception. Check your code.",
        LIBRARY_NAME
      )
      // Rethrowing the caught Throwable itself keeps the app's original failure, and because the
      // method exits here, storePendingIntentData is never reached for a failed call.
      throw t
    }
    // also returns the very PendingIntent reference the platform produced, so recording is a side
    // effect that runs only after the app's result already exists.
    return pendingIntent.also {
      runUnsafe {
        notificationDataHandler.storePendingIntentData(
          it,
          context,
          PendingIntentType.TYPE_ACTIVITY,
          listOf(intent),
          requestCode,
          flags
        )
      }
    }
  }

  /**
   * Same as the four-argument overload, but the options Bundle, which may be null, is forwarded to
   * both the platform call and the handler.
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
      HeapLogger.error(
        "User-caused error invoking PendingIntent.getActivity(Context, Int, Intent, Int, Bundle) " +
          "with Context ($context), requestCode ($requestCode), Intent ($intent), flags ($flags), and Bundle" +
          " ($options). Rethrowing exception. Check your code.",
        LIBRARY_NAME
      )
      throw t
    }
    return pendingIntent.also {
      runUnsafe {
        notificationDataHandler.storePendingIntentData(
          it,
          context,
          PendingIntentType.TYPE_ACTIVITY,
          listOf(intent),
          requestCode,
          flags,
          options
        )
      }
    }
  }

  /**
   * Multi-activity variant: the Intent array is converted with toList, so the handler gets every
   * Intent in its original order; a two-element array, for example, arrives as a two-element list
   * tagged TYPE_ACTIVITIES.
   */
  @JvmStatic
  fun instrument_android_app_PendingIntent_getActivities(
    context: Context?,
    requestCode: Int,
    intents: Array<Intent>,
    flags: Int
  ): PendingIntent? {
    val pendingIntent = try {
      PendingIntent.getActivities(context, requestCode, intents, flags)
    } catch (t: Throwable) {
      HeapLogger.error(
        "User-caused error invoking " +
          "PendingIntent.getActivities(Context, Int, Array<Intent>, Int) with Context ($context), " +
          "requestCode ($requestCode), Array<Intent> ($intents), and flags ($flags). Rethrowing " +
          "exception. Check your code.",
        LIBRARY_NAME
      )
      throw t
    }
    return pendingIntent.also {
      runUnsafe {
        notificationDataHandler.storePendingIntentData(
          it,
          context,
          PendingIntentType.TYPE_ACTIVITIES,
          intents.toList(),
          requestCode,
          flags
        )
      }
    }
  }

  /**
   * Adds the options Bundle to the getActivities path, passing it to the handler after the flags
   * just as the single-activity overload does.
   */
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
      HeapLogger.error(
        "User-caused error invoking " +
          "PendingIntent.getActivities(Context, Int, Array<Intent>, Int, Bundle) with Context" +
          " ($context), requestCode ($requestCode), Array<Intent> ($intents), flags ($flags), " +
          "and Bundle ($options). Rethrowing exception. Check your code.",
        LIBRARY_NAME
      )
      throw t
    }
    return pendingIntent.also {
      runUnsafe {
        notificationDataHandler.storePendingIntentData(
          it,
          context,
          PendingIntentType.TYPE_ACTIVITIES,
          intents.toList(),
          requestCode,
          flags,
          options
        )
      }
    }
  }

  /**
   * Service target: the one Intent is wrapped in a list and tagged TYPE_SERVICE so the handler can
   * tell it apart from activity and broadcast targets.
   */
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
      HeapLogger.error(
        "User-caused error invoking PendingIntent.getService(Context, Int, Intent, Int) with " +
          "Context ($context), requestCode ($requestCode), Intent ($intent), and flags " +
          "($flags). Rethrowing exception. Check your code.",
        LIBRARY_NAME
      )
      throw t
    }
    return pendingIntent.also {
      runUnsafe {
        notificationDataHandler.storePendingIntentData(
          it,
          context,
          PendingIntentType.TYPE_SERVICE,
          listOf(intent),
          requestCode,
          flags
        )
      }
    }
  }

  /**
   * PendingIntent.getForegroundService exists only from API 26, so callers must guard this entry
   * point by SDK level just as they would the original call.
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
      HeapLogger.error(
        "User-caused error invoking " +
          "PendingIntent.getForegroundService(Context, Int, Intent, Int) with " +
          "Context ($context), requestCode ($requestCode), Intent ($intent), and flags ($flags). " +
          "Rethrowing exception. Check your code.",
        LIBRARY_NAME
      )
      throw t
    }
    return pendingIntent.also {
      runUnsafe {
        notificationDataHandler.storePendingIntentData(
          it,
          context,
          PendingIntentType.TYPE_FOREGROUND_SERVICE,
          listOf(intent),
          requestCode,
          flags
        )
      }
    }
  }

  /**
   * Broadcast target, recorded with TYPE_BROADCAST; the rethrow and recording order match the
   * other factory wrappers.
   */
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
      HeapLogger.error(
        "User-caused error invoking PendingIntent.getBroadcast(Context, Int, Intent, Int) with " +
          "Context ($context), requestCode ($requestCode), Intent ($intent), and flags ($flags). " +
          "Rethrowing exception. Check your code.",
        LIBRARY_NAME
      )
      throw t
    }
    return pendingIntent.also {
      runUnsafe {
        notificationDataHandler.storePendingIntentData(
          it,
          context,
          PendingIntentType.TYPE_BROADCAST,
          listOf(intent),
          requestCode,
          flags
        )
      }
    }
  }

  /**
   * Builds the framework Notification first, then passes the finished object to
   * augmentNotificationIntents; the caller receives the same instance the builder produced.
   */
  @JvmStatic
  fun instrument_android_app_Notification_Builder_build(notificationBuilder: Notification.Builder): Notification {
    val notification = try {
      notificationBuilder.build()
    } catch (t: Throwable) {
      HeapLogger.error(
        "User-caused error invoking Notification.Builder.build()" +
          "with Notification.Builder ($notificationBuilder). Rethrowing exception. Check your code.",
        LIBRARY_NAME
      )
      throw t
    }
    return notification.also {
      runUnsafe {
        notificationDataHandler.augmentNotificationIntents(it)
      }
    }
  }

  /**
   * NotificationCompat path: the compat builder also yields a framework Notification, so it goes
   * through the same augmentNotificationIntents step as the framework builder.
   */
  @JvmStatic
  fun instrument_androidx_core_app_NotificationCompat_Builder_build(notificationBuilder: NotificationCompat.Builder): Notification {
    val notification = try {
      notificationBuilder.build()
    } catch (t: Throwable) {
      HeapLogger.error(
        "User-caused error invoking NotificationCompat.Builder.build()" +
          "with NotificationCompat.Builder ($notificationBuilder). Rethrowing exception. Check your code.",
        LIBRARY_NAME
      )
      throw t
    }
    return notification.also {
      runUnsafe {
        notificationDataHandler.augmentNotificationIntents(it)
      }
    }
  }

  /**
   * Unlike the wrappers, the capture hooks make no original call and return nothing; their whole
   * body, logging included, runs inside the guarded block.
   */
  @JvmStatic
  fun capture_android_app_Activity_onCreate(activity: Activity) {
    runUnsafe {
      // The message is given as a lambda, so the class-name string is built only if the logger
      // evaluates it.
      HeapLogger.trace(NotificationAutocaptureSource.name) {
        "Looking for notification data in ${activity::class.java.name}.onCreate()"
      }
      // Reads the Intent the Activity was started with; getIntent can be null, in which case no
      // capture is attempted.
      activity.intent?.let {
        notificationDataHandler.attemptCaptureNotificationEvent(activity, it)
      }
    }
  }

  /**
   * onNewIntent delivers an Intent that the platform does not store in getIntent unless the
   * activity calls setIntent, so the parameter rather than activity.intent is what gets inspected.
   */
  @JvmStatic
  fun capture_android_app_Activity_onNewIntent(
    activity: Activity,
    intent: Intent?
  ) {
    runUnsafe {
      HeapLogger.trace(NotificationAutocaptureSource.name) {
        "Looking for notification data in ${activity::class.java.name}.onNewIntent()"
      }
      intent?.let {
        notificationDataHandler.attemptCaptureNotificationEvent(activity, it)
      }
    }
  }

  /**
   * The receiver is passed along with the Intent, just as the Activity or Service is in the other
   * hooks; a null Intent skips the attempt.
   */
  @JvmStatic
  fun capture_android_content_BroadcastReceiver_onReceive(
    receiver: BroadcastReceiver,
    intent: Intent?
  ) {
    runUnsafe {
      HeapLogger.trace(NotificationAutocaptureSource.name) {
        "Looking for notification data in ${receiver::class.java.name}.onReceive()"
      }
      intent?.let {
        notificationDataHandler.attemptCaptureNotificationEvent(receiver, it)
      }
    }
  }

  /**
   * Called with the Intent given to onStartCommand, which the platform may pass as null when a
   * sticky service is restarted; the null check then skips capture.
   */
  @JvmStatic
  fun capture_android_app_Service_onStartCommand(
    service: Service,
    intent: Intent?
  ) {
    runUnsafe {
      HeapLogger.trace(NotificationAutocaptureSource.name) {
        "Looking for notification data in ${service::class.java.name}.onStartCommand()"
      }
      intent?.let {
        notificationDataHandler.attemptCaptureNotificationEvent(service, it)
      }
    }
  }

  /**
   * IntentService and JobIntentService instances are typed as Service here, so they reach the
   * handler through the same parameter type as onStartCommand.
   */
  @JvmStatic
  fun capture_android_app_IntentService_onHandleIntent(
    service: Service,
    intent: Intent?
  ) {
    runUnsafe {
      HeapLogger.trace(NotificationAutocaptureSource.name) {
        "Looking for notification data in ${service::class.java.name}.onHandleIntent()"
      }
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
      HeapLogger.trace(NotificationAutocaptureSource.name) {
        "Looking for notification data in ${service::class.java.name}.onHandleWork()"
      }
      intent?.let {
        notificationDataHandler.attemptCaptureNotificationEvent(service, it)
      }
    }
  }

  /**
   * The one handler instance shared by every entry point, so any data it keeps from
   * storePendingIntentData is the same state later seen by augmentNotificationIntents and the
   * capture calls. Although declared after the methods, it is set during object initialisation,
   * which completes before any of these static entry points runs.
   */
  private val notificationDataHandler = NotificationDataHandler()

  /**
   * Carries no message data: it only logs and tells the handler that a push arrived.
   */
  @JvmStatic
  fun onPushMessageReceived() {
    runUnsafe {
      HeapLogger.trace(NotificationAutocaptureSource.name) { "Push message received." }
      notificationDataHandler.onPushMessageReceived()
    }
  }

  @JvmStatic
  fun instrument_com_google_android_gms_location_GeofencingEvent_fromIntent(
    intent: Intent?
  ): GeofencingEvent? {
    // A null Intent yields a null event without calling GeofencingEvent.fromIntent, and fromIntent
    // itself may also return null.
    val event = try {
      intent?.let { GeofencingEvent.fromIntent(it) }
    } catch (t: Throwable) {
      HeapLogger.error(
        "User-caused error invoking GeofencingEvent.fromIntent(Intent) with Intent ($intent). " +
          "Rethrowing exception. Check your code.",
        LIBRARY_NAME
      )
      throw t
    }
    return event.also {
      runUnsafe {
        // Only a non-null event notifies the handler, and only the fact of detection is passed on,
        // not the event's contents; the caller receives the event unchanged.
        it?.let {
          HeapLogger.trace(NotificationAutocaptureSource.name) { "Geofence event detected." }
          notificationDataHandler.onGeofenceEventDetected()
        }
      }
    }
  }
}
