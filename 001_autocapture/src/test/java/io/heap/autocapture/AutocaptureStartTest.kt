/*
 * Starts the view source the way a process start does, then checks that a button click becomes a
 * TOUCH interaction only while the SDK is registered. BuyActivity is a one-button screen whose
 * click listener makes the capture hook call itself, so clicks reach the SDK without a build step.
 * Resolving the provider's authority alone must not start recording. Recording then starts by
 * explicit register and start calls. Deregistering and registering again between clicks shows the
 * registration gate being closed and reopened.
 */
package io.heap.autocapture

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import io.heap.autocapture.capture.HeapInstrumentation
import io.heap.autocapture.control.ActivityLifecycleSuppressionCallbacks
import io.heap.core.Heap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BuyActivity : Activity() {
  lateinit var buy: Button

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    buy = Button(this).apply {
      text = "Buy"
      // The listener passes the clicked view to the capture hook, which is the only path by which
      // this click reaches the SDK.
      setOnClickListener { HeapInstrumentation.capture_android_view_View_OnClickListener_onClick(it) }
    }
    setContentView(LinearLayout(this).apply { addView(buy) })
  }
}

@RunWith(RobolectricTestRunner::class)
class AutocaptureStartTest {
  @After
  fun stop() {
    Heap.stopRecording()
    ViewAutocaptureSDK.deregister()
  }

  @Test
  fun startsFromItsManifestEntryCommitsAClickOnAButtonAndNoneWhileDeregistered() {
    val app = RuntimeEnvironment.getApplication()
    // As at process start: the provider's authority is resolved, which creates it from the manifest.
    app.contentResolver.getType(Uri.parse("content://${app.packageName}.heap-view-autocapture"))
    // Without build-time data, the provider starts nothing by itself.
    assertFalse(ViewAutocaptureSource.isRecording)
    // Registration and the recording start come only after the check above, so that assertion sees
    // what the provider does by itself.
    ViewAutocaptureSDK.register()
    Heap.startRecording(app, "test-env")

    val controller = Robolectric.buildActivity(BuyActivity::class.java).setup()
    // One activity taken through setup is expected to leave the lifecycle suppression counter at
    // exactly 1.
    assertEquals(1, ActivityLifecycleSuppressionCallbacks.INSTANCE.counter)
    val buy = controller.get().buy
    // Draining the main looper first lets work posted during setup run, so the click below is not
    // caught by anything still pending from it.
    shadowOf(Looper.getMainLooper()).idle()
    buy.performClick()

    val click = Recorded.interactions().single()
    assertTrue(click, click.startsWith("Recorded interaction TOUCH from android_view_autocapture: nodes=[android.widget.Button(text=\"Buy\""))
    // Deregistration is followed by an idle so its effect has settled before the click, which must
    // leave the count at 1.
    ViewAutocaptureSDK.deregister()
    shadowOf(Looper.getMainLooper()).idle()
    buy.performClick()
    assertEquals(1, Recorded.interactions().size)
    // After registering again and idling, the same button's click is captured, so the count rises
    // to 2.
    ViewAutocaptureSDK.register()
    shadowOf(Looper.getMainLooper()).idle()
    buy.performClick()
    assertEquals(2, Recorded.interactions().size)
    controller.pause().stop().destroy()
  }
}
