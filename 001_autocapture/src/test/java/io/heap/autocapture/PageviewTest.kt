/*
 * Checks when the view module records pageviews and how recording options and config shape click
 * captures. The base class registers the source and starts recording before each test. Each test
 * then launches BuyActivity, drives its lifecycle or the recording calls, and compares Recorded's
 * log lines with the expected strings.
 */
package io.heap.autocapture

import com.contentsquare.core.statemanager.model.PaConfig
import io.heap.core.Heap
import io.heap.core.Options
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PageviewTest : ViewAutocaptureTest() {
  /**
   * The exact line logged for one BuyActivity pageview, which is also what Recorded.events
   * returns.
   */
  private val page = "Recorded pageview from android_view_autocapture: page=${BuyActivity::class.java.name}"

  @Test
  fun foregroundedActivityTracksOnePageviewAResumeNoneAndANewSessionReissuesIt() {
    val controller = launch(BuyActivity::class.java)
    assertEquals(listOf(page), Recorded.events())
    // Pausing and resuming the same activity must not add a second pageview.
    controller.pause().resume()
    idle()
    assertEquals(listOf(page), Recorded.events())

    // Recording is already on from the base class, so this extra start is what records the second
    // pageview for the activity still showing.
    Heap.startRecording(RuntimeEnvironment.getApplication(), "test-env")

    assertEquals(listOf(page, page), Recorded.events())
  }

  @Test
  fun recordingStartedWhileAScreenShowsRecordsOnePageviewForIt() {
    launch(BuyActivity::class.java)
    Heap.stopRecording()
    // The first pageview comes from the launch under the base class's recording and the second
    // from this restart.
    Heap.startRecording(RuntimeEnvironment.getApplication(), "test-env")

    assertEquals(listOf(page, page), Recorded.events())
  }

  @Test
  fun nothingIsCapturedWhileNotRecording() {
    // Recording stops before the launch, so neither the pageview nor the click is logged.
    Heap.stopRecording()
    launch(BuyActivity::class.java).get().buy.performClick()

    assertEquals(listOf<String>(), Recorded.events())
  }

  @Test
  fun textCaptureOffRedactsText() {
    // With text capture off, the button's text is masked as four asterisks rather than left out.
    Heap.startRecording(RuntimeEnvironment.getApplication(), "test-env", Options(disableTextCapture = true))
    launch(BuyActivity::class.java).get().buy.performClick()

    // single() also asserts that exactly one interaction was logged.
    assertTrue(Recorded.interactions().single().contains("nodes=[android.widget.Button(text=\"****\")"))
  }

  @Test
  fun accessibilityLabelsAreCapturedOnlyWhileTheConfigAllowsThem() {
    val activity = launch(BuyActivity::class.java).get()
    activity.buy.contentDescription = "Buy now"
    activity.buy.performClick()
    idle()
    // The config's Interaction turns text capture on and accessibility label capture off, so the
    // second click logs the text without "Buy now".
    runBlocking {
      ViewAutocaptureSource.INSTANCE.onStartRecording(
        PaConfig(PaConfig.Autocapture(PaConfig.Interaction(true, false), PaConfig.Pageview(true)))
      )
    }
    activity.buy.performClick()

    val (labelled, unlabelled) = Recorded.interactions()
    assertTrue(labelled, labelled.contains("nodes=[android.widget.Button(text=\"Buy\", label=\"Buy now\")"))
    assertTrue(unlabelled, unlabelled.contains("nodes=[android.widget.Button(text=\"Buy\")"))
  }
}
