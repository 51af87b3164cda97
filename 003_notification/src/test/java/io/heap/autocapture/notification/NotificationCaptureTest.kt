/*
 * Tests notification autocapture under Robolectric. PendingIntents are made through the
 * instrumented factory hooks, notifications are built through the instrumented builder hooks, and
 * the activity, receiver and service below call the capture hooks from their entry points. Before
 * each test the source's shared State is reset, the source is registered, options are applied and
 * recording starts. A test then "taps" by taking the intent a PendingIntent was made with and
 * delivering it to a component. It checks the "Recorded notification" lines that Recorded.events
 * returns. The PendingIntents must exist before the notification is built, and the build must come
 * before the tap.
 */
package io.heap.autocapture.notification

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import io.heap.autocapture.Recorded
import io.heap.autocapture.notification.capture.HeapInstrumentation
import io.heap.core.Heap
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.api.model.NotificationInteractionSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** App components whose entry points make the hook calls that the instrumentation inserts. */
class OrderActivity : Activity() {
  /**
   * The first test expects this activity's extras to be empty after setup, although the tapped
   * intent carried the notification extras.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    HeapInstrumentation.capture_android_app_Activity_onCreate(this)
  }

  /**
   * onNewIntent does not replace the activity's own intent, so the hook is given the new intent
   * explicitly.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    HeapInstrumentation.capture_android_app_Activity_onNewIntent(this, intent)
  }
}

/**
 * The receiver does nothing but the hook; tests call onReceive directly with the tapped intent.
 */
class OrderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) =
    HeapInstrumentation.capture_android_content_BroadcastReceiver_onReceive(this, intent)
}

class OrderService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * The hook runs before the start mode is returned; START_NOT_STICKY keeps the system from
   * restarting the service on its own.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    HeapInstrumentation.capture_android_app_Service_onStartCommand(this, intent)
    return START_NOT_STICKY
  }
}

@RunWith(RobolectricTestRunner::class)
class NotificationCaptureTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The expected destination in recorded lines is the canonical class name of the opened
   * component.
   */
  private val order = OrderActivity::class.java.canonicalName
  /**
   * Matches the title, text and "orders" channel that build() gives every notification.
   */
  private val shipped = "title=Order shipped body=Arrives Monday channel=orders"

  @Before
  fun registerAsAnAppDoes() {
    // The source is an object, so State outlives each test in the same JVM and must be cleared
    // before the source is registered again.
    NotificationAutocaptureSource.State.apply {
      isRecording = false
      notificationOptions = null
      initialNotifications.clear()
      initialNotificationRetentionDuration = null
    }
    Heap.addSource(NotificationAutocaptureSource, false)
    // Both texts are on, so the expected lines carry title and body unless a test applies other
    // options.
    NotificationAutocaptureSource.apply(captureTitleText = true, captureBodyText = true)
    Heap.startRecording(app, "test-env")
  }

  @After
  fun stop() {
    // Runs queued main-looper work while the source is still registered and recording, before both
    // are torn down.
    idle()
    Heap.stopRecording()
    Heap.removeSource(NotificationAutocaptureSource.name)
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun notifications() = Recorded.events().filter { it.startsWith("Recorded notification") }

  /**
   * The factory hooks return a nullable PendingIntent, hence the !!; immutable unless a test asks
   * otherwise.
   */
  private fun activityIntent(flags: Int = PendingIntent.FLAG_IMMUTABLE) =
    HeapInstrumentation.instrument_android_app_PendingIntent_getActivity(app, 1, Intent(app, OrderActivity::class.java), flags)!!

  /**
   * The builder is handed to the build hook unbuilt, after the content intent and any actions are
   * set, so the hook sees every PendingIntent of the notification.
   */
  private fun build(content: PendingIntent, vararg actions: Pair<String, PendingIntent>): Notification =
    HeapInstrumentation.instrument_android_app_Notification_Builder_build(
      Notification.Builder(app, "orders").setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("Order shipped").setContentText("Arrives Monday").setContentIntent(content)
        .apply { actions.forEach { addAction(Notification.Action.Builder(null, it.first, it.second).build()) } }
    )

  /**
   * Robolectric keeps the intents a PendingIntent was made with; the last one stands for what a
   * tap delivers, which for getActivities is the last intent of the array.
   */
  private fun tap(pendingIntent: PendingIntent): Intent = shadowOf(pendingIntent).savedIntents.last()

  /**
   * Source UNKNOWN, channel "orders" and destination "Dest" are fixed; only title and body vary.
   */
  private fun properties(title: String, body: String) =
    NotificationInteractionProperties(NotificationInteractionSource.UNKNOWN, title, body, "orders", null, "Dest")

  @Test
  fun tapThatOpensAnActivityTracksTheNotificationAndRemovesItsExtras() {
    val notification = build(activityIntent())
    val intent = tap(notification.contentIntent)
    // setup() runs onCreate, so the hook fires here with the tapped intent.
    val activity = Robolectric.buildActivity(OrderActivity::class.java, intent).setup().get()

    // The time part after " at=" differs between runs and is cut off before comparing.
    assertEquals(listOf("Recorded notification interaction from notification_autocapture: source=UNKNOWN $shipped action=null destination=$order"),
      notifications().map { it.substringBefore(" at=") })
    // Null extras and an empty bundle both count as removed.
    assertTrue(activity.intent.extras?.isEmpty ?: true)
  }

  @Test
  fun tapOnAnActionOfACompatNotificationReachingAReceiverOrAServiceTracksTheAction() {
    // The receiver's PendingIntent is mutable and the service's is immutable; each is added as an
    // action so it carries the action title.
    val cancel = HeapInstrumentation.instrument_android_app_PendingIntent_getBroadcast(app, 2, Intent(app, OrderReceiver::class.java), PendingIntent.FLAG_MUTABLE)!!
    val track = HeapInstrumentation.instrument_android_app_PendingIntent_getService(app, 3, Intent(app, OrderService::class.java), PendingIntent.FLAG_IMMUTABLE)!!
    HeapInstrumentation.instrument_androidx_core_app_NotificationCompat_Builder_build(
      NotificationCompat.Builder(app, "orders").setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("Order shipped").setContentText("Arrives Monday").setContentIntent(activityIntent())
        .addAction(0, "Cancel", cancel).addAction(0, "Track", track)
    )
    OrderReceiver().onReceive(app, tap(cancel))
    // Without running the looper here, the service's capture would fall in the same looper turn as
    // the receiver's and be dropped as a duplicate, as a later test shows.
    idle()
    Robolectric.buildService(OrderService::class.java, tap(track)).create().startCommand(0, 1)

    // Destructuring needs at least two recorded lines, one per action, in the order they were
    // delivered.
    val (cancelled, tracked) = notifications()
    assertTrue(cancelled, cancelled.contains("$shipped action=Cancel destination=${OrderReceiver::class.java.canonicalName}"))
    assertTrue(tracked, tracked.contains("action=Track destination=${OrderService::class.java.canonicalName}"))
  }

  @Test
  fun everyPendingIntentHookRecordsItsIntentsForTheNotification() {
    val intents = arrayOf(Intent(app, Activity::class.java), Intent(app, OrderActivity::class.java))
    // Covers the overloads with an options Bundle, getActivities with and without options, and
    // getForegroundService.
    val created = listOf(
      HeapInstrumentation.instrument_android_app_PendingIntent_getActivity(app, 4, Intent(app, OrderActivity::class.java), PendingIntent.FLAG_IMMUTABLE, Bundle()),
      HeapInstrumentation.instrument_android_app_PendingIntent_getActivities(app, 5, intents, PendingIntent.FLAG_IMMUTABLE),
      HeapInstrumentation.instrument_android_app_PendingIntent_getActivities(app, 6, intents, PendingIntent.FLAG_IMMUTABLE, null),
      HeapInstrumentation.instrument_android_app_PendingIntent_getForegroundService(app, 7, Intent(app, OrderService::class.java), PendingIntent.FLAG_IMMUTABLE),
    ).map { it!! }
    // Each PendingIntent becomes the content intent of its own notification.
    created.forEach { build(it) }

    created.forEach {
      val delivered = tap(it)
      assertTrue(delivered.getBooleanExtra("io.heap.autocapture.notification.EXTRA_IS_FROM_NOTIFICATION", false))
      assertEquals("Order shipped", delivered.getStringExtra("io.heap.autocapture.notification.EXTRA_NOTIFICATION_TITLE_TEXT"))
    }
    // For getActivities only the last intent gets the extras; the first, for Activity, has none.
    assertFalse(shadowOf(created[1]).savedIntents.first().hasExtra("io.heap.autocapture.notification.EXTRA_IS_FROM_NOTIFICATION"))
  }

  @Test
  fun pushAndGeofenceMarkTheNextNotificationOnly() {
    // Marks only the next notification built as coming from a push.
    HeapInstrumentation.onPushMessageReceived()
    val pushed = build(activityIntent())
    // Built after the pushed one, so it falls back to UNKNOWN.
    val plain = build(HeapInstrumentation.instrument_android_app_PendingIntent_getActivity(app, 8, Intent(app, OrderActivity::class.java), PendingIntent.FLAG_IMMUTABLE)!!)
    // The geofencing hook is given a bare intent with an error extra; its result is ignored and
    // only the next notification built should be marked as a geofence.
    val fenced = HeapInstrumentation.instrument_com_google_android_gms_location_GeofencingEvent_fromIntent(Intent().putExtra("gms_error_code", 1000))
      .let { build(HeapInstrumentation.instrument_android_app_PendingIntent_getActivity(app, 9, Intent(app, OrderActivity::class.java), PendingIntent.FLAG_IMMUTABLE)!!) }
    listOf(pushed, plain, fenced).forEach {
      Robolectric.buildActivity(OrderActivity::class.java, tap(it.contentIntent)).setup()
      // Idling after each tap keeps the three captures in separate looper turns, so none is
      // dropped as a duplicate.
      idle()
    }

    assertEquals(listOf("PUSH_SERVICE", "UNKNOWN", "GEOFENCE"), notifications().map { it.substringAfter("source=").substringBefore(" ") })
  }

  @Test
  fun optionsDecideWhetherTitleAndBodyAreKept() {
    // Title on, body off: the recorded line keeps the title and shows body=null.
    NotificationAutocaptureSource.apply(captureTitleText = true, captureBodyText = false)
    NotificationAutocaptureSource.trackNotificationInteraction(properties("Sale", "Half price"))

    assertTrue(notifications().single().contains("title=Sale body=null channel=orders"))
  }

  @Test
  fun notificationsBeforeRecordingAreReplayedAtItsStartWithinTheRetentionWindowOnly() {
    // Stopping first means interactions are held back instead of recorded.
    Heap.stopRecording()
    // Keeps held-back interactions for 60,000 ms; "Old" is dated 120,000 ms back, twice the
    // window, so only "Recent" survives.
    NotificationAutocaptureSource.captureInitialNotifications(60_000)
    NotificationAutocaptureSource.trackNotificationInteraction(properties("Old", "b"), Date(System.currentTimeMillis() - 120_000))
    NotificationAutocaptureSource.trackNotificationInteraction(properties("Recent", "b"))
    // Nothing is recorded before recording starts.
    assertEquals(listOf<String>(), notifications())

    // Starting recording replays the held interactions that are still within the window.
    Heap.startRecording(app, "test-env")

    assertTrue(notifications().single().contains("title=Recent"))
  }

  @Test
  fun withoutOptionsNothingIsCaptured() {
    // Nulling the options after setup turns capture off while the source stays registered.
    NotificationAutocaptureSource.State.notificationOptions = null
    Robolectric.buildActivity(OrderActivity::class.java, tap(build(activityIntent()).contentIntent)).setup()

    assertEquals(listOf<String>(), notifications())
  }

  @Test
  fun aSecondCaptureInTheSameLooperTurnIsDroppedAsADuplicate() {
    val first = tap(build(activityIntent()).contentIntent)
    val activity = Robolectric.buildActivity(OrderActivity::class.java).get()
    // Copies of the same intent, captured twice in one looper turn: the second is dropped.
    HeapInstrumentation.capture_android_app_Activity_onNewIntent(activity, Intent(first))
    HeapInstrumentation.capture_android_app_Activity_onNewIntent(activity, Intent(first))
    idle()
    // After idle, a new turn begins and the same intent is captured again, giving 2 in all.
    HeapInstrumentation.capture_android_app_Activity_onNewIntent(activity, first)

    assertEquals(2, notifications().size)
  }

  @Test
  fun immutableAndImplicitMutablePendingIntentsBothCarryTheNotificationData() {
    val immutable = activityIntent(PendingIntent.FLAG_IMMUTABLE)
    // An implicit intent (action only) with FLAG_MUTABLE, used as a notification action.
    val mutable = HeapInstrumentation.instrument_android_app_PendingIntent_getBroadcast(app, 10, Intent("io.heap.ORDER"), PendingIntent.FLAG_MUTABLE)!!
    build(immutable, "Cancel" to mutable)

    assertTrue(shadowOf(immutable).isImmutable)
    assertTrue(tap(immutable).hasExtra("io.heap.autocapture.notification.EXTRA_IS_FROM_NOTIFICATION"))
    assertFalse(shadowOf(mutable).isImmutable)
    // The mutable action's intent also carries the action's title, "Cancel".
    assertEquals("Cancel", tap(mutable).getStringExtra("io.heap.autocapture.notification.EXTRA_NOTIFICATION_ACTION_TEXT"))
  }
}
