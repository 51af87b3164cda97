package io.heap.autocapture

import android.app.Activity
import android.net.Uri
import android.os.Looper
import io.heap.core.Heap
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Starts the view module as an app does (its provider, then the source registered and recording
 * started through the core), and takes every activity it launched through to destroyed after the
 * test, so the process-wide state of the next test starts from an app with no activities.
 */
abstract class ViewAutocaptureTest {
  private val controllers = mutableListOf<ActivityController<out Activity>>()

  @Before
  fun startAutocapture() {
    val app = RuntimeEnvironment.getApplication()
    app.contentResolver.getType(Uri.parse("content://${app.packageName}.heap-view-autocapture"))
    ViewAutocaptureSDK.register()
    Heap.startRecording(app, "test-env")
  }

  @After
  fun stopAutocapture() {
    controllers.asReversed().forEach { it.pause().stop().destroy() }
    idle()
    Heap.stopRecording()
    ViewAutocaptureSDK.deregister()
  }

  fun <T : Activity> launch(type: Class<T>): ActivityController<T> =
    Robolectric.buildActivity(type).also { controllers += it }.setup().also { idle() }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
