package io.heap.autocapture

import android.net.Uri
import android.os.Looper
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

/** The app comes up: its process resolves the provider's authority, as Android does at start. */
private fun startApp() = RuntimeEnvironment.getApplication().run {
  contentResolver.getType(Uri.parse("content://$packageName.heap-view-autocapture"))
}

/** Runs with target/app-data/auto-init on the class path (see the pom). */
@RunWith(RobolectricTestRunner::class)
class AutoInitTest {
  @After
  fun stop() = Heap.stopRecording()

  @Test
  fun buildTimeDataWithAnEnvIdRegistersTheSourceAndStartsRecording() {
    startApp()

    assertTrue(ViewAutocaptureSource.isRecording)
    val controller = Robolectric.buildActivity(BuyActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idle()
    controller.get().buy.performClick()
    val (pageview, click) = Recorded.events()
    assertEquals("Recorded pageview from android_view_autocapture: page=${BuyActivity::class.java.name}", pageview)
    assertTrue(click, click.startsWith("Recorded interaction TOUCH"))
  }
}

/** Runs with target/app-data/auto-init-without-env-id on the class path (see the pom). */
@RunWith(RobolectricTestRunner::class)
class AutoInitWithoutEnvIdTest {
  @Test
  fun buildTimeDataWithoutAnEnvIdStartsNothing() {
    startApp()

    assertFalse(ViewAutocaptureSource.isRecording)
  }
}
